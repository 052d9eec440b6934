package app.bytes.internal

import okio.SegmentedByteString

/**
 * Search for this int value in this array, that is assumed to be
 * sorted.
 *
 * Also takes indices to work on a slice of the input.
 *
 * Return -(insertion point) - 1 if the value isn't found, which allows you
 * to know where to insert if you want to.
 */
internal fun IntArray.binarySearchInts(
    target: Int,
    beginIndex: Int,
    endIndex: Int,
): Int {
    var left = beginIndex
    var right = endIndex - 1

    while (left <= right) {
        // ushr keeps the midpoint correct even if left + right overflows Int.
        val mid = (left + right).ushr(1)
        val test = this[mid]
        if (test < target) {
            left = mid + 1
        } else if (test > target) {
            right = mid - 1
        } else {
            return mid // Found.
        }
    }

    // The result is always negative, even for insertion point 0, so a miss never looks like a hit.
    return -left - 1 // Didn't find.
}

/**
 * Returns the index of the segment that holds the byte at [pos]. The directory is
 * searched for `pos + 1`, and a miss is mapped to its insertion point.
 */
internal fun SegmentedByteString.segmentIndexForByte(pos: Int): Int {
    // A hit is the segment whose end offset equals pos + 1, so pos is its last byte. A miss maps
    // to the first segment whose end is past pos. Example: with ends [3, 7], pos 2 gives 0 and pos
    // 3 gives 1.
    val res = directory.binarySearchInts(pos + 1, 0, segments.size)
    return if (res >= 0) res else res.inv()
}

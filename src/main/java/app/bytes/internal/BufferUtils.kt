package app.bytes.internal

import okio.Buffer
import okio.Options
import okio.Segment
import java.io.EOFException

/**
 * Lowercase ASCII hex digits as bytes; a nibble value 0..15 indexes its digit.
 */
internal val HEX_DIGITS =
    "0123456789abcdef".toByteArray(Charsets.UTF_8)

/**
 * Reads the line that ends at the '\n' at index [newline] and consumes that '\n', plus a '\r' just
 * before it. Example: "ab\r\n" with newline = 3 returns "ab" and removes 4 bytes.
 */
@Throws(EOFException::class)
internal fun Buffer.readUtf8Line(newline: Long): String {
    // The newline > 0 guard keeps an empty line ("\n" at index 0) from reading index -1.
    if (newline > 0 && getByte(newline - 1L) == '\r'.code.toByte()) {
        // Read everything until '\r\n'.
        val result = readUtf8(newline - 1)
        skip(2L) // Delete \r\n.
        return result
    } else {
        // Read everything until '\n', which might be the last byte of the buffer.
        val result = readUtf8(newline)
        skip(1L) // Delete '\n'.
        return result
    }
}

/**
 * Returns the index of the option in [options] that the buffer starts with, the index of the
 * last option matched as a prefix if the match stops early, or -1 if nothing matches.
 * Returns -2 if [selectTruncated] is true and the buffer ends before the match is complete.
 */
internal fun Buffer.select(
    options: Options,
    selectTruncated: Boolean = false,
): Int {

    // Do we have any segments at all?
    val head = head ?: return if (selectTruncated) -2 else -1

    var bufferBytes = head.data
    var head1 = head.limit
    var head2 = head.pos
    var segment: Segment? = head

    val trieBytes = options.trie
    var trieOfs = 0

    var result = -1

    searchLoop@
    while (true) {
        // Each trie node starts with a score and then a value. A negative score is a scan of
        // -score bytes; any other score is a select among that many choices.
        val score = trieBytes[trieOfs++]
        // If the first matched value isn't the default, take note:
        if (trieBytes[trieOfs++] != -1) {
            // A node's value (other than -1) means the bytes read so far form a complete option.
            // It is kept as the fallback result.
            result = trieBytes[trieOfs - 1]
        }
        // Stop once all segments are exhausted.
        if (segment == null) break

        val jumpTo: Int
        if (score < 0) {
            // Scan: each of the next -score bytes must match in order.
            val jumpLength = -score
            val i1 = trieOfs + jumpLength
            while (true) {
                // Masked to 0..255 so that bytes compare as unsigned against the trie entries.
                val byteToMatch = bufferBytes[head2++].toInt() and 0xff
                if (byteToMatch != trieBytes[trieOfs++]) return result
                val endOfChoices = trieOfs == i1
                // Move on to the next segment
                if (head2 == head1) {
                    segment = segment!!.next!!
                    head2 = segment.pos
                    bufferBytes = segment.data
                    head1 = segment.limit
                    // Coming back to head means every byte has been read. A scan that is not
                    // finished leaves the match truncated.
                    if (segment === head) {
                        if (!endOfChoices) break@searchLoop
                        segment = null // force search exit
                    }
                }
                if (endOfChoices) {
                    jumpTo = trieBytes[trieOfs]
                    break
                }
            }
        } else {
            // Select: the next byte must be one of the score choices.
            val windowLen = score
            val byteToMatch2 = bufferBytes[head2++].toInt() and 0xff
            val windowEnd = trieOfs + windowLen
            while (true) {
                // Ran out of choices without a match
                if (trieOfs == windowEnd) return result
                if (byteToMatch2 == trieBytes[trieOfs]) {
                    jumpTo = trieBytes[trieOfs + windowLen]
                    break
                }
                trieOfs++
            }
            // Move on to the next segment
            if (head2 == head1) {
                segment = segment!!.next!!
                head2 = segment.pos
                bufferBytes = segment.data
                head1 = segment.limit
                if (segment === head) {
                    // No more segments
                    segment = null
                }
            }
        }
        // A non-negative jump is an option index. A negative jump is the negated trie offset of
        // the next node.
        if (jumpTo >= 0) {
            // We matched a full value, return it
            return jumpTo
        }
        // Follow the jump to another node
        trieOfs = -jumpTo
    }
    // Reached only when the data ran out. With selectTruncated, -2 signals that more bytes might
    // still complete a match.
    return if (selectTruncated) -2 else result
}

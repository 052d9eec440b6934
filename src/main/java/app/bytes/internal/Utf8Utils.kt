package app.bytes.internal

import okio.Buffer
import okio.ByteString

/**
 * Lowercase hex digits as chars; a nibble value 0..15 indexes its digit.
 */
internal val HEX_CHARS = charArrayOf(
    '0', '1', '2', '3', '4', '5', '6', '7', '8', '9',
    'a', 'b', 'c', 'd', 'e', 'f'
)
internal fun ByteString.writeSegmentTo(buffer: Buffer, pos: Int, byteCount: Int){
    buffer.write(this.data, pos, byteCount)
}

/**
 * Returns the UTF-16 char index of the code point at [targetCodePointIndex], the total char
 * count if the bytes end first, or -1 if a control character, a replacement character or a
 * malformed sequence comes first.
 */
internal fun ByteArray.countCodePointsUpTo(targetCodePointIndex: Int): Int {
    var i = 0 // current byte index
    var count = 0 // count of characters
    var codePoints = 0 // count of code points
    val size = this.size

    while (i < size) {
        var c = this[i].toInt()

        // Bytes are signed, so c >= 0 means a single ASCII byte 0..127.
        if (c >= 0) {
            // 1-byte sequence (0xxxxxxx)
            if (codePoints++ == targetCodePointIndex) {
                return count // Return if we've reached the target index
            }

            // Rejects C0 controls other than '\n' and '\r', the range 127..159, and U+FFFD.
            if (c != '\n'.code && c != '\r'.code && (c in 0..31 || c in 127..159) || c == 65533) {
                return -1 // Stop on invalid or control characters
            }

            // A code point above 0xFFFF takes a surrogate pair, so it counts as two chars.
            count += if (c < 0x10000) {
                // 1-character group
                1
            } else {
                // 2-character group (surrogate pair)
                2
            }
            i++

            // Consume the following 1-byte sequences in a tight loop
            while (i < size && this[i] >= 0) {
                c = this[i++].toInt()

                // The index check comes before the control check. A target that sits on a control
                // character still returns its char index.
                if (codePoints++ == targetCodePointIndex) {
                    return count // Return if we've reached the target index
                }

                if (c != '\n'.code && c != '\r'.code && (c in 0..31 || c in 127..159) || c == 65533) {
                    return -1 // Stop on invalid or control characters
                }

                count += if (c < 0x10000) {
                    // 1-character group
                    1
                } else {
                    // 2-character group (surrogate pair)
                    2
                }
            }
        } else if (c shr 5 == -2) {
            if (size <= i + 1) {
                // On truncated or malformed input, the result is the char index only if the target
                // is this very code point. Otherwise the result is -1.
                return if(codePoints == targetCodePointIndex) count else -1 // Stop if there are no enough bytes
            }

            val c2 = this[i + 1].toInt()

            // Assertion test: second byte must start with 0b10
            if (c2 and 192 != 128) {
                return if(codePoints == targetCodePointIndex) count else -1 // Stop on invalid sequences
            }

            // Decode 2-byte unicode sequence
            c = c shl 6 xor c2 xor 3968
            // Any value in [0, 127] is not 2 byte unicode
            if (c < 128) {
                return if(codePoints == targetCodePointIndex) count else -1 // Stop on invalid code
            }
            if (codePoints++ == targetCodePointIndex) {
                return count // Return if we've reached the target index
            }
            // Validate UTF-8 code point
            if (c != '\n'.code && c != '\r'.code && (c in 0..31 || c in 127..159) || c == 65533) {
                return -1 // Stop on invalid or control characters
            }
            count += if (c < 0x10000) {
                // 1-character group
                1
            } else {
                // 2-character group (surrogate pair)
                2
            }
            i += 2
        } else if (c shr 4 == -2) {
            if (size <= i + 2) {
                return if(codePoints == targetCodePointIndex) count else -1 // Stop if there are no enough bytes
            }

            val c2 = this[i + 1].toInt()

            // Assertion test: second byte must start with 0b10
            if (c2 and 192 != 128) {
                return if(codePoints == targetCodePointIndex) count else -1 // Stop on invalid sequences
            }

            val c3 = this[i + 2].toInt()
            // Assertion test: same with the second one
            if (c3 and 192 != 128) {
                return if(codePoints == targetCodePointIndex) count else -1 // Stop on invalid sequences
            }

            // Decode 3-byte unicode sequence
            c = c shl 12 xor (c2 shl 6) xor c3 xor -123008

            // Any value in [0, 2047] is not 3 byte sequence
            if (c < 2048) {
                return if(codePoints == targetCodePointIndex) count else -1 // Stop on invalid codes
            }

            // Values in range [D800..DFFF] are used as surrogate pair for UCS2
            if (c in 55296..<57344) {
                return if(codePoints == targetCodePointIndex) count else -1 // Stop upon finding surrogate pair
            }
            if (codePoints++ == targetCodePointIndex) {
                return count // Return if we've reached the target index
            }
            // Validate UTF-8 code point
            if (c != '\n'.code && c != '\r'.code && (c in 0..31 || c in 127..159) || c == 65533) {
                return -1 // Stop on invalid or control characters
            }
            count += if (c < 0x10000) {
                // 1-character group
                1
            } else {
                // 2-character group (surrogate pair)
                2
            }
            i += 3
        } else if (c shr 3 == -2) {
            if (size <= i + 3) {
                return if(codePoints == targetCodePointIndex) count else -1 // Stop if there are no enough bytes
            }

            val c2 = this[i + 1].toInt()

            // Assertion test: second byte must start with 0b10
            if (c2 and 192 != 128) {
                return if(codePoints == targetCodePointIndex) count else -1 // Stop on invalid sequences
            }

            val c3 = this[i + 2].toInt()
            // Assertion test: third byte must start with 0b10
            if (c3 and 192 != 128) {
                return if(codePoints == targetCodePointIndex) count else -1 // Stop on invalid sequences
            }

            val c4 = this[i + 3].toInt()
            // Assertion test: fourth byte must start with 0b10
            if (c4 and 192 != 128) {
                return if(codePoints == targetCodePointIndex) count else -1 // Stop on invalid sequences
            }

            // Decode 4-byte unicode sequence
            c = c shl 18 xor (c2 shl 12) xor (c3 shl 6) xor c4 xor 3678080

            // Reject values above 0x10FFFF, surrogates and values in [0, 0xFFFF]
            if (c > 1114111 || (c in 55296..<57344) || c < 65536) {
                return if(codePoints == targetCodePointIndex) count else -1 // Stop on invalid codes
            }
            if (codePoints++ == targetCodePointIndex) {
                return count // Return if we've reached the target index
            }
            // Validate UTF-8 code point
            if (c != '\n'.code && c != '\r'.code && (c in 0..31 || c in 127..159) || c == 65533) {
                return -1 // Stop on invalid or control characters
            }
            count += if (c < 0x10000) {
                // 1-character group
                1
            } else {
                // 2-character group (surrogate pair)
                2
            }
            i += 4
        } else {
            return if(codePoints == targetCodePointIndex) count else -1 // Stop on unexpected byte
        }
    }
    // The bytes ran out before the target, so this is the total char count.
    return count // Return the total character count if targetCodePointIndex is out of range
}

/**
 * Accepts both upper and lower case. Any other char throws IllegalArgumentException.
 */
internal fun Char.hexDigit():Int{

    return when (this) {
        in '0'..'9' -> this - '0'
        in 'a'..'f' -> this - 'a' + 10
        in 'A'..'F' -> this - 'A' + 10
        else -> {
            throw IllegalArgumentException("Unexpected hex digit: " + this);
        }
    }
}

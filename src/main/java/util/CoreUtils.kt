package util

object CoreUtils {
    /**
     * Ensures that neither the key nor the value of an entry is null.
     *
     * @param key the object reference to check
     * @param value the object reference to check
     * @throws NullPointerException if `key` or `value` is null
     */
    fun requireNonNullEntry(key: Any?, value: Any?) {
        if (key == null) {
            throw NullPointerException("null key in entry: null=$value")
        } else if (value == null) {
            throw NullPointerException("null value in entry: $key=null")
        }
    }

    /**
     * Ensures that the specified number is not negative.
     * The method throws IllegalArgumentException if the `number` is negative.
     */
    fun requireNonNegative(number: Int, name: String) {
        require(number >= 0) { "$name cannot be negative but was: $number" }
    }

    fun hexToBytes(s: String): ByteArray {
        // Odd length is rejected up front, since the last character would be half a byte.
        if (s.length % 2 != 0) {
            throw IllegalArgumentException("Expected a string of even length")
        }

        val byteLen = s.length / 2
        val b = ByteArray(byteLen)

        for (i in 0 until byteLen) {
            val c0 = s[i * 2]
            val c1 = s[i * 2 + 1]
            // Character.digit accepts both upper and lower case, so "AB" and "ab" both give -85.
            val digit0 = Character.digit(c0, 16)
            val digit1 = Character.digit(c1, 16)
            if (digit0 == -1 || digit1 == -1) {
                throw IllegalArgumentException("input is not hexadecimal")
            }

            // Example: "7f" gives 7*16+15 = 127, and "ff" gives 255, which toByte() stores as -1.
            b[i] = (digit0 * 16 + digit1).toByte()
        }

        return b
    }

    fun bytesToHex(bytes: ByteArray): String {
        val hash = StringBuilder(2 * bytes.size)

        for (b in bytes) {
            // Masking maps signed bytes to 0..255, so -1 becomes 255 and is written as "ff".
            // Output is always lowercase.
            val i = b.toInt() and 0xff
            hash.append("0123456789abcdef"[i / 16])
            hash.append("0123456789abcdef"[i % 16])
        }

        return hash.toString()
    }

    fun <T> arrayIterator(array: Array<T>): Iterator<T> {
        return array.iterator()
    }
}

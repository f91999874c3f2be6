package com.dalrerio.mail.core.sanctions

import java.io.Reader

/**
 * A forgiving CSV reader (RFC 4180): quoted fields with embedded delimiters, newlines and
 * doubled quotes are handled; CRLF and LF are both accepted; a leading BOM is stripped.
 */
class CsvReader(private val reader: Reader, private val delimiter: Char = ',') {

    private val buf = CharArray(65536)
    private var len = 0
    private var pos = 0
    private var first = true
    /**
     * -1 already means end of input, so -2 marks an empty lookahead slot.
     */
    private var peeked = -2 // -2 sentinel = nothing buffered

    private fun next(): Int {
        if (pos >= len) {
            len = reader.read(buf)
            pos = 0
            if (len <= 0) return -1
        }
        val c = buf[pos++]
        if (first) {
            first = false
            // Only the very first character is checked, so a BOM later on is kept as text.
            if (c == '\uFEFF') return next() // strip BOM
        }
        return c.code
    }

    private fun read(): Int = if (peeked != -2) {
        val p = peeked
        peeked = -2
        p
    } else {
        next()
    }

    private fun peek(): Int {
        if (peeked == -2) peeked = next()
        return peeked
    }

    /** Next record as raw fields, or null at end of input. */
    fun record(): List<String>? {
        while (true) {
            val c0 = read()
            if (c0 == -1) return null
            // Blank lines are skipped, but a line holding only a delimiter gives two empty fields.
            if (c0 == '\n'.code || c0 == '\r'.code) continue // skip blank lines
            val fields = ArrayList<String>(16)
            val sb = StringBuilder()
            var inQuotes = false
            var c = c0
            while (true) {
                if (inQuotes) {
                    // An unclosed quote at end of input returns what was read instead of failing.
                    if (c == -1) return fields.apply { add(sb.toString()) }
                    if (c == '"'.code) {
                        if (peek() == '"'.code) { read(); sb.append('"') } else inQuotes = false
                    } else {
                        sb.append(c.toChar())
                    }
                } else {
                    when {
                        c == -1 || c == '\n'.code -> return fields.apply { add(sb.toString()) }
                        c == '\r'.code -> {
                            // CRLF counts as one break, and a lone CR also ends the record.
                            if (peek() == '\n'.code) read()
                            return fields.apply { add(sb.toString()) }
                        }
                        c == delimiter.code -> { fields.add(sb.toString()); sb.setLength(0) }
                        // A quote opens quoting only after whitespace or nothing, and that
                        // whitespace is dropped. A quote mid-field stays literal.
                        c == '"'.code && sb.isBlank() -> { sb.setLength(0); inQuotes = true }
                        else -> sb.append(c.toChar())
                    }
                }
                c = read()
            }
        }
    }

    /** Iterate all records, calling [block] for each. */
    inline fun forEach(block: (List<String>) -> Unit) {
        while (true) block(record() ?: return)
    }
}

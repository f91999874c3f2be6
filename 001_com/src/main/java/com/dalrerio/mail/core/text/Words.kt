package com.dalrerio.mail.core.text

/**
 * Word-aware formatting of counts.
 */
object Words {

    /** "3 messages", "1 message"; the plural defaults to [one] + "s". */
    fun n(count: Number, one: String, many: String = one + "s"): String {
        val c = count.toLong()
        // Fractions truncate first, so 1.7 gives "1 message"; -1 is also singular.
        return c.toString() + " " + if (c == 1L || c == -1L) one else many
    }
}

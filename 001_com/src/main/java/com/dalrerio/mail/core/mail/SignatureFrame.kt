package com.dalrerio.mail.core.mail

/**
 * The header and footer placed around a signature body.
 */
data class SignatureFrame(val header: String = "", val footer: String = "") {

    /** Joins the trimmed header, [body] and footer with blank lines, skipping blank parts. */
    fun compose(body: String): String =
        listOf(header.trim(), body.trim(), footer.trim())
            .filter { it.isNotBlank() }
            .joinToString("\n\n")

    /**
     * Strips the frame's header and footer from the trimmed [full] text when it starts or
     * ends with them, returning what remains.
     */
    fun bodyOf(full: String): String {
        var body = full.trim()
        val header = header.trim()
        val footer = footer.trim()
        if (header.isNotBlank() && body.startsWith(header)) {
            // trimStart drops the blank lines compose puts after the header, so "Hi\n\nBob" with
            // header "Hi" gives "Bob".
            body = body.removePrefix(header).trimStart()
        }
        // The footer is matched on the text left after header removal.
        if (footer.isNotBlank() && body.endsWith(footer)) {
            body = body.removeSuffix(footer).trimEnd()
        }
        return body
    }
}

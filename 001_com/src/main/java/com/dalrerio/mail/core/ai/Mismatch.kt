package com.dalrerio.mail.core.ai

/**
 * A value named in the mail that differs from what [file] says.
 */
data class Mismatch(
    val what: String,
    val inMail: List<String>,
    val inFile: List<String>,
    val file: String,
) {
    /** A one-line description of the mismatch. */
    val text: String get() =
        "The mail names " + inMail.joinToString(" / ") +
            " but $file says " + inFile.joinToString(" / ") + " (" + what + ")."
}

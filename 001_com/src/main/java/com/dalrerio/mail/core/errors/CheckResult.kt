package com.dalrerio.mail.core.errors

/**
 * The result of one check. [line] is a plain sentence built from the
 * outcome, the label and the detail.
 */
data class CheckResult(
    val id: String,
    val label: String,
    val ok: Boolean,
    val detail: String,
) {
    /** "OK · label: detail" or "FAILED · label: detail". */
    val line: String get() = "${if (ok) "OK" else "FAILED"} · $label: $detail"
}

package com.dalrerio.mail.core.ai

/**
 * Recognises mails that look like time sheets or event logs, from the subject and the start of the body.
 */
object TimeLogs {
    /**
     * Only the subject and the first 3000 characters of the body are searched.
     */
    fun looksLikeTimeLog(subject: String, body: String): Boolean = Regex(
        "(?i)time ?sheet|time log|log of events|event log|site diary|daily diary|timeline|" +
            "delivery log|incident log|shift log",
    ).containsMatchIn("$subject\n${body.take(3000)}")
}

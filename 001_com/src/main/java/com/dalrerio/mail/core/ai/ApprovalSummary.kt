package com.dalrerio.mail.core.ai

/**
 * Plain-language briefing for the approval inbox.
 *
 * Reads the outgoing message once and tells the approver what it asks for, what it
 * commits the company to, and what to check before approving.
 */
object ApprovalSummary {

    /**
     * The reply is asked for as exactly three dash lines. The third line always appears, even when
     * nothing needs checking, so the approver sees a definite answer.
     */
    private const val SUMMARY_SYSTEM = """You brief the Master of a ship (or an office manager) on an email a crew member or colleague
wants sent outside the company. Exactly three lines, each starting with a dash: 1) what it
says, 2) what it asks for or commits the company to (money, dates, promises, data), 3) what to
check before approving (a recipient that does not fit, a fact, a tone, something missing).
If nothing needs checking, the third line says so. No preamble."""

    data class Line(val id: String, val summary: String)

    /** What the model is shown. Subject and body are masked first. */
    fun input(
        from: String,
        to: String,
        cc: String,
        subject: String,
        body: String,
    ): String = buildString {
        /**
         * From and To go in as given. Only the subject and body pass through AiGuard.mask.
         */
        append("From: ").append(from).append('\n')
        append("To: ").append(to)
        /**
         * A blank Cc leaves out the whole header line rather than sending an empty "Cc:".
         */
        if (cc.isNotBlank()) append('\n').append("Cc: ").append(cc)
        append('\n').append("Subject: ").append(AiGuard.mask(subject).text)
        append("\n\n")
        /**
         * The body is cut to its first 6,000 characters before masking. Text beyond that never
         * reaches the model.
         */
        append(AiGuard.mask(body.take(6_000)).text)
    }

    /** Summarise one outgoing mail for the person who must approve it. */
    fun summarise(
        apiKey: String,
        model: AiModel,
        from: String,
        to: String,
        cc: String,
        subject: String,
        body: String,
    ): String = textCall(
        apiKey,
        model,
        "summarise outside mail",
        SUMMARY_SYSTEM,
        "Summarise this outgoing mail for the person who must approve it.\n\n" +
            ClaudeCalls.fence(input(from, to, cc, subject, body), "outgoing"),
        400L,
    )
}

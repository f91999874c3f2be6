package com.dalrerio.mail.core.ref

/**
 * How a thread finds its Barcode-Ref, also when correspondents reply with plain `Re:` subjects:
 *  1. by our own header ([HEADER]) or by the ref tagged in the subject;
 *  2. otherwise through the reply chain (`In-Reply-To`, then `References` newest first), whose
 *     Message-IDs are resolved to a ref by the caller.
 */
object RefTracking {

    const val HEADER = "X-Eagle-Ref"
    const val PARENT_HEADER = "X-Eagle-Ref-Parent"

    enum class Via { HEADER, SUBJECT, REPLY_CHAIN }

    data class Found(val ref: String, val via: Via)

    /**
     * Find the Barcode-Ref of an incoming message within [series] — a candidate from the header or
     * the subject is accepted only if some series' format matches it. [refOfMessageId] resolves the
     * Message-IDs of the reply chain; messages that match nothing yield `null`.
     */
    fun find(
        headers: Map<String, String>,
        subject: String,
        series: List<RefSeries>,
        refOfMessageId: (messageId: String) -> String?,
    ): Found? {
        /**
         * A header ref whose format matches no series is ignored, and the search falls through to
         * the subject.
         */
        headerValue(headers, HEADER)?.trim()?.uppercase()
            ?.takeIf { known(series, it) }?.let { return Found(it, Via.HEADER) }
        /**
         * Tags are matched against the uppercased subject because TAG accepts only uppercase. When
         * several known tags appear, the last one wins, so "[ABC-1] … [XYZ-2]" yields XYZ-2.
         */
        TAG.findAll(subject.uppercase()).map { it.groupValues[1] }
            .lastOrNull { known(series, it) }?.let { return Found(it, Via.SUBJECT) }
        val chain = buildList {
            headerValue(headers, "In-Reply-To")?.let { addAll(messageIds(it)) }
            // References lists oldest first, so it is reversed to try the newest ancestor first,
            // after In-Reply-To.
            headerValue(headers, "References")?.let { addAll(messageIds(it).reversed()) }
        }
        for (mid in chain) refOfMessageId(mid)?.let { return Found(it, Via.REPLY_CHAIN) }
        return null
    }

    /** `Re: Angebot 2026` + ABCX-0035 → `Re: Angebot 2026 [ABCX-0035]` (idempotent). */
    fun tagSubject(subject: String, ref: String): String {
        val tag = "[$ref]"
        // The case-insensitive check keeps re-tagging idempotent when the subject's case changed.
        if (subject.contains(tag, ignoreCase = true)) return subject
        return if (subject.isBlank()) tag else "${subject.trimEnd()} $tag"
    }

    /**
     * Headers for outgoing mail: always the ref itself, plus the parent ref when it differs.
     */
    fun headersFor(ref: String, parent: String? = null): Map<String, String> =
        buildMap {
            put(HEADER, ref)
            if (parent != null && parent != ref) put(PARENT_HEADER, parent)
        }

    private fun headerValue(headers: Map<String, String>, name: String): String? =
        headers.entries.firstOrNull { it.key.equals(name, ignoreCase = true) }?.value

    private fun messageIds(value: String): List<String> = MSG_ID.findAll(value).map { it.value }.toList()

    private fun known(series: List<RefSeries>, id: String) = series.any { it.format.matches(id) }

    private val TAG = Regex("""\[([A-Z0-9][A-Z0-9/.\-]{2,60})]""")

    /**
     * Matches keep their angle brackets, so refOfMessageId receives "<id@host>" forms.
     */
    private val MSG_ID = Regex("""<[^<>\s]+>""")
}

package com.dalrerio.mail.core.licence

/**
 * The seat-request text — the one place this format lives, so the code that writes it
 * and the code that reads it stay in step.
 *
 * It is plain text, so it survives being quoted and re-wrapped on the way.
 */
object SeatRequests {

    /** First line of a single-device request. */
    const val HEADER = "EAGLE MAIL SEAT REQUEST"

    /**
     * Build the request for one device. [code] is the device code; [label] ties it to a
     * human-readable device name.
     */
    fun forDevice(code: String, label: String, user: String, licence: String = ""): String = buildString {
        append("$HEADER\n")
        if (licence.isNotBlank()) append("Licence: $licence\n")
        append("Device code: ${DeviceCodes.normalise(code)}\n")
        append("Device: ${clean(label)}\n")
        if (user.isNotBlank()) append("User: ${clean(user)}\n")
    }

    /** Build a batch for several devices. */
    fun batch(company: String, licence: String, requests: List<Request>): String = buildString {
        // "EAGLE MAIL SEAT REQUESTS" starts with HEADER, so parse has to skip this line rather
        // than treat it as the start of a request.
        append("EAGLE MAIL SEAT REQUESTS\n")
        append("Company: ${clean(company)}\n")
        if (licence.isNotBlank()) append("Licence: $licence\n")
        // The count is informational only; parse never reads it.
        append("Devices: ${requests.size}\n\n")
        // No licence is passed per device, so a batch names its licence once at the top. Each
        // block opens with HEADER, which is what parse splits on.
        requests.forEach { r -> append(forDevice(r.code, r.label, r.user)); append('\n') }
    }

    data class Request(val code: String, val label: String, val user: String)

    /**
     * Pull requests back out of whatever text arrived — one, or a whole batch, possibly
     * quoted by an email client on the way.
     */
    fun parse(text: String): List<Request> {
        val out = LinkedHashMap<String, Request>()     // keyed by code — one request per device
        var code = ""; var label = ""; var user = ""

        fun flush() {
            // Invalid codes are dropped without notice. Keys are normalised, so differently
            // formatted copies of one code collide and the first request wins.
            if (DeviceCodes.valid(code)) out.putIfAbsent(DeviceCodes.normalise(code), Request(DeviceCodes.normalise(code), label, user))
            code = ""; label = ""; user = ""
        }

        text.lines()
            .map { it.trim().trimStart('>', ' ') }        // survive an emailed-in "> quote"
            .forEach { l ->
                when {
                    // Compare case-insensitively; the batch header is not a request start.
                    l.startsWith(HEADER, ignoreCase = true) && !l.startsWith("EAGLE MAIL SEAT REQUESTS", ignoreCase = true) -> flush()
                    // A second code with no header in between still starts a new request, so the
                    // pending one is flushed first.
                    l.startsWith("Device code:", ignoreCase = true) -> { if (code.isNotEmpty()) flush(); code = l.substringAfter(':').trim() }
                    l.startsWith("Device:", ignoreCase = true)      -> label = clean(l.substringAfter(':'))
                    l.startsWith("User:", ignoreCase = true)        -> user = clean(l.substringAfter(':'))
                }
            }
        /**
         * The last block has no header after it, so it is flushed here.
         */
        flush()
        return out.values.toList()
    }

    /** The licence a request refers to, if it names one. */
    fun licenceOf(text: String): String =
        text.lines().map { it.trim().trimStart('>', ' ') }
            .firstOrNull { it.startsWith("Licence:", ignoreCase = true) }
            ?.substringAfter(':')?.trim()?.take(20) ?: ""

    /** Keep free text inside our line format: no control characters, bounded length. */
    private fun clean(s: String): String = s.replace(Regex("[\\p{Cntrl}]"), " ").trim().take(60)
}

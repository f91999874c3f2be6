package com.dalrerio.mail.core.licence

/**
 * Turns a delivered message into "an application was received" facts.
 *
 * Proof ladder:
 *  - VERIFIED — an Authentication-Results header in the exported original
 *    (DKIM / SPF / DMARC) shows the requested domain actually sent it.
 *  - SENDER_ONLY — the sender belongs to the application, but no passing
 *    authentication result for its domain is in the export.
 *  - OTHER_SENDER — anyone else.
 */
object ApplicationIntake {

    data class Incoming(
        val text: String,
        val from: String,
        val subject: String,
        val messageId: String,
        val date: Long,
    )

    sealed class Found {
        /** A machine file was present — the application, with its source. */
        data class App(val app: LicenceApplication, val source: AppSource) : Found()

        /**
         * A traffic message with no readable file — `damaged` when a file
         * was present but could not be read.
         */
        data class NoFile(val source: AppSource, val damaged: Boolean) : Found()
    }

    /** null when neither the file nor the intake pattern is present —
     *  an ordinary message, not an application. */
    fun read(
        m: Incoming,
        forwarders: Set<String>,
        now: Long = System.currentTimeMillis(),
    ): Found? {
        val file = LicenceApplicationFile.find(m.text)
        if (file is LicenceApplicationFile.Read.None && !LicenceApplicationFile.looksLikeSubject(m.subject)) return null

        val from = address(m.from)
        val embedded = section(m.text, "forwarded mail")
        val isForwarder = from in forwarders.map { it.trim().lowercase() }
        val forwarded = isForwarder || embedded != null || FORWARD_MARK.containsMatchIn(m.text) ||
            FWD_SUBJECT.containsMatchIn(m.subject)

        // "From:" inside the embedded section beats the From: line above it.
        val original = when {
            embedded != null -> FROM_LINE.find(embedded)?.groupValues?.get(1)?.let { address(it) } ?: ""
            forwarded -> FORWARD_MARK.find(m.text)?.let {
                FROM_LINE.find(m.text, it.range.last)?.groupValues?.get(1)?.let { ln -> address(ln) }
            } ?: ""
            else -> from
        }
        val headers = embedded ?: if (forwarded) "" else section(m.text, "mail headers") ?: ""
        val app = (file as? LicenceApplicationFile.Read.Ok)?.app
        val sender = original.ifBlank {
            // Nothing survived beneath the forwarding: fall back to the
            // application's own contact address, then prove against it.
            if (forwarded) app?.contactEmail.orEmpty().lowercase() else from
        }
        val source = AppSource(
            kind = if (forwarded) "FORWARDED" else "DIRECT",
            from = from,
            originalFrom = sender,
            subject = m.subject,
            messageId = (embedded?.let { Regex("(?im)^Message-ID:\\s*(\\S+)").find(it)?.groupValues?.get(1) }
                ?: m.messageId).trim(),
            received = if (m.date > 0) m.date else now,
            proof = if (app == null) Proof.NONE else proof(app, sender, headers),
        )
        return when {
            app != null -> Found.App(app, source)
            else -> Found.NoFile(source, damaged = file is LicenceApplicationFile.Read.Damaged)
        }
    }

    fun address(s: String): String =
        (Regex("<([^>\\s]+@[^>\\s]+)>").find(s)?.groupValues?.get(1)
            ?: Regex("[^\\s<>\"']+@[^\\s<>\"']+").find(s)?.value ?: "").trim().lowercase()

    private fun section(text: String, name: String): String? {
        val a = text.indexOf("[$name]")
        if (a < 0) return null
        val b = text.indexOf("[end headers]", a)
        return if (b < 0) text.substring(a) else text.substring(a, b)
    }

    private val FORWARD_MARK = Regex("(?im)^\\s*(-{2,}|={2,})\\s*(forwarded message|original message|begin forwarded message)\\s*(-{2,}|={2,})?\\s*$")
    private val FWD_SUBJECT = Regex("(?i)^\\s*(fwd?|fw)\\s*:")
    private val FROM_LINE = Regex("(?im)^\\s*>?\\s*From:\\s*(.+)$")

    /** What the requester asked for — domains and individual addresses,
     *  trimmed, lower-cased, blanks dropped. */
    fun requested(a: LicenceApplication): Pair<Set<String>, Set<String>> {
        val domains = (a.domains + a.offices.map { it.domain } + a.vessels.map { it.domain })
            .map { it.trim().lowercase().removePrefix("@") }.filter { it.isNotEmpty() }.toSet()
        val addresses = (a.addresses + a.vessels.flatMap { it.addresses })
            .map { it.trim().lowercase() }.filter { it.isNotEmpty() }.toSet()
        return domains to addresses
    }

    /** A sender outside the requested addresses and domains is OTHER_SENDER;
     *  VERIFIED needs a passing authentication result for the sender's domain. */
    fun proof(a: LicenceApplication, sender: String, headers: String): Proof {
        if (sender.isBlank()) return Proof.OTHER_SENDER
        val (domains, addresses) = requested(a)
        val d = sender.substringAfterLast('@', sender)
        val mine = sender in addresses || domains.any { d == it || d.endsWith(".$it") }
        if (!mine) return Proof.OTHER_SENDER
        return if (authPass(headers, d)) Proof.VERIFIED else Proof.SENDER_ONLY
    }

    /** The most that the export's own words can prove: an
     *  Authentication-Results line naming THIS domain passed DKIM (its own
     *  d=/i=), SPF (its own mailfrom) or DMARC (its own from) — a pass
     *  for somebody else's domain proves nothing. */
    fun authPass(headers: String, domain: String): Boolean {
        val auth = Regex("(?ims)^Authentication-Results:(.*?)(?=^\\S|\\z)")
            .findAll(headers).joinToString(" ") { it.groupValues[1] }
            .replace(Regex("\\s+"), " ").lowercase()
        if (auth.isBlank()) return false
        fun ours(ids: Sequence<String>) = ids.any {
            val t = it.trim('.', '@', ' '); t == domain || domain.endsWith(".$t")
        }
        ours(Regex("dkim=pass[^;]*?header\\.(?:d|i)=@?([a-z0-9.-]+)").findAll(auth).map { it.groupValues[1] })
            .let { if (it) return true }
        ours(Regex("spf=pass[^;]*?smtp\\.mailfrom=(?:[^@\\s;]*@)?([a-z0-9.-]+)").findAll(auth).map { it.groupValues[1] })
            .let { if (it) return true }
        ours(Regex("dmarc=pass[^;]*?header\\.from=([a-z0-9.-]+)").findAll(auth).map { it.groupValues[1] })
            .let { if (it) return true }
        return false
    }
}

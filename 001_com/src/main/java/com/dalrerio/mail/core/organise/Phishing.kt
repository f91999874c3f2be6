package com.dalrerio.mail.core.organise

import com.dalrerio.mail.core.mail.MessageSummary
import com.dalrerio.mail.core.security.OrgDomain
import java.time.Instant

/**
 * Phishing controls built on what the decoder already extracts.
 *
 * [report] assembles the recipients and the text of a report mail about a
 * suspect mail, naming the original as an attached message/rfc822.
 *
 * [signs] looks for the visible warning signs of spoofing: a look-alike
 * (punycode) sender domain, a failed sender check, a From display name
 * naming another domain, Reply-To on another domain, a sender domain that
 * imitates one already trusted, urgency language, links whose text shows
 * another domain than they open, payment mail from unknown senders and
 * requests to pay to changed bank details. Heuristics, not a verdict.
 */
object Phishing {

    data class Sign(val title: String, val detail: String)

    /**
     * The abuse mailbox of the provider hosting [accountAddress]; for other
     * domains, the domain's own abuse@ address.
     */
    fun abuseAddress(accountAddress: String): String {
        /**
         * Without an '@' the domain is empty and falls through to abuse@localhost; the empty check
         * runs after the provider checks, which never match "".
         */
        val d = accountAddress.substringAfter('@', "").lowercase()
        return when {
            d.endsWith("gmail.com") || d.endsWith("googlemail.com") -> "abuse@gmail.com"
            d.contains("yahoo") -> "abuse@yahoo.com"
            d.contains("zoho") -> "abuse@zohocorp.com"
            d.contains("outlook") || d.contains("hotmail") || d.contains("live.com") -> "abuse@outlook.com"
            d.isEmpty() -> "abuse@localhost"
            else -> "abuse@$d"
        }
    }

    /**
     * Returns the signs in a fixed order, at most one per kind; an empty list means none of the
     * checks matched.
     */
    fun signs(
        m: MessageSummary,
        text: String = "",
        html: String = "",
        replyTo: String = "",
        knownSenders: Set<String> = emptySet(),
        auth: String = "",
    ): List<Sign> {
        val out = mutableListOf<Sign>()
        val domain = m.fromAddress.substringAfter('@', "").lowercase()

        // Punycode labels start with "xn--", so this checks the first label and any later one.
        if (domain.startsWith("xn--") || domain.contains(".xn--")) {
            out += Sign("The sender's domain uses look-alike letters", "$domain is written with look-alike characters. Check the address letter by letter.")
        }

        // An empty auth skips the check. Otherwise, for example, "spf=softfail" or "DKIM=fail"
        // anywhere in it counts.
        if (auth.isNotEmpty() && Regex("""(?i)\b(dmarc|spf|dkim)=(fail|softfail)""").containsMatchIn(auth)) {
            out += Sign("The sender check failed", "The mail server could not confirm this mail came from $domain.")
        }

        val nameDomain = DOMAIN_IN_TEXT.find(m.from.substringBefore('<'))?.value?.lowercase()
        if (nameDomain != null && domain.isNotEmpty() && !sameOrg(nameDomain, domain)) {
            out += Sign("The name and the address do not match", "The name says $nameDomain but the mail comes from $domain.")
        }

        val rd = replyTo.substringAfter('@', "").lowercase()
        if (rd.isNotEmpty() && domain.isNotEmpty() && !sameOrg(rd, domain)) {
            out += Sign("Replies go to a different address", "Reply-To is $replyTo, not the sender's domain.")
        }

        // The sender's own domain is excluded, so a mail from a trusted domain is never flagged as
        // imitating it.
        val known = knownSenders.map { it.substringAfter('@', "").lowercase() }.filter { it.isNotEmpty() && it != domain }
        val look = known.firstOrNull { looksLike(domain, it) }
        if (look != null) {
            out += Sign("The sender's domain looks like $look", "$domain is not $look. Check the spelling letter by letter.")
        }

        // Plain text is preferred; the HTML is scanned only when there is no text. The subject is
        // checked first, so at most one urgency sign is added.
        val body = text.ifEmpty { html }
        URGENT.find(m.subject)?.let { hit ->
            out += Sign("Pressure to act at once", "The mail says \"${hit.value}\". Real banks, ports and agents seldom do.")
        } ?: URGENT.find(body.take(4000))?.let { hit ->
            out += Sign("Pressure to act at once", "The mail says \"${hit.value}\". Real banks, ports and agents seldom do.")
        }

        // Only the first mismatching link is reported. Links without a host or without a domain in
        // their text are skipped.
        for (a in LINK.findAll(html)) {
            val href = a.groupValues[1]
            // Inner tags are stripped, so <a ...><b>bank.com</b></a> still yields bank.com.
            val label = a.groupValues[2].replace(Regex("<[^>]+>"), "")
            val hdom = Regex("""(?i)^(?:https?://|mailto:[^@]*@)?([^/:?#]+)""").find(href)?.groupValues?.get(1)?.lowercase() ?: continue
            val ldom = DOMAIN_IN_TEXT.find(label)?.value?.lowercase() ?: continue
            if (!sameOrg(hdom, ldom)) {
                out += Sign("A link does not go where it says", "The text shows $ldom but the link opens $hdom.")
                break
            }
        }

        // knownSenders is compared here by whole address, not by domain as above.
        if (m.hasAttachments && Regex("(?i)\\b(invoice|payment|remittance|swift|bank details|new account)\\b").containsMatchIn(m.subject) && m.fromAddress !in knownSenders && !m.bulk) {
            out += Sign("Payment mail from an unknown sender", "Bank-detail changes should be confirmed by phone with a known number before any payment.")
        }

        // A request to pay to changed bank details is flagged whoever the sender is.
        BANK_CHANGE.find(body.take(12000))?.let { hit ->
            out += Sign(
                "Bank details change",
                "The mail says \"${hit.value}\". Do not pay to new details on a mail alone: phone a known number at the company and confirm.",
            )
        }

        return out
    }

    data class Report(val to: List<String>, val subject: String, val body: String, val attachmentName: String)

    /**
     * The report: recipients (the provider's abuse mailbox and an optional
     * security address), and a text with sender, subject and date, warning
     * signs, and a note that the original is attached unchanged.
     */
    fun report(
        m: MessageSummary,
        accountAddress: String,
        securityAddress: String = "",
        signs: List<Sign> = emptyList(),
        reporter: String = "",
    ): Report {
        /**
         * A blank security address is dropped, and distinct keeps one copy when it equals the
         * abuse address.
         */
        val to = listOfNotNull(abuseAddress(accountAddress), securityAddress.trim().ifEmpty { null }).distinct()
        val body = buildString {
            appendLine("Reporting a suspected phishing mail received at $accountAddress.")
            appendLine()
            appendLine("From: ${m.from} <${m.fromAddress}>")
            appendLine("Subject: ${m.subject}")
            appendLine("Date: ${Instant.ofEpochMilli(m.date)}")
            if (m.messageId.isNotEmpty()) appendLine("Message-ID: ${m.messageId}")
            if (signs.isNotEmpty()) {
                appendLine()
                appendLine("Warning signs noticed:")
                signs.forEach { appendLine(" - ${it.title}: ${it.detail}") }
            }
            appendLine()
            append("The original mail is attached unchanged (message/rfc822). ")
            appendLine("No link in it was opened and no attachment was run.")
            if (reporter.isNotEmpty()) {
                appendLine()
                appendLine("Reported by $reporter using Eagle Mail.")
            }
        }
        /**
         * The subject is cut to 80 characters for the report subject.
         */
        return Report(to, "Phishing report: ${m.subject.take(80)}", body, "reported-mail.eml")
    }

    private fun sameOrg(a: String, b: String): Boolean {
        // A subdomain matches its parent either way: mail.bank.com and bank.com are the same
        // organisation.
        if (a == b || a.endsWith(".$b") || b.endsWith(".$a")) return true
        return sameOrgRoot(a) == sameOrgRoot(b)
    }

    private fun sameOrgRoot(d: String): String {
        // The organisation domain, so a.bank.com and b.bank.com share bank.com, while acme.co.uk and
        // other.co.uk stay apart.
        return OrgDomain.of(d)
    }

    /**
     * Whether [domain] is a look-alike of the trusted [known].
     * Catches common swaps (a digit or letter for another: 0/o, 1/l,
     * rn/m) and single-character insertions, deletions or typos, on the
     * whole domain or on the name without its last label. */
    fun looksLike(domain: String, known: String): Boolean {
        if (domain.isEmpty() || known.isEmpty() || domain == known) return false
        // normalise the classic swaps; equal to the known domain after that = lookalike
        fun norm(s: String) = s.replace("0", "o").replace("1", "l").replace("3", "e").replace("5", "s").replace("7", "t").replace("rn", "m").replace("vv", "w")
        // Only the sender's domain is normalised. For example, "paypa1.com" becomes "paypal.com"
        // and matches the known domain.
        if (norm(domain) == known) return true
        // edit distance 1 on the registered name (strip the TLD)
        val d1 = domain.substringBeforeLast('.')
        val k1 = known.substringBeforeLast('.')
        // Same name with a different last label, e.g. bank.net against bank.com.
        if (d1 == k1) return true
        // Example: "bannk.com" against "bank.com" is one insertion, so it is a look-alike.
        return if (edit1(domain, known)) true else edit1(d1, k1)
    }

    private fun edit1(a: String, b: String): Boolean {
        if (kotlin.math.abs(a.length - b.length) > 1) return false
        var i = 0; var j = 0; var diff = 0
        // At equal length, exactly one mismatch is needed. Identical strings give zero and return
        // false.
        if (a.length == b.length) {
            var mism = 0
            for (k in a.indices) if (a[k] != b[k]) mism++
            return mism == 1
        }
        // Walks the shorter string against the longer one, skipping at most one character of the
        // longer. "bnk" against "bank" skips the 'a'.
        val (s, l) = if (a.length < b.length) a to b else b to a
        while (i < s.length && j < l.length) {
            if (s[i] == l[j]) { i++; j++ } else { diff++; j++; if (diff > 1) return false }
        }
        return true
    }

    private val URGENT = Regex(
        """(?i)\b(urgent|immediately|within 24 hours|account (will be )?(suspended|closed|locked)|verify your|confirm your (password|account|identity)|unusual sign-?in|final (notice|warning)|act now|payment (failed|overdue)|update your (bank|payment))""",
    )

    /**
     * A mail asking to move money to new bank details: the classic
     * business-email-compromise and invoice-redirection fraud.
     * Precise on purpose (change verbs plus bank nouns), so that
     * ordinary payment reminders and remittance advices do not trip it.
     */
    private val BANK_CHANGE = Regex(
        """(?i)\b(new bank (account|details)|bank (account|details) (has|have) (been )?(changed|updated)|change[sd]? (of|in|to) (our )?bank (account|details)|updated (our )?(bank|banking|account) (details|information)|remit (the )?payment to (the )?(new|following) account|our (new )?account (number|details) (is|are) (now )?)""",
    )

    /**
     * The label is matched lazily up to the first </a>. Without DOTALL, an anchor whose text spans
     * lines is not matched.
     */
    private val LINK = Regex("""(?i)<a[^>]+href=["']?([^"' >]+)[^>]*>(.*?)</a>""")

    /**
     * Needs at least one dot and a final label of two or more letters, so "a.b" and bare words do
     * not count.
     */
    private val DOMAIN_IN_TEXT = Regex("""(?i)\b((?:[a-z0-9-]+\.)+[a-z]{2,})\b""")
}

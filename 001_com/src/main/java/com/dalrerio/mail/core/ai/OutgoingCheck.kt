package com.dalrerio.mail.core.ai

import com.dalrerio.mail.core.organise.Phishing
import com.dalrerio.mail.core.security.OrgDomain
import com.dalrerio.mail.core.security.PaymentShield
import com.dalrerio.mail.core.text.Words

/**
 * Checks an outgoing mail against what is known of this user and this mailbox.
 *
 *   - a recipient whose domain merely resembles a safe one ("tnc" for "tcn")
 *     is the classic way payment details are sent to a fraudster;
 *   - the message speaks of an attachment though nothing is attached;
 *   - a placeholder ("[insert name]", "XXXX", "TBD") is still in the text.
 *
 * The writer keeps the last word - these remarks are never corrections.
 */
object OutgoingCheck {

    /** A single remark about the draft. */
    data class Concern(val title: String, val detail: String, val hard: Boolean = false)

    /**
     * @param to,cc          addresses, may be names or garbage mid-typing
     * @param subject/body   text to examine
     * @param fileNames      names of the attachments
     * @param knownDomains   domains this user has written to before
     */
    fun rules(
        to: List<String>,
        cc: List<String>,
        subject: String,
        body: String,
        fileNames: List<String>,
        knownDomains: Set<String>,
        /** This mailbox's own domains; mailing them is never a first time. */
        ownDomains: Set<String> = emptySet(),
        /** Whether this address is being written to for the first time. */
        firstTime: (String) -> Boolean = { false },
        /** Whether the outbound-harm checks are on. */
        guard: Boolean = true,
        /** Total bytes of the files. */
        fileBytes: Long = 0L,
        /** The network route is metered or saving data. */
        lowData: Boolean = false,
    ): List<Concern> {
        val out = mutableListOf<Concern>()
        // Trimmed and lowercased so domain comparisons are case-blind. Blank entries are dropped
        // so half-typed fields raise nothing.
        val all = (to + cc).map { it.trim().lowercase() }.filter { it.isNotEmpty() }

        // An empty list also counts as no recipient, and Cc alone does not satisfy it.
        if (to.all { it.isBlank() }) {
            out += Concern("No recipient", "Add who the mail goes to.", hard = true)
        }
        if (subject.isBlank()) {
            out += Concern("No subject",
                "A mail without a subject is often filed as junk; add one.")
        }
        // Only the body is searched, not the subject.
        if (fileNames.isEmpty() && MENTIONS_FILE.containsMatchIn(body)) {
            out += Concern("Mentions a file, none attached",
                "The text speaks of an attachment, but nothing is attached.", hard = true)
        }
        // Only the first placeholder found is named.
        PLACEHOLDER.find(body)?.let {
            out += Concern("Something left to fill in",
                "\"${it.value}\" looks like a placeholder; fill it or remove it.", hard = true)
        }

        // A free-mail domain belongs to everyone, so "a free mail address this
        // user has written from before" is not "a domain this user knows" - it
        // would turn a known recipient into a known basis for misreading
        // another one.
        val knownOrgs = knownDomains.map { OrgDomain.of(it) }
            .filterNot { OrgDomain.isFreeMail(it) }
            .toSet()

        // Own domains that are free mail never count as the house, so mail to another address at
        // the same free provider still goes outside.
        val ownOrgs = ownDomains.filterNot { OrgDomain.isFreeMail(it) }.map { OrgDomain.of(it) }.toSet()

        // Mailing this mailbox's own domain is never an event: nothing leaves
        // the house. Judged on domain rather than on an account list.
        val outside = all.filter { a -> a.substringAfter('@', "").isNotEmpty() && OrgDomain.of(a) !in ownOrgs }

        // Organisations of first-time recipients, used by the two-companies remark and the
        // deal-paper check.
        val newOrgs = mutableSetOf<String>()
        all.forEach { a ->
            val d = a.substringAfter('@', "")
            if (d.isNotEmpty() && a in outside) {
                val org = OrgDomain.of(a)
                // Looks-like is about the real domains only; nobody imitates a
                // free mail provider.
                val like = (knownDomains.filter { it != d && !OrgDomain.isFreeMail(it) } + ownOrgs)
                    .firstOrNull { it != d && Phishing.looksLike(d, it) }
                    ?: if (guard && !OrgDomain.isFreeMail(a))
                        (knownOrgs + ownOrgs).firstOrNull { PaymentShield.imitates(org, it, false) }
                    else null
                // Called once per entry of the combined list, so an address in both To and Cc is
                // judged, and remarked on, twice.
                val first = firstTime(a)
                // Posing rides the same freshness: a free mail address nobody wrote
                // to before, wearing an organisation's name, is the shape fraud
                // takes; known correspondents with the same habit are written
                // to constantly and must not be accused. What anchors it is a
                // real organisation, never a free-mail domain.
                val posing = if (guard && OrgDomain.isFreeMail(a) && first) posesAs(a, knownOrgs) else null
                // A free-mail first-timer always counts as new, because its domain says nothing
                // about who holds it. A company address counts only when neither its organisation
                // nor its exact domain is known.
                val fresh = first &&
                    (OrgDomain.isFreeMail(a) || (org !in knownOrgs && d !in knownDomains))
                if (fresh) newOrgs += org
                // Only one remark per address, in this order: lookalike, then posing, then files
                // to a new company, then plain first mail.
                if (like != null) {
                    out += Concern("Address looks like $like",
                        "$a looks like a domain you know ($like) but is not it. Check it letter by letter; this is how payment fraud starts.",
                        hard = true)
                } else if (posing != null) {
                    // A free-mail domain can impersonate nobody *textually* -
                    // "a lookalike of gmail.com" is not a check anyone could
                    // sensibly want. Impersonating a company by name is.
                    out += Concern("Free mail address using $posing's name",
                        "$a is a free mail address, but $posing writes from its own domain. " +
                            "Fraudsters open free mail in a company's name; check with $posing on a number you already have.",
                        hard = true)
                } else if (guard && fresh && fileNames.isNotEmpty()) {
                    // A brand-new outside recipient and papers going with the
                    // mail: if an address came from a picker in haste, the
                    // papers follow the wrong correspondence. Stated once per
                    // recipient, for the whole file set.
                    out += Concern("Files to a new company: $a",
                        "You have never written to ${if (OrgDomain.isFreeMail(a)) "this address" else org}" +
                            " before, and this mail carries ${fileNames.size} file(s). Check the address letter by letter before the files leave.",
                        hard = true)
                } else if (first) {
                    // Not hard: asked once, as a question, before sending.
                    out += Concern("First mail to $a",
                        "You have not written to this address before. Check it is right.")
                }
            }
        }

        val outsideOrgs = outside.map { OrgDomain.of(it) }.toSet()
        // Two different outside organisations in one message, when one of them
        // is unknown: the address suggester's usual wrong pick.
        if (guard && outsideOrgs.size >= 2 && newOrgs.isNotEmpty()) {
            // Names only one of the new organisations, even when there are several.
            out += Concern("Two outside companies in one mail",
                "This mail goes to ${outsideOrgs.joinToString(", ")}. Is ${newOrgs.first()} meant to see it? " +
                    "Address suggestions sometimes pick the wrong person.")
        }
        // Papers that should not leave the house, at all. One remark, the first
        // name in it.
        val privateName = if (guard && outside.isNotEmpty())
            // Tried in order: a private file name, then a private word in the subject, then a deal
            // paper, but only when some recipient is new. A subject hit reports the matched word
            // rather than the whole subject.
            fileNames.firstOrNull { PRIVATE_FILE.containsMatchIn(it) }
                ?: PRIVATE_FILE.find(subject)?.value
                ?: if (newOrgs.isNotEmpty()) fileNames.firstOrNull { DEAL_FILE.containsMatchIn(it) } else null
        else null
        privateName?.let {
            out += Concern("Private papers going outside",
                "\"$it\" looks private (an ID, salary, medical or confidential paper, " +
                    "or a deal paper for a company new to you) and goes to ${outside.size} outside address(es). " +
                    "Check each one is meant to have it.")
        }
        // The size and the link, together - a fact about the operation, not a
        // judgement about the content. Left to the writer whether to wait.
        if (lowData && fileBytes > 5L * 1024 * 1024) {
            // Formatted in the default locale, so the separator may be a comma. Example: 6291456
            // bytes gives "6.0". The threshold is strictly above 5242880 bytes.
            val mb = String.format("%.1f", fileBytes / (1024.0 * 1024.0))
            out += Concern("Large mail on a data-saving link",
                "The files come to $mb MB. Send it later on a better link (Send later), " +
                    "or send it now if it can't wait.")
        }
        // Counts entries, not distinct people: duplicates and own-domain addresses included, so 11
        // or more trips it.
        if (all.size > 10) {
            out += Concern("Many recipients",
                Words.n(all.size, "person", "people") + " get this mail. Should some be in Bcc?")
        }
        // Payment instructions in text are the seed of invoice fraud; a bank
        // change asked by mail cannot be confirmed safely by it.
        if (BANK.containsMatchIn(body)) {
            // A bare "iban" anywhere in the body is enough.
            out += Concern("Bank details in the mail",
                "Bank-detail changes should be confirmed by phone with a known number. Say so in the mail, and never change details on a mail alone.")
        }
        // The space keeps a word at the end of the body from running into the start of the
        // subject.
        SANCTION.find("$body $subject")?.let {
            out += Concern("Names a sanctioned place or word",
                "\"${it.value}\" appears. Screen the parties under Sanctions before anything is agreed.")
        }
        CONFIDENTIAL.find(body)?.let {
            out += Concern("Looks like a secret in the mail",
                "\"${it.value}\" appears in the text. Passwords and codes do not go by mail.",
                hard = true)
        }
        return out
    }

    private val MENTIONS_FILE = Regex(
        """(?i)\b(attached|attachment|enclosed|enclosure|see (the )?(file|pdf|document|spreadsheet)|please find (the )?(attached|enclosed)|pfa)\b""")

    /**
     * Case-sensitive, so "xx" and "tbd" pass. Bracketed text must be 1 to 40 characters on one
     * line, and not the words of a "[words](address)" link. Braces only match lowercase template
     * keys such as "{first_name}".
     */
    private val PLACEHOLDER = Regex(
        """\[[^\]\n]{1,40}](?!\()|\{[a-z_]{2,20}}|\bXX+\b|\bTBD\b|\bTBC\b""")

    private val BANK = Regex(
        """(?i)\b(new bank (account|details)|bank details (have )?changed|updated (bank|account) details|please (use|remit to) (the )?(new|following) account|iban)\b""")

    // Sanctioned territories and related words. Examination, not a screening list.
    private val SANCTION = Regex(
        """(?i)\b(iran|north korea|dprk|crimea|donetsk|luhansk|syria|cuba|sanction(s|ed)|ofac|embargo|venezuela)\b""")

    // Private papers: an ID, a payroll, a medical paper.
    // Matched on names of files and of subjects - the contents of attachments
    // are not read here.
    private val PRIVATE_FILE = Regex(
        """(?i)(passport|aadhaa?r|pan[ _-]?card|national id|id card|\bcdc\b|seaman'?s? book|payslip|pay slip|salary|wages|bank statement|medical|fitness cert|offer letter|appraisal|confidential|internal only)""")

    // Commercial papers: harmless to one company, trouble when they go to the
    // wrong one.
    private val DEAL_FILE = Regex(
        """(?i)(charter ?party|\bc/?p\b|contract|agreement|\bnda\b|price list|costing|margin)""")

    private val CONFIDENTIAL = Regex(
        """(?i)\b(password|passphrase|pin code|otp|one-time code)\b""")

    /** The known company this free-mail address wears, by local part. */
    private fun posesAs(address: String, knownOrgs: Set<String>): String? {
        val local = address.substringBefore('@').lowercase().filter { it.isLetterOrDigit() }
        return knownOrgs.firstOrNull { org ->
            val name = org.substringBefore('.').filter { it.isLetterOrDigit() }
            // Names under five characters never match, so short org names cannot hit by accident
            // inside ordinary local parts.
            name.length >= 5 && local.contains(name)
        }
    }
}

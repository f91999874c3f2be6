/*
 * PaymentShield decides whether a mail should be held for a check before anyone pays, and gives
 * the reasons in plain words. assess joins the body with the attachment texts, finds bank details,
 * and decides whether money is asked for. It then adds reasons. The lookalike-domain check runs on
 * every mail from an outside domain, while the other checks run only when the mail is a payment. A
 * mail is held when at least one reason was added. forwardConcern runs a lighter version of the
 * same checks on a forwarded mail, and it shares imitates and the payee book with assess.
 */
package com.dalrerio.mail.core.security

import com.dalrerio.mail.core.mail.MessageSummary
import com.dalrerio.mail.core.organise.Phishing

/**
 * Decides whether a mail that asks for payment should be held for a check,
 * and says why in plain language.
 */
object PaymentShield {

    /**
     * Each title is text the user sees, and Verdict.headline shows the title of the first reason.
     */
    enum class Reason(val title: String) {
        DETAILS_CHANGED("Bank details are different from before"),
        LOOKALIKE("The sender's domain imitates a known one"),
        FIRST_CONTACT("First mail from this sender, and it asks for payment"),
        THREAD_HIJACK("A new sender has joined a payment thread"),
        AUTH_FAIL("The mail server could not verify the sender"),
        REPLY_ELSEWHERE("Replies would go to another company"),
        UNREADABLE("The payment details in the files can't be read"),
        FILES_NOT_CHECKED("The files couldn't be checked")
    }

    /**
     * detail carries the addresses and values from this one mail, while the title stays fixed.
     */
    data class Why(val reason: Reason, val detail: String)

    /**
     * unreadableFiles and skippedFiles are counts of files. threadOrgs may hold addresses or
     * domains, because assess passes each one through OrgDomain.of.
     */
    data class Input(
        val m: MessageSummary,
        val text: String,
        val replyTo: String? = null,
        val auth: String? = null,
        val attachmentTexts: List<String> = emptyList(),
        val unreadableFiles: Int = 0,
        val threadOrgs: Set<String> = emptySet(),
        val skippedFiles: Int = 0,
    )

    /**
     * found, payment and org are filled in even when hold is false, so callers can use them for
     * mail that is not held.
     */
    data class Verdict(
        val hold: Boolean,
        val reasons: List<Why>,
        val found: List<BankDetails.Found>,
        val payment: Boolean,
        val org: String,
    ) {
        /**
         * The headline names the reason added first, which puts a lookalike domain before any
         * payment reason. A hold already on record comes back with no reasons and names none.
         */
        val headline: String
            get() = if (!hold) "" else
                "Held: check payment details." + reasons.firstOrNull()?.let { " ${it.reason.title}." }.orEmpty()
    }

    /**
     * Matches whole words in any case. isPayment applies it to the subject and to only the first
     * 12,000 characters of the text.
     */
    private val PAY = Regex(
        """(?i)\b(invoice|payment|remit(tance)?|swift|bank (details|account)|beneficiary|iban|disbursement|proforma|pda|fda|hire (payment|statement)|demurrage (invoice|claim)|debit note|wire transfer|telegraphic transfer|advance (payment|funds?)|outstanding (amount|balance))\b""")

    /**
     * SPF/DKIM/DMARC results read from an Authentication-Results header,
     * lowercased, with "" where a check is absent.
     */
    fun authVerdicts(header: String?): Map<String, String> {
        // A null header becomes empty text, so all three checks come back as "".
        val h = header.orEmpty().lowercase()
        return listOf("spf", "dkim", "dmarc").associateWith {
            // Only the first match counts for each check, so "spf=pass dkim=fail" gives spf pass,
            // dkim fail and dmarc "".
            Regex("""\b$it=([a-z]+)""").find(h)?.groupValues?.get(1).orEmpty()
        }
    }

    fun assess(
        i: Input,
        book: PayeeBook,
        knownOrgs: Set<String>,
        ownOrgs: Set<String>,
    ): Verdict {
        val org = OrgDomain.of(i.m.fromAddress)
        // Attachment text is joined to the body, so bank details in any file are found and
        // compared in one pass.
        val allText = (listOf(i.text) + i.attachmentTexts).joinToString("\n")
        val found = BankDetails.find(allText)
        val payment = isPayment(i.m.subject, allText, found)
        val reasons = mutableListOf<Why>()
        // Own domains are passed through OrgDomain.of so they compare in the same form as org.
        val own = ownOrgs.map { OrgDomain.of(it) }.toSet()

        // Mail with no sender domain, or from your own, is not held.
        if (org.isEmpty() || org in own) return Verdict(false, emptyList(), found, payment, org)

        val everKnown = (knownOrgs.map { OrgDomain.of(it) } + book.orgs()).toSet()
        // Dropping org means the lookalike loop never compares the sender with its own domain.
        val known = everKnown - org
        // Entries that contain "@" are addresses, not domains, so they are left out.
        val domains = (own + known).filter { "@" !in it }
        // Only the first match is reported, and own domains are tried before known ones. This
        // check runs even when the mail is not a payment.
        if ("@" !in org) domains.firstOrNull { imitates(org, it, payment) }?.let {
            reasons += Why(Reason.LOOKALIKE,
                "$org is not $it. One letter or word differs. Check the address letter by letter.")
        }

        if (payment) {
            val changed = book.changed(i.m.fromAddress, found).takeIf { it.isNotEmpty() }
            if (changed != null) {
                val before = book.payee(i.m.fromAddress)
                // If there is no payee on record, was is empty and the detail says "other
                // details".
                val was = changed.mapNotNull { c ->
                    before?.current(c.kind)?.firstOrNull()?.let { BankDetails.Found(c.kind, it.value).shown }
                }
                val now = changed.joinToString { it.shown }
                reasons += Why(Reason.DETAILS_CHANGED, "This mail gives $now; earlier mail from $org gave " +
                    (was.joinToString().ifEmpty { "other details" }) + ".")
            }
            // All three must hold: no payee entry for this address, a domain never seen before,
            // and a mail that is not bulk.
            if (book.payee(i.m.fromAddress) == null && org !in everKnown && !i.m.bulk)
                reasons += Why(Reason.FIRST_CONTACT,
                    "Nothing has come from $org before. Confirm who they are before paying.")
            // A thread that only had your own domains in it raises nothing.
            val thread = i.threadOrgs.map { OrgDomain.of(it) }.toSet() - own
            if (thread.isNotEmpty() && org !in thread)
                reasons += Why(Reason.THREAD_HIJACK,
                    "This thread was with ${thread.joinToString()}; this reply comes from $org.")

            val v = authVerdicts(i.auth)
            // A DMARC fail always holds the mail. An SPF fail is excused only by a DKIM pass, and
            // a DKIM fail only by an SPF pass, so an SPF fail with DKIM missing is held.
            if (v["dmarc"] == "fail" ||
                (v["spf"] == "fail" && v["dkim"] != "pass") ||
                (v["dkim"] == "fail" && v["spf"] != "pass"))
                reasons += Why(Reason.AUTH_FAIL, "The server's check says " +
                    v.filterValues { "" != it }.entries.joinToString { "${it.key.uppercase()} ${it.value}" } + ".")

            val rt = i.replyTo?.let { OrgDomain.of(it) }.orEmpty()
            if (rt.isNotEmpty() && rt != org)
                reasons += Why(Reason.REPLY_ELSEWHERE, "Reply-To is ${i.replyTo}, not $org.")

            // This reason is skipped if any detail other than a beneficiary name was read, so a
            // single IBAN in the text is enough to suppress it.
            if (i.unreadableFiles > 0 && found.none { it.kind != BankDetails.Kind.BENEFICIARY })
                reasons += Why(Reason.UNREADABLE,
                    "The files are pictures or scans, so the app can't compare the bank details. " +
                    "Phone a known number before paying.")

            // Files the data-saving link did not download were never compared.
            if (i.skippedFiles > 0)
                // One file gives "1 file was … in it", and three files give "3 files were … in
                // them".
                reasons += Why(Reason.FILES_NOT_CHECKED,
                    (if (i.skippedFiles == 1) "1 file was" else "${i.skippedFiles} files were") +
                    " not downloaded on this data-saving link, so the bank details in" +
                    " ${if (i.skippedFiles == 1) "it" else "them"} were not compared." +
                    " Open the files on a faster link, or phone a known number before paying.")
        }
        return Verdict(reasons.isNotEmpty(), reasons, found, payment, org)
    }

    /** Whether the mail asks for money. */
    fun isPayment(subject: String, body: String, found: List<BankDetails.Found>): Boolean =
        found.any { it.kind != BankDetails.Kind.BENEFICIARY } ||
        PAY.containsMatchIn(subject) ||
        PAY.containsMatchIn(body.take(12_000))

    /** Files whose names say there may be a bank detail in them. */
    fun detailFiles(names: List<String>): Int =
        names.count { DETAIL_FILE.containsMatchIn(it) }

    /**
     * The extension must end the name, in any case. "Invoice.PDF" counts, but "scan.pdf.zip" does
     * not.
     */
    private val DETAIL_FILE = Regex("""(?i)\.(pdf|docx?|xlsx?|xlsm|csv|txt|rtf|odt|ods|jpe?g|png|tiff?|heic|bmp|gif)$""")

    fun forwardConcern(body: String, book: PayeeBook, knownOrgs: Set<String>): String? {
        if (!body.contains("Forwarded message")) return null
        // Takes the first address on the first From: line after the marker. If there is no such
        // line, the result is null.
        val from = Regex("""(?im)^From:.*?([A-Za-z0-9._%+-]+@[A-Za-z0-9.-]+\.[A-Za-z]{2,})""")
            .find(body.substringAfter("Forwarded message"))?.groupValues?.get(1) ?: return null
        val found = BankDetails.find(body)
        val payment = isPayment("", body, found)
        // A changed detail is reported whether or not the mail reads as a payment.
        val changed = book.changed(from, found)
        if (changed.isNotEmpty())
            // Only the first changed kind is named.
            return "the forwarded mail from $from changes the ${changed.first().kind.label} on record for ${OrgDomain.of(from)}"
        val org = OrgDomain.of(from)
        // Only knownOrgs is searched here, not the payee book or your own domains.
        val destination = knownOrgs.map { OrgDomain.of(it) }.filter { it != org }.firstOrNull { imitates(org, it, payment) }
        if (payment && destination != null)
            return "the forwarded payment mail comes from $org, which is not $destination"
        return null
    }

    private val SEPARATORS = Regex("[-_.]")

    fun imitates(org: String, known: String, payment: Boolean): Boolean {
        if (org == known) return false
        // Only the part before the first dot is compared, so "acme.co.uk" becomes "acme".
        val a = org.substringBefore('.')
        val b = known.substringBefore('.')
        // The same name under another ending counts only when money is asked for.
        if (a == b) return payment
        // Names shorter than five characters are not matched unless they are the same name with
        // another ending.
        if (minOf(a.length, b.length) < 5) return false
        fun flat(s: String) = s.replace(SEPARATORS, "")
        val fa = flat(a)
        val fb = flat(b)
        // Names that are equal once hyphens, underscores and dots are dropped.
        if (fa == fb) return true
        // Example: "oceanline" against "oceanline-ops" flattens to "oceanline" and "oceanlineops".
        // The prefix matches, the lengths differ by 3, and only one has a hyphen, so the result is
        // true.
        val (longer, shorter) = if (fa.length > fb.length) fa to fb else fb to fa
        if (shorter.length >= 6 && longer.startsWith(shorter) &&
            longer.length - shorter.length <= 8 && a.contains('-') != b.contains('-')) return true
        return Phishing.looksLike(org, known)
    }
}

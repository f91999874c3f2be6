package com.dalrerio.mail.core.licence

import com.dalrerio.mail.core.plan.PlanSpec
import com.dalrerio.mail.core.plan.PlanTier
import com.dalrerio.mail.core.records.RecordChain
import com.dalrerio.mail.core.records.RecordEntry
import kotlinx.serialization.json.Json

/**
 * The desk that turns licence applications into licences. Everything it keeps lives on the record chain:
 *  - EMA, the applications: every change amends the newest link of its entry;
 *  - EMQ, pro forma invoices (each revision a new link);
 *  - EMP, payments as recorded by a person, with the reference (UTR) from the bank's credit;
 *  - EMO, our own company details, printed on the papers the desk issues.
 */
class ApplicationDesk(
    private val chain: RecordChain,
    val desk: LicenceDesk,
    private val user: () -> String,
) {
    val register: LicenceRegister get() = desk.register

    /**
     * ignoreUnknownKeys lets links written with extra fields still decode. encodeDefaults writes
     * every field, defaults included.
     */
    private val json = Json { ignoreUnknownKeys = true; encodeDefaults = true }

    /** Our own company details, as printed on every paper we issue: the last link of EMO, or the
     *  defaults when there is none (or it cannot be read). */
    fun seller(): SellerProfile =
        chain.register(SELLER).lastOrNull()?.data?.get("profile")
            ?.let { runCatching { json.decodeFromString<SellerProfile>(it) }.getOrNull() }
            ?: SellerProfile()

    /** Saves our company details: a first link, or an amendment of the last one. */
    fun saveSeller(s: SellerProfile) {
        val last = chain.register(SELLER).lastOrNull()
        val data = mapOf("profile" to json.encodeToString(s))
        // Only the first save appends. Later saves amend, so EMO keeps one entry with its history.
        if (last == null) chain.append(SELLER, user(), data) else chain.amend(last, user(), data)
    }

    /** Everything we have heard, newest first. */
    fun all(): List<ApplicationEntry> =
        chain.register(APPS).groupBy { it.id }.map { (_, links) -> entryOf(links) }
            .sortedByDescending { it.changed }

    fun open(): List<ApplicationEntry> = all().filter { it.open }

    fun get(id: String): ApplicationEntry? =
        chain.register(APPS).filter { it.id == id }.takeIf { it.isNotEmpty() }?.let(::entryOf)

    /** Is a mail with this message id already in Applications, as its own id or as the outer id of a
     *  forwarded submission? */
    fun known(messageId: String): Boolean {
        // Ids are trimmed, and a blank id is never known.
        val id = messageId.trim()
        return id.isNotBlank() && chain.register(APPS).any {
            it.data["messageId"] == id || it.data["outerId"] == id
        }
    }

    // ---------------------------------------------------------------- hearing

    /** A mail arrived. With an application in it, a file is opened on it; without one (or with a
     *  damaged one) a file is opened with a note saying so. The mail text is kept with the entry.
     *  [outerId] is the submission's own id: for a forwarded application that is a different mail
     *  from the inner one. Both are remembered so the same mail is not taken twice. */
    fun receive(found: ApplicationIntake.Found, mail: String = "", outerId: String = ""): ApplicationEntry? {
        val (application, from) = when (found) {
            is ApplicationIntake.Found.App -> found.app to found.source
            is ApplicationIntake.Found.NoFile -> null to found.source
        }
        // known() is false for a blank id, so an empty outerId never blocks a mail.
        if (known(from.messageId) || known(outerId)) return null
        // The same application sent again does not open a second file.
        if (application != null && all().any { it.app == application }) return null
        val note = when (found) {
            is ApplicationIntake.Found.NoFile ->
                if (found.damaged) "The application block in this mail is damaged."
                else "This mail has no application file."
            else -> ""
        }
        return entryOf(listOf(chain.append(APPS, user(), dataOf(
            application, AppStatus.RECEIVED, from, note = note, mail = mail, outerId = outerId))))
    }

    /** Add one by hand. */
    fun add(app: LicenceApplication, kind: String = "OWNER", from: String = ""): ApplicationEntry =
        entryOf(listOf(chain.append(APPS, user(), dataOf(
            app, AppStatus.RECEIVED, AppSource(kind = kind, originalFrom = from,
                clientEmail = app.contactEmail, received = System.currentTimeMillis())))))

    /** Open an uploaded .eml/.txt file that carries an application. */
    fun upload(text: String, name: String): Result<ApplicationEntry> {
        val body = ApplicationIntake.Incoming(text, "", "Eagle Mail licence application", "", 0)
        return when (val found = ApplicationIntake.read(body, emptySet())) {
            is ApplicationIntake.Found.App -> {
                // Only a file that carries a forwarded mail or its headers keeps the proof it was read
                // with. Anything else is a plain upload and says so.
                val src = found.source.copy(kind = "UPLOAD", fileName = name,
                    proof = if (!text.contains("[forwarded mail]") && !text.contains("[mail headers]")) Proof.NONE
                    else found.source.proof)
                // Only the inner message id is checked here. An upload has no outer id.
                if (known(src.messageId))
                    Result.failure(IllegalArgumentException("That mail is already in Applications."))
                else Result.success(entryOf(listOf(chain.append(APPS, user(),
                    dataOf(found.app, AppStatus.RECEIVED, src, mail = text)))))
            }
            is ApplicationIntake.Found.NoFile -> Result.failure(IllegalArgumentException(
                if (found.damaged) "The application in $name is damaged: ask the client to send it again."
                else "$name has no Eagle Mail application in it."))
            null -> Result.failure(IllegalArgumentException("$name has no Eagle Mail application in it."))
        }
    }

    /** Every change is an amendment of the newest link: history shows the original, the correction,
     *  and when each happened, and nothing is ever rewritten. */
    private fun update(
        e: ApplicationEntry,
        app: LicenceApplication? = e.app,
        status: AppStatus = e.status,
        summary: String = e.summary,
        ai: Boolean = e.summaryByAi,
        seen: Set<String> = e.seen,
        licences: List<String> = e.licences,
        note: String = e.note,
    ): ApplicationEntry {
        // The entry is amended from its newest link, never from the one the caller holds, so each
        // change stacks on the latest.
        val last = chain.register(APPS).last { it.id == e.id }
        chain.amend(last, user(), dataOf(app, status, e.source, summary, ai, seen, licences, note,
            mail = last.data["mail"].orEmpty(), outerId = last.data["outerId"].orEmpty()))
        // Cannot be null: a link with this id was just written.
        return get(e.id)!!
    }

    /** The client corrected the file: replace it (only while it is not signed). */
    fun replace(e: ApplicationEntry, app: LicenceApplication): ApplicationEntry {
        // Relies on the declaration order of AppStatus: every status declared before SIGNED counts
        // as still replaceable.
        require(e.status.ordinal < AppStatus.SIGNED.ordinal) { "${e.id} is already signed." }
        // A new file clears the old summary and the ticks.
        return update(e, app = app, summary = "", ai = false, seen = emptySet())
    }

    /** Tick a check off as seen, or take the tick back. */
    fun tick(e: ApplicationEntry, checkId: String, on: Boolean = true): ApplicationEntry =
        update(e, seen = if (on) e.seen + checkId else e.seen - checkId)

    /** The plain-language reading of the application, with [ai] telling whether a tool wrote it. */
    fun setSummary(e: ApplicationEntry, text: String, ai: Boolean): ApplicationEntry =
        update(e, summary = text.trim(), ai = ai)

    /** Mark the application as waiting for details from the client. */
    fun needsInfo(e: ApplicationEntry): ApplicationEntry = update(e, status = AppStatus.NEEDS_INFO)

    /** Put an application back in front of you: after "needs info", or to answer a client's correction.
     *  The status is EARNED again, not dismissed: a paid application comes back paid, one with an
     *  invoice goes back to waiting for it. */
    fun reopen(e: ApplicationEntry): ApplicationEntry = update(e, status = when {
        // Payment outranks the pro forma, so a paid application never drops back to waiting.
        payment(e) != null -> AppStatus.PAID
        latestProForma(e) != null -> AppStatus.WAITING_PAYMENT
        else -> AppStatus.RECEIVED
    })

    fun decline(e: ApplicationEntry, reason: String): ApplicationEntry {
        require(reason.isNotBlank()) { "Type why it is declined." }
        return update(e, status = AppStatus.DECLINED, note = reason)
    }

    /** "I have paid": something to check, never proof that it arrived. Only from waiting for payment. */
    fun claimPaid(e: ApplicationEntry): ApplicationEntry =
        if (e.status == AppStatus.WAITING_PAYMENT) update(e, status = AppStatus.PAYMENT_CLAIMED) else e

    fun markSent(e: ApplicationEntry): ApplicationEntry {
        require(e.status == AppStatus.SIGNED) { "Sign the licence first." }
        return update(e, status = AppStatus.SENT)
    }

    /**
     * Open applications waiting on us (received, payment claimed or paid) that have not changed for
     * [days] days.
     */
    fun stale(now: Long, days: Int = 2): List<ApplicationEntry> =
        open().filter {
            // The Long literal keeps the product in Long: 2 days is 172 800 000 ms, and an Int
            // would overflow past 24 days.
            it.status in setOf(AppStatus.RECEIVED, AppStatus.PAYMENT_CLAIMED, AppStatus.PAID) &&
                now - it.changed >= days * 86_400_000L
        }

    // ---------------------------------------------------------------- the reading

    /**
     * The plain-language reading: WHO wants WHAT, and for how long.
     */
    fun plainSummary(e: ApplicationEntry): String {
        val a = e.app
        if (a == null) return "A mail about a licence without the application file: read it, then reply with the form."
        val who = a.name
        // Gives "India, Kerala", or the country alone when no state is given.
        val where = "${a.country}${if (a.state.isBlank()) "" else ", ${a.state}"}"
        val size = when (a.clientType) {
            ClientType.FLEET -> "Fleet of ${a.vessels.size} vessels (" +
                a.vessels.joinToString { it.flag.ifBlank { "flag not given" } } + ")"
            ClientType.DIRECTOR -> "${a.offices.size} offices under one Director, ${a.offices.sumOf { it.mailboxes }} mailboxes"
            ClientType.VESSEL -> "One vessel, ${a.vessels.firstOrNull()?.let { "${it.name}, ${it.flag.ifBlank { "flag not given" }}" } ?: ""}"
            else -> "${a.clientType.label}, ${a.mailboxes} mailbox${if (a.mailboxes == 1) "" else "es"}, ${a.devices} device${if (a.devices == 1) "" else "s"}"
        }
        val term = "${a.years} year${if (a.years == 1) "" else "s"}"
        val core = "$who ($where) asks for ${a.plan.label}${if (a.network) " with the network" else ""}: $size, $term."
        val renewal = if (a.isRenewal) "It is a renewal or more seats for ${a.renewalOf}." else ""
        val who2 = "Contact: ${a.contactName}, ${a.contactPosition}, ${a.contactEmail}."
        // The client's note is trimmed and cut to 200 characters.
        val note = if (a.notes.isBlank()) "" else "Note: ${a.notes.trim().take(200)}"
        return listOf(core, renewal, who2, note).filter(String::isNotBlank).joinToString("\n")
    }

    // ---------------------------------------------------------------- the verdict

    private fun customerIdFor(a: LicenceApplication): String {
        // A renewal takes the customer of the licence it renews, when that licence is in the
        // register.
        if (a.isRenewal) {
            val prompt = a.renewalOf.trim().uppercase()
            register.licence(prompt)?.customerId?.let { return it }
        }
        // Otherwise the first customer matching on email, on GSTIN (only when one is given) or on
        // legal name, ignoring case.
        val existing = register.customers().firstOrNull {
            it.email.equals(a.contactEmail.trim(), ignoreCase = true)
                || (a.gstin.isNotBlank() && it.gstin.equals(a.gstin.trim(), ignoreCase = true))
                || it.name.equals(a.legalName.trim(), ignoreCase = true)
        }
        // An empty id means no customer matched.
        return existing?.id ?: ""
    }

    /** The whole machine reading, computed fresh from the chain every time. */
    fun checks(e: ApplicationEntry, now: Long = System.currentTimeMillis()): List<Check> {
        // Without an application there is a single red check. The note written on receipt says why
        // the file is missing.
        val a = e.app ?: return listOf(Check("nofile", Light.RED,
            (e.note.ifBlank { "No application file in this mail." }) +
                " Reply with the form, or read it with Claude, or fill it in for the client."))
        val result = ApplicationChecks.owner(a, e.source, register, customerIdFor(a), now)
        // Once nothing else is red, the problems the licence desk would find with the orders;
        // renewals skip this.
        val onBooks = if (result.any { it.light == Light.RED } || a.isRenewal) emptyList()
        else runCatching { orders(e, now) }.getOrDefault(emptyList()).flatMap { o ->
            desk.problems(o, now).filterNot { it.startsWith("Tick that the request came") }
        }
        // Order checks get ids from their position, "order0", "order1" and so on, so a tick
        // follows the position, not the text.
        return (result + onBooks.distinct().mapIndexed { i, t -> Check("order$i", Light.RED, t) })
            // A ticked check shows green, marked as seen.
            .map { c ->
                if (c.tickable && c.id in e.seen) c.copy(light = Light.GREEN, text = "Seen: ${c.text}") else c
            }
    }

    /**
     * The checks plus the pro forma and payment stages, summed up in one light and title.
     */
    fun signal(e: ApplicationEntry, now: Long = System.currentTimeMillis()): Signal {
        val items = checks(e, now).toMutableList()
        val pf = latestProForma(e)
        val pay = payment(e)
        if (pf == null) items += Check("stage-pf", Light.AMBER, "Pro forma not sent yet.")
        else items += Check("stage-pf", Light.GREEN, "Pro forma ${pf.label}: ${pf.totalText}.")
        when {
            pay != null -> items += Check("stage-pay", Light.GREEN,
                "Payment confirmed: ${ProForma.money(pay.currency, pay.amountMinor)} on ${pay.date}, ref ${pay.reference}.")
            e.status == AppStatus.PAYMENT_CLAIMED ->
                items += Check("stage-pay", Light.AMBER, "The client says they have paid: check your bank, then record the payment.")
            else -> items += Check("stage-pay", Light.AMBER, "Payment not confirmed yet.")
        }
        val red = items.count { it.light == Light.RED }
        // Ambers that cannot be ticked off, like the two stage checks, do not count here.
        val amber = items.count { it.light == Light.AMBER && it.tickable }
        // Declined, sent and signed are decided by status before any light is counted.
        val result = when {
            e.status == AppStatus.DECLINED -> Light.RED to "Declined: ${e.note}"
            e.status == AppStatus.SENT -> Light.GREEN to "Sent: ${e.licences.joinToString()}"
            e.status == AppStatus.SIGNED -> Light.GREEN to "Signed ${e.licences.joinToString()}: prepare the licence mail"
            red > 0 -> Light.RED to "Stop: $red thing${if (red == 1) "" else "s"} to fix"
            amber > 0 -> Light.AMBER to "Look at this: $amber point${if (amber == 1) "" else "s"}"
            pf == null -> Light.AMBER to "Checks in order: send the pro forma"
            pay == null -> Light.AMBER to if (e.status == AppStatus.PAYMENT_CLAIMED) "Payment claimed: check your bank" else "Waiting for payment"
            else -> Light.GREEN to "All in order: ready to sign and send"
        }
        // Besides no red and no counted amber, signing needs a pro forma, a recorded payment and
        // the status PAID.
        val ready = red == 0 && amber == 0 && pf != null && pay != null && e.status == AppStatus.PAID
        return Signal(result.first, result.second, items, ready)
    }

    // ---------------------------------------------------------------- pro formas (EMQ)

    fun proFormas(e: ApplicationEntry): List<ProForma> =
        chain.register(PROFORMAS).filter { it.data["application"] == e.id }
            .mapNotNull { it.data["proForma"]?.let { p -> runCatching { json.decodeFromString<ProForma>(p) }.getOrNull() } }

    /**
     * This is the newest link of EMQ for this application that decodes. Amendments sit in the
     * register beside the links they amend, so the last one read wins.
     */
    fun latestProForma(e: ApplicationEntry): ProForma? = proFormas(e).lastOrNull()

    /** The invoice as it would be issued now, priced from the application. Built but NOT written
     *  anywhere. */
    fun previewProForma(e: ApplicationEntry, now: Long = System.currentTimeMillis()): ProForma {
        val a = e.app ?: throw IllegalArgumentException("No application to price.")
        val prev = latestProForma(e)
        // A preview of a first issue shows "PF-(new)", because no link exists yet to number it.
        return Quote.proForma(a, seller(), prev?.number ?: "PF-(new)",
            (prev?.revision ?: -1) + 1, now)
    }

    /** Issue the pro forma, or a REVISION of it: each version is its own link, so the numbers a
     *  client saw stay on the chain with their date. */
    fun issueProForma(e: ApplicationEntry, now: Long = System.currentTimeMillis()): Pair<ApplicationEntry, ProForma> {
        val a = e.app ?: throw IllegalArgumentException("No application to price.")
        // Same ordering rule as replace: statuses declared from PAID on freeze the pro forma.
        require(e.status.ordinal < AppStatus.PAID.ordinal) { "The payment is already recorded: the pro forma can't change now." }
        val red = checks(e, now).firstOrNull { it.light == Light.RED }
        require(red == null) { "Fix this first: ${red?.text}" }
        val prev = latestProForma(e)
        // Allocate the id first (from the new link's number), then price the paper once, with it.
        val link = chain.append(PROFORMAS, user(), mapOf("application" to e.id, "proForma" to ""))
        // A revision keeps the first number. Only a first issue takes "PF-" plus the part of the
        // link id after its last '-'.
        val pf = Quote.proForma(a, seller(), prev?.number ?: "PF-${link.id.substringAfterLast('-')}",
            (prev?.revision ?: -1) + 1, now)
        chain.amend(link, user(), mapOf("application" to e.id,
            "proForma" to json.encodeToString(pf), "total" to pf.totalText))
        // A payment the client already claimed stays claimed.
        val status = if (e.status == AppStatus.PAYMENT_CLAIMED) AppStatus.PAYMENT_CLAIMED else AppStatus.WAITING_PAYMENT
        return update(e, status = status) to pf
    }

    /**
     * The mail that carries the pro forma invoice as a PDF, with the bank details to pay to.
     */
    fun proFormaMail(e: ApplicationEntry, pf: ProForma): DeskMail {
        // Requires an application. Pro formas are issued only for entries that have one.
        val a = e.app!!
        val body = buildString {
            append("Dear ").append(a.contactName.ifBlank { "Sir or Madam" }).append(",\n\n")
            append("Thank you for your Eagle Mail licence application").append(if (a.ref.isBlank()) "" else " ${a.ref}")
            append(". Please find our pro forma invoice ").append(pf.label).append(" attached, for ").append(pf.totalText)
                .append(" (").append(Quote.words(pf.currency, pf.totalMinor)).append(").\n\n")
            val b = Quote.bankFor(pf)
            if (b.isNotBlank()) { append("Please pay to:\n").append(b).append("\n\n") }
            append("Please quote ").append(pf.label).append(" with your payment. The licence file follows by mail once the payment has reached our bank.\n\n")
            append("This pro forma is valid until ").append(Quote.day(pf.validUntil)).append(".\n\n")
            append("Kind regards\n").append(pf.seller.name)
        }
        return DeskMail(
            to = a.contactEmail.trim(),
            subject = "Eagle Mail pro forma invoice ${pf.label} for ${a.legalName.trim()}",
            body = body,
            files = listOf(
                DeskFile("${pf.label}.pdf", "application/pdf", LicencePapers.proFormaPdf(pf)),
            ))
    }

    // ---------------------------------------------------------------- the bare enquiry

    /**
     * The reply asking the client for what is missing: without an application, the printable form
     * and where to apply; with one, the points that are not in order yet.
     */
    fun needsInfoMail(e: ApplicationEntry, now: Long = System.currentTimeMillis()): DeskMail {
        val a = e.app
        // Falls back to the sender of the mail when there is no application or its contact email
        // is blank.
        val to = a?.contactEmail?.trim().orEmpty().ifBlank { e.source.originalFrom }
        // Only what still needs the client's answer.
        val notes = checks(e, now)
            .filter { it.light != Light.GREEN && !it.id.startsWith("stage") && it.id != "proof" }
            .map { it.text.removePrefix("Seen: ") }
        val body = buildString {
            append("Dear ").append(a?.contactName?.ifBlank { "Sir or Madam" } ?: "Sir or Madam").append(",\n\n")
            if (a == null) {
                append("Thank you for your interest in Eagle Mail. To prepare your licence we need the licence application. ")
                append("Please fill it in with Apply for a licence in the Eagle Mail app, or on ")
                append("https://eaglemail.example/apply.html, and send it to us. ")
                append("A printable form is attached if your office prefers a signed copy.\n\n")
            } else {
                append("Thank you for your Eagle Mail licence application")
                append(if (a.ref.isBlank()) "" else " ${a.ref}")
                append(". Before we can prepare the pro forma invoice, please let us know:\n\n")
                notes.forEach { append("- ").append(it).append('\n') }
                append("\nYou can send a corrected application from Apply for a licence in the app, or simply reply to this mail.\n\n")
            }
            append("Kind regards\n").append(seller().name)
        }
        val files = if (a == null) listOf(DeskFile(
            "Eagle-Mail-licence-application-form.pdf", "application/pdf",
            LicencePapers.applicationFormPdf())) else emptyList()
        val subject = e.source.subject.ifBlank { "Eagle Mail licence application" }
        // Strips one "Re: " first so the subject does not become "Re: Re: ...".
        return DeskMail(to = to, subject = "Re: ${subject.removePrefix("Re: ")}", body = body, files = files)
    }

    // ---------------------------------------------------------------- payment (EMP)

    fun payment(e: ApplicationEntry): Payment? =
        chain.register(PAYMENTS).lastOrNull { it.data["application"] == e.id }
            ?.data?.get("payment")?.let { runCatching { json.decodeFromString<Payment>(it) }.getOrNull() }

    /**
     * Record a payment as a person saw it reach the bank. An amount that differs from the pro forma
     * total needs a written reason (bank charges, part payment).
     */
    fun recordPayment(e: ApplicationEntry, p: Payment): ApplicationEntry {
        val pf = latestProForma(e) ?: throw IllegalArgumentException("Send the pro forma first: the payment is matched to it.")
        // NEEDS_INFO is accepted too, so money can be recorded while questions are still open.
        require(e.status in setOf(AppStatus.WAITING_PAYMENT, AppStatus.PAYMENT_CLAIMED, AppStatus.NEEDS_INFO)) {
            "${e.id} is ${e.status.label}."
        }
        require(p.currency == pf.currency) { "The pro forma is in ${pf.currency}; type the amount received in ${pf.currency}." }
        require(p.amountMinor > 0) { "Type the amount that reached the bank." }
        require(p.date.isNotBlank()) { "Type the day the money reached the bank." }
        // The reference is trimmed before the length test: at least 4 characters.
        require(p.reference.trim().length >= 4) { "Type the bank or UPI reference (UTR) from your bank's credit." }
        require(p.evidence.isNotBlank()) { "Say what shows the payment: your bank's credit alert or statement line." }
        // An exact match needs no reason. Any other amount, over or under, does.
        require(p.amountMinor == pf.totalMinor || p.reason.isNotBlank()) {
            "The amount (${ProForma.money(p.currency, p.amountMinor)}) is not the pro forma total (${pf.totalText}). " +
                "Type why (bank charges, part payment), or correct it."
        }
        chain.append(PAYMENTS, user(), mapOf(
            "application" to e.id, "payment" to json.encodeToString(p.copy(proForma = pf.label)),
            "amount" to ProForma.money(p.currency, p.amountMinor), "reference" to p.reference.trim(),
        ))
        // The status goes to PAID even when the amount is a part payment with a reason.
        return update(e, status = AppStatus.PAID)
    }

    // ---------------------------------------------------------------- signing

    private fun days(a: LicenceApplication): Int = a.years.coerceIn(1, 3) * 365

    private fun customer(a: LicenceApplication): LicenceRegister.Customer {
        val cid = customerIdFor(a)
        // With no match, a new customer is built with an empty id. A blank GSTIN outside India is
        // written as "Overseas".
        return register.customer(cid) ?: LicenceRegister.Customer("", a.legalName.trim(), a.contactName.trim(),
            a.contactEmail.trim(), a.billingAddress.trim(), a.country.trim(),
            a.state.trim(), a.gstin.trim().uppercase().ifBlank { if (a.inIndia) "" else "Overseas" },
            "Application ${a.ref}".trim())
    }

    /** The application expressed as licence desk orders: one per office under a Director, one per
     *  vessel, otherwise one. Built, not signed: signing is a separate, deliberate step. */
    fun orders(e: ApplicationEntry, now: Long = System.currentTimeMillis()): List<LicenceDesk.Order> {
        val a = e.app ?: return emptyList()
        val cust = customer(a)
        val pf = latestProForma(e)
        val pay = payment(e)
        val cur = pf?.currency ?: Quote.currency(a)
        // Proof holds when the source was verified or a person ticked "proof".
        val proof = e.source.proof == Proof.VERIFIED || "proof" in e.seen
        // Terms are clamped to 1 to 3 years: 5 years prices as 3.
        val years = a.years.coerceIn(1, 3)
        return when (a.clientType) {
            // There is one order per vessel at the VESSEL unit × years. A blank domain is dropped,
            // and only the digits of the IMO are kept.
            ClientType.FLEET, ClientType.VESSEL -> a.vessels.map { v ->
                LicenceDesk.Order(cust, "VESSEL", v.devices.coerceAtLeast(1),
                    CompanyLicence.Binding(listOfNotNull(v.domain.ifBlank { null }), v.addresses, v.imo.filter(Char::isDigit)),
                    emptyList(), days(a), v.name, money(cur, pf, pay, a, Quote.unit(cur, "VESSEL") * years),
                    proof, v.name)
            }
            ClientType.DIRECTOR -> a.offices.map { o ->
                val tier = if (a.plan == AppPlan.ENTERPRISE) PlanTier.FLEET else PlanTier.BUSINESS
                // The network add-on is ordered and charged only when asked for and not already
                // included for this many mailboxes.
                val net = a.network && !Quote.networkIncluded(a.plan, o.mailboxes)
                val addons = if (net) setOf(PlanSpec.AddOn.NETWORK) else emptySet()
                // For example, a unit of 1 000 × 5 mailboxes + a network of 2 000 is 7 000 a year,
                // which is 14 000 for 2 years.
                val price = (Quote.unit(cur, tier.name) * o.mailboxes + (if (net) Quote.unit(cur, "NETWORK") else 0L)) * years
                LicenceDesk.Order(cust, PlanSpec.encode(tier, addons, o.mailboxes), o.devices.coerceAtLeast(1),
                    CompanyLicence.Binding(listOf(o.domain)), emptyList(), days(a),
                    o.name + (if (o.director) " (Director's office)" else ""),
                    money(cur, pf, pay, a, price), proof, "")
            }
            ClientType.PERSONAL, ClientType.OFFICE -> run {
                val req = a.plan
                val tier = when (req) { AppPlan.PRO -> PlanTier.PRO; AppPlan.ENTERPRISE -> PlanTier.FLEET; else -> PlanTier.BUSINESS }
                val net = a.network && !Quote.networkIncluded(a.plan, a.mailboxes)
                val addons = if (net) setOf(PlanSpec.AddOn.NETWORK) else emptySet()
                // Device codes are normalised, invalid ones are dropped and duplicates merged
                // before naming.
                val named = a.offDevices.map(DeviceCodes::normalise).filter(DeviceCodes::valid).distinct()
                    .map { CompanyLicence.NamedDevice(it) }
                val price = (Quote.unit(cur, tier.name) * a.mailboxes + (if (net) Quote.unit(cur, "NETWORK") else 0L)) * years
                // Seats are never fewer than the named devices, and never fewer than 1.
                listOf(LicenceDesk.Order(cust, PlanSpec.encode(tier, addons, a.mailboxes), a.devices.coerceAtLeast(named.size).coerceAtLeast(1),
                    CompanyLicence.Binding(a.domains, a.addresses), named, days(a),
                    "Application ${a.ref}".trim(), money(cur, pf, pay, a, price), proof, ""))
            }
        }
    }

    /**
     * Sign the application's licence(s): a renewal through [LicenceDesk.renew], otherwise one licence
     * per order through [LicenceDesk.issue]. Only when the signal says it is ready to sign.
     */
    fun sign(e: ApplicationEntry, now: Long = System.currentTimeMillis()): Pair<ApplicationEntry, List<LicenceDesk.Issued>> {
        val sig = signal(e, now)
        // Signing goes through the same readiness as the signal, so every check is run again here.
        require(sig.readyToSign) { "Not yet: ${sig.title}." }
        val a = e.app!!
        val issued = mutableListOf<LicenceDesk.Issued>()
        if (a.isRenewal) {
            val old = register.licence(a.renewalOf.trim().uppercase())
                ?: throw IllegalArgumentException("Licence ${a.renewalOf} is not in the register.")
            // A renewal uses only the first order, and keeps the larger of its seats and the old
            // licence's (1 when it has no body).
            val o = orders(e, now).first()
            // A renewal keeps at least the seats of the licence it renews.
            issued += desk.renew(old, days(a), maxOf(o.seats, old.body?.seats ?: 1), o.money)
        } else {
            // The customer the FIRST order created is the one every later order extends, so a fleet
            // under one company is one parent: the id is threaded through the orders themselves.
            var customerId = ""
            for (o in orders(e, now)) {
                // The first order creates or finds the customer. Every later order is issued under
                // that id, so a fleet is one parent.
                val order = if (customerId.isBlank()) o else {
                    // Resolve the customer by id, falling back to the order's own.
                    o.copy(customer = register.customer(customerId) ?: o.customer)
                }
                val i = desk.issue(order)
                // The id is read back from each issued licence, so the next order extends it.
                customerId = i.licence.customerId
                issued += i
            }
        }
        // The status goes to SIGNED only after every order is issued. A failure part way leaves
        // the entry unchanged, with the licences already issued still in the register.
        return update(e, status = AppStatus.SIGNED,
            licences = issued.map { it.licence.id }) to issued
    }

    /**
     * The mail that goes out once the licence(s) are signed: every .eaglelicence file, the sheet on
     * how to load it, and the company setup form.
     */
    fun licenceMail(e: ApplicationEntry): DeskMail {
        val a = e.app!!
        // Ids missing from the register are skipped without a word, so the mail may carry fewer
        // files than e.licences.
        val licences = e.licences.mapNotNull { register.licence(it) }
        val files = licences.map {
            DeskFile("${it.id}.eaglelicence", "text/plain", desk.fileAgain(it).toByteArray())
        }
        val body = buildString {
            append("Dear ").append(a.contactName.ifBlank { "Sir or Madam" }).append(",\n\n")
            append("Thank you for your payment. Your Eagle Mail licence")
                .append(if (files.size == 1) " is" else "s are").append(" attached:\n")
            for (l in licences) {
                // A licence without a body still gets its file but is not listed in the text.
                val b = l.body ?: continue
                append("- ").append(l.id).append(": ").append(b.spec.label).append(", ").append(b.seats)
                    .append(" device").append(if (b.seats == 1) "" else "s").append(", ").append(b.bind.label)
                    .append(", until ").append(LicenceRegister.fmt(b.until)).append('\n')
            }
            append("\nHow to load it: open Eagle Mail on the Master PC (or on your only device), go to Licence, ")
                .append("tap Load licence file and choose the attached file. Each other device then takes a seat ")
                .append("when it joins your network.\n\n")
            append("Please fill in the attached company setup form so we can help you set up departments and staff.\n\n")
            append("Kind regards\n").append(seller().name)
        }
        return DeskMail(to = a.contactEmail.trim(),
            subject = "Your Eagle Mail licence ${e.licences.joinToString()}",
            body = body,
            files = files + DeskFile("How-to-load-your-Eagle-Mail-licence.txt", "text/plain", HOW_TO_LOAD.toByteArray())
                + DeskFile("Eagle-Mail-company-setup-form.txt", "text/plain", SETUP_FORM.toByteArray()))
    }

    // ---------------------------------------------------------------- decoding the chain

    private fun dataOf(
        app: LicenceApplication?, status: AppStatus, source: AppSource,
        summary: String = "", ai: Boolean = false, seen: Set<String> = emptySet(),
        licences: List<String> = emptyList(), note: String = "",
        mail: String = "", outerId: String = "",
    ): Map<String, String> = buildMap {
        if (app != null) put("app", json.encodeToString(app))
        put("status", status.name)
        put("source", json.encodeToString(source))
        put("messageId", source.messageId.trim())
        // Stored fields are capped: summary 2 000, note 500 and mail 20 000 characters.
        put("summary", summary.take(2000))
        // The flag is stored as "yes" or an empty string, and entryOf reads only "yes" as true.
        put("summaryAi", if (ai) "yes" else "")
        // Ticks are sorted so the same set always writes the same string. A check id containing a
        // comma would split on reading.
        put("seen", seen.sorted().joinToString(","))
        put("licences", licences.joinToString(","))
        put("note", note.take(500))
        if (mail.isNotBlank()) put("mail", mail.take(20_000))
        if (outerId.isNotBlank()) put("outerId", outerId.trim())
    }

    private fun entryOf(links: List<RecordEntry>): ApplicationEntry {
        // The newest link's data is the entry. The id is the first link's, because amendments
        // share it.
        val latest = links.last()
        val d = latest.data
        return ApplicationEntry(
            id = links.first().id,                       // the id belongs to the FIRST link
            app = d["app"]?.let { runCatching { json.decodeFromString<LicenceApplication>(it) }.getOrNull() },
            status = runCatching { AppStatus.valueOf(d["status"].orEmpty()) }.getOrDefault(AppStatus.RECEIVED),
            source = d["source"]?.let { runCatching { json.decodeFromString<AppSource>(it) }.getOrNull() }
                ?: AppSource("UPLOAD"),
            summary = d["summary"].orEmpty(),
            summaryByAi = d["summaryAi"] == "yes",
            seen = d["seen"].orEmpty().split(',').filter(String::isNotBlank).toSet(),
            licences = d["licences"].orEmpty().split(',').filter(String::isNotBlank),
            note = d["note"].orEmpty(),
            mail = d["mail"].orEmpty(),
            changed = latest.at,
            history = links,
        )
    }

    /**
     * The pro forma label is cut to 16 characters. Months use the unclamped years, so 5 years
     * gives 60.
     */
    private fun money(cur: String, pf: ProForma?, pay: Payment?, a: LicenceApplication, minor: Long) =
        LicenceRegister.Money(ProForma.money(cur, minor), (pf?.label ?: "").take(16),
            payment = pay?.reference ?: "", months = a.years * 12)

    companion object {
        const val APPS = "EMA"
        const val PROFORMAS = "EMQ"
        const val PAYMENTS = "EMP"
        const val SELLER = "EMO"

        /** The sheet attached to the licence mail. */
        val HOW_TO_LOAD = """
            HOW TO LOAD YOUR EAGLE MAIL LICENCE

            1. Install Eagle Mail on the Master PC (the office PC or the ship's server), or on your only device.
            2. Open Licence (in the menu on the tablet, in Settings on the PC).
            3. Tap Load licence file and choose the .eaglelicence file attached to our mail.
            4. The Licence page shows your company, the plan, the seats and the end date.
            5. Each other PC or tablet joins your office or ship network and takes a seat by itself.

            Several offices or vessels: each has its own licence file. Load each on its own Master.
            A device that never reaches the Master: send us its device code (Licence > Email my seat request).
            Questions: reply to our mail or write to info@eaglemail.example.
        """.trimIndent()

        /** The company setup form attached to the licence mail. */
        val SETUP_FORM = """
            EAGLE MAIL: COMPANY SETUP FORM

            Please reply with the form filled in after each colon. Leave blank anything you don't know.
            NEVER write a password anywhere: each person signs in to their own mailbox on their own device.

            A. COMPANY
            1. Mail provider (Zoho / Google Workspace or Gmail / Yahoo / Microsoft 365 / Other):
            2. If Other: incoming IMAP server and port, outgoing SMTP server and port:

            B. DEPARTMENTS (one per line: department name | shared address it receives mail on)
            Operations | ops@
            Accounts | accounts@

            C. STAFF (one per line: full name | work email | position | departments | manager yes/no)
            Example: Priya Example | priya@yourcompany.com | Accounts executive | Accounts | no

            D. RULES FOR EVERY STAFF DEVICE (yes/no)
            Sanctions screening of counterparties and recipients:
            Fraud warnings on invoices and changed bank details:
            App lock (fingerprint or PIN) on staff devices:
            Hide mail previews in the recent-apps screen:

            E. SHARED CONTENT
            Companies, people or vessels everyone should screen against (one per line, IMO for vessels):
            Standard email signature or disclaimer:

            F. ANYTHING ELSE WE SHOULD KNOW:
        """.trimIndent()

        /** "12 500", "0.32": tolerant of the currency symbol and separators humans type. */
        fun parseAmount(s: String): Long? {
            // Keeps only digits and dots, so a currency symbol, spaces and commas all vanish: "₹
            // 12 500" becomes "12500", which is 1 250 000 minor units. A comma used as a decimal
            // mark is dropped as well, so "12,50" reads as 125 000.
            val t = s.replace(Regex("[^0-9.]"), "")
            // A blank result or more than one dot gives null rather than a guess.
            if (t.isEmpty() || t.count { it == '.' } > 1) return null
            // A leading dot reads as zero units: ".5" is 0 units and 50 minor. A digit run too
            // long for a Long gives null.
            val units = t.substringBefore('.').ifEmpty { "0" }.toLongOrNull() ?: return null
            // Only the first two decimals count, padded on the right: "0.3" is 30 and "1.239" is
            // 123, the last digit being cut, not rounded.
            val minor = t.substringAfter('.', "").take(2).padEnd(2, '0').toLongOrNull() ?: 0L
            return units * 100 + minor
        }
    }
}

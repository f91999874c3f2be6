/*
 * Exercises core services that need no server: plan gating and pricing, signed update packages,
 * mailbox passkeys bound to a device and an office key, and payment holds released by two
 * confirmations. It also covers sender trust cards, the licence owner console and licence
 * application checks. Time comes from a FakeClock held per test instance, and JUnit supplies a
 * fresh temporary directory for file-backed stores such as the licence register. Most tests step
 * through a scenario and assert each intermediate result. The order of calls inside a test
 * therefore matters; for example, a payment hold must exist before callbacks are recorded against
 * its key.
 */
package com.dalrerio.mail.testlab

import com.dalrerio.mail.core.licence.AppSource
import com.dalrerio.mail.core.licence.ApplicationChecks
import com.dalrerio.mail.core.licence.ClientType
import com.dalrerio.mail.core.licence.CompanyLicence
import com.dalrerio.mail.core.licence.LicenceApplication
import com.dalrerio.mail.core.licence.LicenceDesk
import com.dalrerio.mail.core.licence.LicenceRegister
import com.dalrerio.mail.core.licence.Light
import com.dalrerio.mail.core.mail.MessageSummary
import com.dalrerio.mail.core.organise.MailIndex
import com.dalrerio.mail.core.plan.Feature
import com.dalrerio.mail.core.plan.LockedPreviews
import com.dalrerio.mail.core.plan.PlanGate
import com.dalrerio.mail.core.plan.PlanTier
import com.dalrerio.mail.core.plan.Pricing
import com.dalrerio.mail.core.plan.Profile
import com.dalrerio.mail.core.plan.Trial
import com.dalrerio.mail.core.records.RecordChain
import com.dalrerio.mail.core.security.HoldStore
import com.dalrerio.mail.core.security.MailboxPasskey
import com.dalrerio.mail.core.security.PayeeBook
import com.dalrerio.mail.core.security.PaymentRelease
import com.dalrerio.mail.core.security.PaymentShield
import com.dalrerio.mail.core.security.ReleaseSigners
import com.dalrerio.mail.core.security.SenderTrust
import com.dalrerio.mail.core.security.Totp
import com.dalrerio.mail.core.update.AppUpdatePackage
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNotNull
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import org.junit.jupiter.api.io.TempDir
import java.io.File
import java.security.KeyPairGenerator

class MoreCoreJobsTest {
    /**
     * A hand-driven clock makes timestamps, TOTP steps and expiry checks repeatable; the payment
     * test moves it forward by one minute.
     */
    private val clock = FakeClock()

    @TempDir
    lateinit var dir: File

    @Test
    fun `plan gates, badges, pricing rows, locked previews and trial days`() {
        assertTrue(PlanGate.allows(PlanTier.BUSINESS, Profile.COMPANY_OFFICE, Feature.SANCTIONS))
        assertEquals("Enterprise", PlanGate.badge(PlanTier.BUSINESS, Profile.COMPANY_OFFICE, Feature.PAYMENT_SHIELD))
        // A PRO plan under a business profile counts as FREE: free features stay, the badge names BUSINESS.
        assertTrue(PlanGate.allows(PlanTier.PRO, Profile.COMPANY_OFFICE, Feature.UNIFIED_INBOX))
        assertEquals("Business", PlanGate.badge(PlanTier.PRO, Profile.COMPANY_OFFICE, Feature.CALENDAR))
        assertEquals("", PlanGate.badge(PlanTier.PRO, Profile.PERSONAL, Feature.CALENDAR))
        // Stepping up from BUSINESS to FLEET is expected to gain exactly the features whose own
        // tier is FLEET, in enum order.
        assertEquals(Feature.entries.filter { it.tier == PlanTier.FLEET }, PlanGate.gained(PlanTier.BUSINESS, PlanTier.FLEET))

        assertEquals(listOf(PlanTier.FREE, PlanTier.PRO, PlanTier.BUSINESS, PlanTier.FLEET), Pricing.ROWS.map { it.tier })
        // BUSINESS pricing includes CALENDAR and SANCTIONS but not PAYMENT_SHIELD, which matches
        // the Enterprise badge PAYMENT_SHIELD gets above.
        val business = Pricing.cumulative(PlanTier.BUSINESS)
        assertTrue(Feature.CALENDAR in business && Feature.SANCTIONS in business && Feature.PAYMENT_SHIELD !in business)

        // A known preview key gives its own lines (two for SANCTIONS), and an unknown key falls
        // back to one line naming the plan.
        assertEquals(2, LockedPreviews.lines("SANCTIONS", "Business").size)
        assertTrue(LockedPreviews.lines("SHIP", "Business", shipping = false)[0].startsWith("The site's details"))
        assertEquals(listOf("Included from the Business plan."), LockedPreviews.lines("NOPE", "Business"))

        // A personal profile gets 14 trial days from SHORT_TRIALS_FROM onward and 30 before it,
        // while a company profile keeps 30 either way. remindFrom maps 14 to 5 and 30 to 10.
        assertEquals(14L, Trial.days(Profile.PERSONAL, Trial.SHORT_TRIALS_FROM))
        assertEquals(30L, Trial.days(Profile.PERSONAL, Trial.SHORT_TRIALS_FROM - 1))
        assertEquals(30L, Trial.days(Profile.COMPANY_OFFICE, Trial.SHORT_TRIALS_FROM))
        assertEquals(5L, Trial.remindFrom(14))
        assertEquals(10L, Trial.remindFrom(30))
    }

    @Test
    fun `a small update signed by any key but the given one is refused and the staged version kept`() {
        // The package is signed with one RSA pair and staged against the public half of a second,
        // freshly generated pair, so the signature cannot match.
        val gen = KeyPairGenerator.getInstance("RSA").apply { initialize(2048) }
        val maker = gen.generateKeyPair()
        val jar = File(dir, "app.jar").apply { writeText("classes") }
        val zip = File(dir, "small.zip")
        AppUpdatePackage.write(zip, "1.7.0", "1.6.0", listOf(jar), maker.private)
        // A file already in the staging folder must survive the refused stage.
        val into = File(dir, "staged").apply { mkdirs(); File(this, "keep.txt").writeText("old") }
        val e = assertThrows<AppUpdatePackage.Problem> {
            AppUpdatePackage.stage(zip, gen.generateKeyPair().public, "1.6.0", into)
        }
        assertTrue(e.message!!.contains("signature does not match"))
        assertTrue(File(into, "keep.txt").isFile)
        // A null from staged shows that no new version was left recorded in the folder.
        assertNull(AppUpdatePackage.staged(into))
    }

    @Test
    fun `a mailbox passkey opens on its own device only, from the trusted office, before it ends`() {
        // Two key pairs: one for the office that issues the passkey, one for the device it is
        // bound to.
        val (officePriv, officePub) = MailboxPasskey.StoredKey.newPair()
        val (devPriv, devPub) = MailboxPasskey.StoredKey.newPair()
        val device = MailboxPasskey.StoredKey(devPriv, devPub)
        val now = clock.now()
        val pass = MailboxPasskey.issue(
            officePriv, officePub, "OFF1", "Meridian", "Admin", "Bridge PC", "abcd-efgh-jkmn", devPub,
            MailboxPasskey.Mailbox("imap", "bridge@demo.example", "imap.demo.example", 993, "smtp.demo.example", 465),
            "s3cret-app-pw", expiresAt = now + 1000, canDelete = false, now = now,
        )
        // The device code is accepted in upper case without dashes, so case and dashes are
        // ignored. Only then does the check hand back the stored app password.
        val ok = MailboxPasskey.check(pass, "ABCDEFGHJKMN", device, officePub, now)
        assertEquals("s3cret-app-pw", (ok as MailboxPasskey.Check.Ok).password)
        val otherOffice = MailboxPasskey.StoredKey.newPair().second
        // Each failing case changes one input: a different office public key, a different device
        // code, or the check made exactly at expiresAt. The last case shows the expiry time itself
        // is already too late.
        assertTrue(MailboxPasskey.check(pass, "ABCD-EFGH-JKMN", device, otherOffice, now) is MailboxPasskey.Check.Invalid)
        assertEquals(MailboxPasskey.Check.Invalid("This passkey is for another device."),
            MailboxPasskey.check(pass, "WXYZ-2345-6789", device, officePub, now))
        assertTrue(MailboxPasskey.check(pass, "ABCD-EFGH-JKMN", device, officePub, now + 1000) is MailboxPasskey.Check.Invalid)
        // Editing the mailbox address inside the passkey text makes it fail as changed after it
        // was made.
        val tampered = pass.replace("bridge@demo.example", "other@demo.example")
        assertEquals(MailboxPasskey.Check.Invalid("This isn't a valid passkey, or it was changed after it was made."),
            MailboxPasskey.check(tampered, "ABCD-EFGH-JKMN", device, officePub, now))
    }

    @Test
    fun `a first-contact payment mail is held until two people confirm by phone with their own codes`() {
        val m = MessageSummary("acc", "Work", 7, "Acme <pay@acme-new.example>", "Invoice 42 payment",
            clock.now(), false, fromAddress = "pay@acme-new.example", messageId = "<m7@acme>")
        val text = "Please pay invoice 42 to IBAN GB82 WEST 1234 5698 7654 32."
        val book = PayeeBook()
        // The sender is not in the empty payee book and is outside the own domain, and the text
        // carries an IBAN. The mail is therefore both a payment and held, for the single reason
        // FIRST_CONTACT.
        val v = PaymentShield.assess(PaymentShield.Input(m, text), book, emptySet(), setOf("demo.example"))
        assertTrue(v.hold && v.payment)
        assertEquals(listOf(PaymentShield.Reason.FIRST_CONTACT), v.reasons.map { it.reason })
        val store = HoldStore()
        val held = store.hold(m, v, clock.now())
        assertTrue(store.isHeld(m))
        // Reopened, the hold on record comes back with no reasons (as the desktop's Shield rebuilds it).
        assertEquals("Held: check payment details.", v.copy(reasons = emptyList()).headline)

        // Builds a confirmed phone callback by the given person; the default number is not one
        // that appears in the mail text.
        fun call(by: String, number: String = "+44 20 7946 0000") =
            HoldStore.CallBack(by = by, number = number, at = clock.now(), spokeTo = "Jo, accounts", outcome = HoldStore.Outcome.CONFIRMED)
        // The number in the mail itself is refused; one confirmation waits for a second person.
        assertTrue(store.record(held.key, call("Ann", "8765432"), text, true, book) is HoldStore.Result.Refused)
        assertTrue(store.record(held.key, call("Ann"), text, true, book) is HoldStore.Result.NeedsSecond)
        // The same person again, differing only in case and a trailing space, is refused, so it
        // does not count as the second confirmation.
        assertTrue(store.record(held.key, call("ann "), text, true, book) is HoldStore.Result.Refused)

        val signers = ReleaseSigners(clock = clock)
        val secret = Totp.newSecret()
        // A signer is added with a TOTP code for its new secret at the current step and the name
        // of whoever adds it. The clock then moves on one minute before release codes are made.
        assertTrue(signers.add("Bob", secret, Totp.code(secret, Totp.step(clock.now())), "Ann"))
        clock.advanceMinutes(1)
        val open = store[held.key]!!
        // A non-null result from verify blocks the release. Both the first confirmer and a name
        // not among the signers get one. The added signer with a code for the current step gets
        // null.
        assertNotNull(PaymentRelease.verify(open, "Ann", "123456", "Ann", { true }, signers))
        assertNotNull(PaymentRelease.verify(open, "Carl", "123456", "Ann", { true }, signers))
        assertNull(PaymentRelease.verify(open, "Bob", Totp.code(secret, Totp.step(clock.now())), "Ann", { false }, signers))
        // With the second person's confirmation, the hold is released, the message is no longer
        // held and the sender is added to the payee book.
        val r = store.record(held.key, call("Bob"), text, true, book)
        assertEquals(HoldStore.State.RELEASED, (r as HoldStore.Result.Released).held.state)
        assertFalse(store.isHeld(m))
        assertNotNull(book.payee("pay@acme-new.example"))
    }

    @Test
    fun `the sender trust card tells a known sender, a first contact and one to check`() {
        // The address is given in mixed case while known holds it in lower case, and the card
        // still reports KNOWN.
        fun card(h: MailIndex.History, authFailed: Boolean = false) = SenderTrust.card(SenderTrust.Input(
            address = "Ops@Partner.example", at = clock.now(), history = h, payee = null,
            known = setOf("ops@partner.example"), screeningHits = 0, authFailed = authFailed,
        ))
        // 86_400_000 ms is one day, so the first timestamp lies 30 days back and the fifth one day
        // back.
        val seen = MailIndex.History(clock.now() - 86_400_000L * 30, clock.now(), 3, 1, clock.now() - 86_400_000L, 3, 1)
        val known = card(seen)
        assertEquals(SenderTrust.Level.KNOWN, known.level)
        assertEquals("partner.example", known.org)
        assertTrue("Screening: no match." in known.lines)
        // An all-zero history makes a new sender, and a failed authentication turns the same known
        // history into CAUTION with its own headline.
        assertEquals(SenderTrust.Level.NEW, card(MailIndex.History(0, 0, 0, 0, 0, 0, 0)).level)
        val doubt = card(seen, authFailed = true)
        assertEquals(SenderTrust.Level.CAUTION, doubt.level)
        assertEquals("Check this sender: not confirmed by its domain", doubt.headline)
    }

    @Test
    fun `the owner console cannot issue or renew without this build's licence key, and writes nothing`() {
        // The desk is given the lab's private key rather than this build's licence key, so it must
        // refuse to issue or renew.
        val lab = LicenceLab(clock)
        val register = LicenceRegister(RecordChain(File(dir, "register.log"), clock))
        val desk = LicenceDesk(register, { lab.`private` }, { "owner" })
        val customer = LicenceRegister.Customer("", "Meridian Demo Shipping", "Demo", "demo@demo.example",
            "1 Quay Road", "GB", "", "", "")
        val order = LicenceDesk.Order(customer, "BUSINESS", 2, CompanyLicence.Binding(listOf("demo.example"), emptyList(), ""),
            emptyList(), 365, "", LicenceRegister.Money(), fromDomain = true)
        // The order has no problems, so the refusal below comes from the key alone, and the
        // register stays empty afterwards.
        assertEquals(emptyList<String>(), desk.problems(order))
        assertThrows<IllegalStateException> { desk.issue(order) }
        assertEquals(0, register.customers().size)
        assertEquals(0, register.all().size)

        // A licence issued by the lab's key and recorded: renewal still needs this build's key.
        val c = register.addCustomer(customer, "owner")
        val id = register.draft(c.id, "owner")
        val body = lab.body("BUSINESS", seats = 2, licence = id)
        val l = register.recordIssue(body, lab.issue(body), LicenceRegister.LineType.NEW, LicenceRegister.Money(), "file", c.email, "owner")
        assertTrue(l.active)
        assertThrows<IllegalStateException> { desk.renew(l, 365, 3, LicenceRegister.Money()) }
        assertEquals(1, register.lines(id).size)
        // Another customer's order for the same domain clashes.
        assertTrue(desk.problems(order.copy(customer = customer.copy(id = "EMC-999999"))).any { "already registered" in it })
    }

    @Test
    fun `application checks pass a complete office form and mark gaps and bad values red`() {
        val good = LicenceApplication(
            legalName = "Meridian Demo Shipping Ltd", country = "United Kingdom", billingAddress = "1 Quay Road",
            contactName = "Dee Mo", contactPosition = "Director", contactEmail = "dee@demo.example",
            clientType = ClientType.OFFICE, mailboxes = 4, devices = 5, domains = listOf("demo.example"), years = 1,
            declCorrect = true, declAuthorised = true, declTerms = true, declMailKeepsWorking = true,
        )
        // A complete office form with every declaration ticked yields no findings.
        assertEquals(emptyList<Any>(), ApplicationChecks.form(good))
        val bad = good.copy(legalName = "", gstin = "27ABCDE1234F1Z1", domains = listOf("gmail.com"), declTerms = false)
        val reds = ApplicationChecks.form(bad)
        assertTrue(reds.all { it.light == Light.RED })
        // Each bad field gives one red finding with its own id, and the shared-mail domain finding
        // carries the domain in its id.
        assertEquals(setOf("legal", "gstin", "shared-gmail.com", "decl"), reds.map { it.id }.toSet())
        // Owner checks take extra context (source, register and clock); 60 mailboxes earns an
        // amber "big" finding rather than a red one.
        val owner = ApplicationChecks.owner(good.copy(mailboxes = 60), AppSource("mail"),
            LicenceRegister(RecordChain(File(dir, "r.log"), clock)), "", clock.now())
        assertTrue(owner.any { it.id == "big" && it.light == Light.AMBER })
    }
}

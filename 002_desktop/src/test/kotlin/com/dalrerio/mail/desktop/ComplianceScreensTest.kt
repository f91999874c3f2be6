/*
 * Holds TestHome, the shared profile and helpers used across the desktop tests, and the tests of
 * the compliance and admin screens. TestHome's init points user.home at a new temporary folder and
 * creates the setup record if none exists. Every test calls ready first, so that init has run
 * before AppData is used. All these classes write into that one folder and into the shared
 * AppData, Org and records state, so later tests see data left by earlier ones.
 */
package com.dalrerio.mail.desktop

import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.ImageComposeScene
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerButton
import androidx.compose.ui.input.pointer.PointerEventType
import com.dalrerio.mail.core.org.Department
import com.dalrerio.mail.core.org.DeleteRequest
import com.dalrerio.mail.core.org.Person
import com.dalrerio.mail.core.org.Power
import com.dalrerio.mail.core.plan.Profile
import com.dalrerio.mail.core.plan.ProfileExtras
import com.sun.net.httpserver.HttpServer
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import java.io.File
import java.net.InetSocketAddress
import java.nio.file.Files

/** One profile folder for the whole run: AppData reads user.home once, on first use. */
object TestHome {
    init {
        // This must be set before AppData is first used, because AppData reads user.home only
        // once.
        System.setProperty("user.home", Files.createTempDirectory("eaglemail-home").toString())
        // The setup is created only when missing, so a second load in the same run keeps the
        // earlier state. DetailsTest expects this country to remain unchanged.
        if (!AppData.isSetUp()) AppData.setup.create(Profile.SHIP_MANAGEMENT, "setup", mapOf("name" to "Acme Shipping", "short" to "ACM",
            "country" to "India", "address" to "1 Quay Road", "adminEmail" to "boss@acme.example"))
    }
    /**
     * Does nothing itself. Calling it loads the object, which runs init once.
     */
    fun ready() = Unit

    /** A left click at [at] in a scene drawn as the program draws it. */
    @OptIn(ExperimentalComposeUiApi::class)
    fun click(scene: ImageComposeScene, at: Offset) {
        scene.sendPointerEvent(PointerEventType.Press, at, button = PointerButton.Primary)
        scene.sendPointerEvent(PointerEventType.Release, at, button = PointerButton.Primary)
    }

    /** Serves stubs/lists on loopback, as the lists' publishers would. */
    fun serveLists(): HttpServer {
        val root = File("../stubs/lists").canonicalFile
        // Port 0 lets the system pick a free port, which callers read back from the server's
        // address.
        return HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
            createContext("/") { ex ->
                val f = File(root, ex.requestURI.path.trimStart('/'))
                // A request is answered with the file only if it is a regular file whose canonical
                // path starts with the root's path. Anything else gets 404.
                if (f.isFile && f.canonicalPath.startsWith(root.path)) {
                    // The length sent in the header is the file's length, and the whole file
                    // follows it.
                    ex.sendResponseHeaders(200, f.length()); ex.responseBody.use { it.write(f.readBytes()) }
                } else { ex.sendResponseHeaders(404, -1); ex.close() }
            }
            start()
        }
    }
}

/** The sanctions screen's "check a party" against lists served from stubs/lists on loopback. */
class SanctionsCheckTest {
    @Test
    fun `a listed vessel's IMO is a hit after the lists update, a clean name is none`() {
        TestHome.ready()
        val server = TestHome.serveLists()
        try {
            // This property points list updates at the local server. finally clears it.
            System.setProperty("eaglemail.sanctions.lists", "http://127.0.0.1:${server.address.port}/")
            val message = mutableStateOf("")
            runBlocking { updateListsTab(message) }
            // A successful update reports a message beginning "Updated:".
            assertTrue(message.value.startsWith("Updated:"), message.value)
            // Checks by IMO alone, with the name and the third field left empty. Only the hits are
            // kept.
            val (_, hits) = checkParty("", "9312456", "")
            assertTrue(hits.any { it.listed.name.contains("KURDOS", true) }, hits.toString())
            // A name that is on no list gives no hits.
            assertTrue(checkParty("Harbour Bakery Ltd", "", "").second.isEmpty())
            // Each check is kept in the screening record.
            assertTrue(Sanctions.record.screenings().count { it.data["context"] == "Check a party" } >= 2)
            // Mail is screened only once screening is switched on (the lists tab's switch); a firm hit opens a case.
            val from = "Ops <ops@zarvandi-petro.example.net>"
            assertTrue(Sanctions.screenMail(from, "Nomination", "MT KURDOS III, IMO 9312456", AppData.user).isEmpty())
            Sanctions.prefs = Sanctions.prefs.copy(enabled = true)
            assertTrue(Sanctions.screenMail(from, "Nomination", "MT KURDOS III, IMO 9312456", AppData.user).isNotEmpty())
            assertTrue(Sanctions.cases.open().any { it.title.contains("KURDOS") }, Sanctions.cases.open().toString())
        } finally {
            // Screening is switched back off and the server is stopped whatever the outcome, so
            // later tests start with screening off.
            Sanctions.prefs = Sanctions.prefs.copy(enabled = false)
            System.clearProperty("eaglemail.sanctions.lists")
            server.stop(0)
        }
    }
}

/** The certificates screen's add and its expiry follow-up, with the date rules it rests on. */
class CertificatesTest {
    @Test
    fun `a certificate added with an expiry shows as a follow-up until it is removed`() {
        TestHome.ready()
        // parseDate gives epoch milliseconds or null, and the !! fails the test on null.
        val expires = ProfileDesk.parseDate("2027-06-30")!!
        // An empty id lets save assign one. The follow-ups are matched on the id of the item that
        // save returns.
        val item = ProfileDesk.extras.save(AppData.user, ProfileExtras.Item("", ProfileExtras.Kind.CERTIFICATE,
            "Safety Management Certificate", "SMC-1", "Class NK", "", expires, "", "", 0L))
        // Ten days before expiry, the certificate must show as a follow-up that is not yet
        // overdue.
        val soon = expires - 10 * 86_400_000L
        val f = ProfileDesk.extras.followUps(soon, 60, FollowCertificateShipName).single { it.itemId == item.id }
        assertFalse(f.overdue)
        assertTrue(f.text.contains("Safety Management Certificate"), f.text)
        // A day after expiry, the same follow-up is overdue.
        assertTrue(ProfileDesk.extras.followUps(expires + 86_400_000L, 60).single { it.itemId == item.id }.overdue)
        ProfileDesk.extras.remove(AppData.user, item.id)
        // Once removed, the certificate produces no follow-up.
        assertTrue(ProfileDesk.extras.followUps(soon, 60).none { it.itemId == item.id })
    }

    @Test
    fun `dates are read strictly and a certificate without one is refused`() {
        TestHome.ready()
        // The day-month-name form and the ISO form must give the same value.
        assertEquals(ProfileDesk.parseDate("30 Jun 2027"), ProfileDesk.parseDate("2027-06-30"))
        // A day that does not exist in its month is refused rather than rolled over into the next
        // month.
        assertEquals(null, ProfileDesk.parseDate("2027-02-30"))
        // 0L prints as empty text, and a certificate saved with 0L as its expiry is refused below.
        assertEquals("", ProfileDesk.dateText(0L))
        assertThrows<IllegalArgumentException> {
            ProfileDesk.extras.save(AppData.user, ProfileExtras.Item("", ProfileExtras.Kind.CERTIFICATE, "Load Line", "", "", "", 0L, "", "", 0L))
        }
    }
}

/** The records screen: a register's CSV, the reference trail, and what an auditor may see. */
class RecordsTest {
    @Test
    fun `a register exports as CSV and a reference's trail finds its entries`() {
        TestHome.ready()
        // A subject containing a comma and double quotes exercises the CSV quoting.
        AppData.records.append("CR", "ops@acme.example", mapOf("ref" to "ACM-OPS-77", "subject" to "Bunkers, \"urgent\""))
        val entries = registerEntries("CR")
        val csv = RecordsDesk.csv(entries).lines()
        // The header is the fixed columns with the entry's data keys placed between By and
        // Fingerprint.
        assertEquals("ID,Register,When,By,ref,subject,Fingerprint", csv[0])
        // The field is wrapped in quotes and each inner quote is doubled.
        assertTrue(csv.any { it.contains("\"Bunkers, \"\"urgent\"\"\"") }, csv.toString())
        assertTrue(RecordsDesk.evidence.trail("ACM-OPS-77").any { it.register == "CR" })
        assertTrue(RecordsDesk.registerPdf("CR", entries, "test").isNotEmpty())
    }

    @Test
    fun `an auditor signs in with the password set and sees only the registers given`() {
        TestHome.ready()
        val now = System.currentTimeMillis()
        AppData.records.append("CR", "ops@acme.example", mapOf("ref" to "ACM-OPS-78"))
        // The auditor is given the CR register only.
        val a = RecordsDesk.auditors.create("Ann Audit", "ann@audit.example", setOf("CR"), 0L, now + 1000, now + 86_400_000L, AppData.user, now)
        RecordsDesk.setAuditorPassword(a.id, "correct horse".toCharArray())
        // A wrong password yields null rather than an error.
        assertEquals(null, RecordsDesk.signInAuditor("ann@audit.example", "wrong".toCharArray()))
        val signed = RecordsDesk.signInAuditor("ann@audit.example", "correct horse".toCharArray())!!
        assertTrue(registerEntries("CR", signed).isNotEmpty())
        // OC was not granted, so the signed-in auditor sees none of its entries.
        assertTrue(registerEntries("OC", signed).isEmpty())
        // Exactly these three tabs, in this order, are marked for auditors.
        assertEquals(listOf(RecTab.REGISTERS, RecTab.TRAIL, RecTab.EVIDENCE), RecTab.entries.filter { it.forAuditor })
    }
}

/** Retention on the records screen: a disposal waits for two other people, and only what is due goes. */
class DisposalTest {
    @Test
    fun `a disposal needs both approvals and still refuses records not yet due`() {
        TestHome.ready()
        val o = Org.org
        val boss = o.mainAdmin!!
        // Creates a new position carrying APPROVE_DELETIONS. The person placed in it gives one of
        // the two approvals.
        o.savePosition(boss.id, com.dalrerio.mail.core.org.Position("", "Deletions approver", null, setOf(Power.APPROVE_DELETIONS)))
        val approver = o.state.positions.single { it.title == "Deletions approver" }
        // A person in the R-QHS-HEAD position gives the other approval.
        o.savePerson(boss.id, Person("", "Quinn QHSE", "quinn@acme.example", "R-QHS-HEAD"))
        o.savePerson(boss.id, Person("", "Dana Deletions", "dana@acme.example", approver.id))
        val entry = AppData.records.append("CR", "ops@acme.example", mapOf("ref" to "ACM-OPS-79"))

        // askDisposal returns a request id, and pending maps that id to the entry ids asked for.
        val id = RecordsDesk.askDisposal(listOf(entry.id))
        assertEquals(listOf(entry.id), RecordsDesk.pending()[id])
        // Before any approval, completing throws IllegalStateException with this message.
        assertEquals("Both approvals are needed first", assertThrows<IllegalStateException> { RecordsDesk.completeDisposal(id) }.message)
        o.approve(o.byAddress("quinn@acme.example")!!.id, id)
        // The second approval moves the request to APPROVED.
        assertEquals(DeleteRequest.State.APPROVED, o.approve(o.byAddress("dana@acme.example")!!.id, id).state)
        // Written today, so not past its retention: refused, and the request stays to be completed later.
        assertThrows<IllegalArgumentException> { RecordsDesk.completeDisposal(id) }
        // The refused request stays pending, and the entry stays in the register.
        assertTrue(id in RecordsDesk.pending())
        assertTrue(registerEntries("CR").any { it.id == entry.id })
    }
}

/** The departments screen: a department and people added, and a deletion that needs two people. */
class DepartmentsTest {
    @Test
    fun `a department is added and a deletion needs the department head and a second admin`() {
        TestHome.ready()
        val o = Org.org
        val boss = o.mainAdmin!!
        // The code is given in lower case and the mailbox in mixed case. The department must be
        // stored with the code in upper case and the mailbox in lower case.
        o.saveDepartment(boss.id, Department("", "Chartering", "cht", "Chartering@Acme.example"))
        assertEquals("chartering@acme.example", o.state.departments.single { it.code == "CHT" }.mailbox)
        o.savePerson(boss.id, Person("", "Otto Ops", "otto@acme.example", "R-OPS-HEAD"))
        o.savePerson(boss.id, Person("", "Sam Staff", "sam@acme.example", "R-OPS-STAFF"))
        val otto = o.byAddress("otto@acme.example")!!
        val sam = o.byAddress("sam@acme.example")!!
        // Staff can't give anyone a head position.
        assertThrows<Exception> { o.savePerson(sam.id, Person("", "Eve", "eve@acme.example", "R-TEC-HEAD")) }

        val r = o.requestDelete(sam.id, "Old operations drafts", "D-OPS", false)
        // The staff member who asked for the deletion cannot approve it.
        assertThrows<Exception> { o.approve(sam.id, r.id) }
        // One admin approval leaves the request WAITING. The same admin cannot approve a second
        // time, and the department head's approval then completes it.
        assertEquals(DeleteRequest.State.WAITING, o.approve(boss.id, r.id).state)
        assertThrows<Exception> { o.approve(boss.id, r.id) }
        assertEquals(DeleteRequest.State.APPROVED, o.approve(otto.id, r.id).state)
        // A legal hold blocks a request naming what is held, until it is lifted.
        o.setHold(boss.id, "ACM-OPS-77", true)
        // The hold was set on the upper-case reference and the request names it in lower case, yet
        // the request is still refused.
        assertThrows<Exception> { o.requestDelete(sam.id, "Trail of ACM-OPS-77", "D-OPS", false, "acm-ops-77") }
        o.setHold(boss.id, "ACM-OPS-77", false)
        // After the hold is lifted, the same request is accepted and waits for approvals.
        assertEquals(DeleteRequest.State.WAITING, o.requestDelete(sam.id, "Trail of ACM-OPS-77", "D-OPS", false, "acm-ops-77").state)
    }
}

/** The details screen saves through the setup record, which keeps every field's checks. */
class DetailsTest {
    @Test
    fun `a changed detail is recorded, a bad one is refused and nothing is saved`() {
        TestHome.ready()
        val before = AppData.setup.current()
        // An empty result means no field was refused.
        assertTrue(saveDetails(before + ("address" to "2 Dock Street"), "moved").isEmpty())
        assertEquals("2 Dock Street", AppData.setup.current()["address"])
        // A bad admin email is sent together with a country change. The email is reported and the
        // whole save is refused, so the country stays as it was set up.
        val bad = saveDetails(AppData.setup.current() + ("adminEmail" to "not an address") + ("country" to "Oman"), "typo")
        assertTrue("adminEmail" in bad)
        assertEquals("India", AppData.setup.current()["country"])
    }
}

/** The owner console takes no key the build does not trust, and stays hidden without one. */
class OwnerConsoleTest {
    @Test
    fun `a signing key this build does not trust is refused and nothing is stored`() {
        TestHome.ready()
        // A freshly generated Ed25519 private key in its standard PKCS#8 encoding, which this
        // build cannot trust.
        val der = java.security.KeyPairGenerator.getInstance("Ed25519").generateKeyPair().private.encoded
        val e = assertThrows<com.dalrerio.mail.core.errors.EagleError> { OwnerConsole.loadKey(der) }
        // The refusal carries the error code LIC-001.
        assertEquals("LIC-001", e.code.code)
        // Bytes that are not a key at all are refused with the same error type.
        assertThrows<com.dalrerio.mail.core.errors.EagleError> { OwnerConsole.loadKey("not a key".toByteArray()) }
        assertFalse(OwnerConsole.keyLoaded)
        assertFalse(OwnerConsole.shown)
        // Without the key nothing can be signed or scanned.
        assertEquals(0, OwnerApps.scanMail())
        assertThrows<IllegalStateException> { OwnerConsole.revokeList() }
    }
}

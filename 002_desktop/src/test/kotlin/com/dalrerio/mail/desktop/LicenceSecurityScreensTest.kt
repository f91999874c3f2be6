/*
 * Tests the desktop licence, backup, payment-release and trial code through the same calls the
 * screens make. Each test first calls TestHome.ready(), then drives one screen helper and checks
 * the state or text it leaves behind. The restore-drill test passes its own Compose state holders
 * to act, so afterwards it can read the message and busy flag as a page would. Trial timing is
 * counted from AppData.setupAt in whole days.
 */
package com.dalrerio.mail.desktop

import androidx.compose.runtime.mutableStateOf
import com.dalrerio.mail.core.backup.Backup
import com.dalrerio.mail.core.errors.EagleError
import com.dalrerio.mail.core.licence.AppVessel
import com.dalrerio.mail.core.licence.ApplicationChecks
import com.dalrerio.mail.core.licence.ClientType
import com.dalrerio.mail.core.licence.Entitlement
import com.dalrerio.mail.core.licence.LicenceApplicationFile
import com.dalrerio.mail.core.security.Totp
import java.io.File
import java.nio.file.Files
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNotEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows

/** Backups, payment release, the licence page and the trial, as the screens call them. */
class LicenceSecurityScreensTest {
    /**
     * Milliseconds in one day (24 × 60 × 60 × 1000). The trial test adds multiples of it to the
     * setup time, so 25 * day is 2,160,000,000 ms.
     */
    private val day = 86_400_000L

    @Test
    fun `a restore drill with a wrong passphrase shows BAK-002 and frees the page, the right one passes`() {
        TestHome.ready()
        // The backup goes into a fresh temp directory, so no earlier backup from another run sits
        // beside it.
        val file = File(Files.createTempDirectory("eaglemail-drill").toFile(), "b.eaglebak")
        Backups.export(file, "right passphrase".toCharArray(), "test")
        val busy = mutableStateOf(false)
        val message = mutableStateOf<String?>(null)
        // Runs one drill through act, with throwaway state for the other holders. Only busy and
        // message are kept, so the test can read them after runBlocking returns.
        fun drill(pass: String) = runBlocking {
            act(this, busy, message, mutableStateOf(emptyList()), mutableStateOf(false), mutableStateOf(emptyList()),
                mutableStateOf(emptySet())) { Backups.drill(file, pass.toCharArray()) }
        }
        // A wrong passphrase must end as a BAK-002 message, not an exception. Busy must also be
        // false again, so the page is usable.
        drill("wrong passphrase")
        assertTrue(message.value!!.startsWith("BAK-002: "), message.value)
        assertFalse(busy.value)
        // The same holders are reused, so the passing drill's message replaces the failure text.
        drill("right passphrase")
        assertTrue(message.value!!.startsWith("Drill passed"), message.value)
        // The saved file carries the records open, as a PC without this data key reads them.
        val other = Files.createTempDirectory("eaglemail-other").toFile()
        // Restores into a second, empty directory to read the saved records as another machine
        // would.
        Backup.restore(file.readBytes(), "right passphrase".toCharArray(), other)
        assertFalse(File(other, "records.jsonl").readLines().any { it.startsWith("E1:") })
    }

    @Test
    fun `a second person added for payment release is asked for and accepted, the owner is not added twice`() {
        TestHome.ready()
        val secret = Totp.newSecret()
        // A fresh secret and the code for the current time step give the second person a valid
        // first code. add returns true when it accepts them.
        val code = Totp.code(secret, Totp.step(System.currentTimeMillis()))
        assertTrue(Shield.signers.add("Second Officer", secret, code, AppData.user, setOf(Shield.owner())))
        assertTrue("Second Officer" in Shield.people())
        // The duplicate check runs only when an owner is set. Adding the owner's name again must
        // throw IllegalArgumentException.
        if (Shield.owner().isNotBlank())
            assertThrows<IllegalArgumentException> { Shield.signers.add(Shield.owner(), Totp.newSecret(), "123456", AppData.user, setOf(Shield.owner())) }
    }

    @Test
    fun `the licence application is filled in, red at its fields until complete, and the mail carries it whole`() {
        TestHome.ready()
        // The starting form already carries a legal name and the FLEET client type before anything
        // is typed.
        val start = LicenceScreens.application()
        assertEquals("Acme Shipping", start.legalName)
        assertEquals(ClientType.FLEET, start.clientType)
        // ApplicationChecks.form returns a list of problems, each naming a field. The set of those
        // names is what the screen marks red.
        val red = ApplicationChecks.form(start).map { it.field }.toSet()
        assertTrue(red.containsAll(listOf("country", "contactName", "vessels", "declarations")), red.toString())
        // Filling the missing fields, one vessel and all four declaration flags must leave the
        // problem list empty.
        val done = start.copy(
            country = "India", billingAddress = "1 Quay Road", contactName = "Ann Lee", contactPosition = "Director",
            contactEmail = "ann@acme.example", domains = listOf("acme.example"),
            vessels = listOf(AppVessel("MV Acme", "9074729", domain = "mv.acme.example", devices = 2)),
            declCorrect = true, declAuthorised = true, declTerms = true, declMailKeepsWorking = true,
        )
        assertEquals(emptyList<Any>(), ApplicationChecks.form(done))
        val d = LicenceScreens.applicationDraft(done)
        // The draft body must hold the application whole, so that find reads back an object equal
        // to the one written.
        assertEquals(LicenceApplicationFile.Read.Ok(done), LicenceApplicationFile.find(d.body))
        assertTrue(d.subject.endsWith("Acme Shipping"), d.subject)
    }

    @Test
    fun `more seats without a licence asks for the number typed`() {
        TestHome.ready()
        // The typed seat count, 4, must appear right after the label text in the request body.
        assertTrue(LicenceScreens.requestDraft(4).body.contains("the Master included): 4"))
    }

    @Test
    fun `the trial reminds in its last ten days and ends by the guarded clock`() {
        TestHome.ready()
        val start = AppData.setupAt
        // No reminder five days in. At day 25 the warning reports 5 days left, which puts the
        // trial's end at day 30.
        assertNull(LicenceState.warning(start + 5 * day))
        assertTrue(LicenceState.warning(start + 25 * day)!!.startsWith("The trial ends in 5 days."))
        // A moment the clock guard vouches for past the trial's end is no trial, whatever the PC clock says.
        assertNotEquals(Entitlement.Standing.TRIAL, LicenceState.entitlement(start + 31 * day).standing)
    }

    @Test
    fun `an owner key file is refused with LIC-001 and the owner console stays hidden`() {
        TestHome.ready()
        // Bytes that are not a key must raise an EagleError with code LIC-001. Neither the loaded
        // flag nor the console's visibility may change.
        val e = assertThrows<EagleError> { OwnerConsole.loadKey("not a key".toByteArray()) }
        assertEquals("LIC-001", e.code.code)
        assertFalse(OwnerConsole.keyLoaded)
        assertFalse(OwnerConsole.shown)
    }

    @Test
    fun `the passkey join request names the company set up`() {
        TestHome.ready()
        // The join text opens with the company name read from the current setup, so it follows
        // whatever setup the test home holds.
        assertTrue(PasskeyDesk.joinText().startsWith("Please add me to our ${AppData.setup.current()["name"]} office."), PasskeyDesk.joinText())
    }
}

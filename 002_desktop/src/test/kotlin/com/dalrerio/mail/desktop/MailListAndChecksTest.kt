/*
 * Drives the inbox screen headless in an offscreen Compose scene against the lab mail server. It
 * also calls the attachment comparer and the compose send path directly. One MailLab is shared by
 * the class; PER_CLASS lets @BeforeAll and @AfterAll be instance methods, and each test adds its
 * own user to keep mailboxes apart. clickFirstRow renders frames by wall-clock time, lets a test
 * run work between frames, then clicks where the first row is drawn. The seen flag on the server
 * shows which mail was opened.
 */
package com.dalrerio.mail.desktop

import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.ImageComposeScene
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.unit.Density
import com.dalrerio.mail.core.ack.AckLevel
import com.dalrerio.mail.core.ai.AttachmentMatch
import com.dalrerio.mail.core.ai.Mismatch
import com.dalrerio.mail.core.ai.OutgoingCheck
import com.dalrerio.mail.core.mail.Account
import com.dalrerio.mail.core.mail.MailEngine
import com.dalrerio.mail.core.mail.MailHeaders
import com.dalrerio.mail.core.mail.OutgoingAttachment
import com.dalrerio.mail.core.mail.Provider
import com.dalrerio.mail.core.plan.Profile
import com.dalrerio.mail.testlab.MailLab
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.BeforeAll
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.TestInstance

/** The inbox list as the screen draws it, the attachment check's names and numbers, and an ack asked of Bcc alone. */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class MailListAndChecksTest {
    private lateinit var lab: MailLab

    @BeforeAll
    fun start() {
        TestHome.ready()
        lab = MailLab()
    }

    /**
     * Closes the shared lab once, after every test in the class has run.
     */
    @AfterAll
    fun stop() = lab.close()

    /** Draws [a]'s inbox as the program does, runs [before] between frames, then clicks the first row (below the
     *  search field and the quick filters): that opens the mail, and the reader marks it read on the server. */
    @OptIn(ExperimentalComposeUiApi::class)
    private fun clickFirstRow(a: Account, before: ((Long) -> Unit) -> Unit = {}) {
        // Density 1 makes a pixel equal a dp, so the fixed click point stays where the layout puts
        // the first row. The Place carries only the account's id.
        val scene = ImageComposeScene(1000, 500, Density(1f)) { InboxScreen(mutableStateOf(Place(a.id)), false) {} }
        // Renders a frame about every 20 ms until the given milliseconds of wall time pass, giving
        // the screen's coroutines real time to load. The same function is handed to before, so a
        // test can wait the same way.
        fun frames(ms: Long) { val end = System.currentTimeMillis() + ms; while (System.currentTimeMillis() < end) { scene.render(); Thread.sleep(20) } }
        try {
            // Four seconds let the first load from the lab server finish before anything else
            // happens.
            frames(4000)
            before(::frames)
            TestHome.click(scene, Offset(500f, 130f))
            // Three more seconds let the opened mail be marked read on the server before the scene
            // closes.
            frames(3000)
        } finally {
            // Closing in finally frees the scene even when a frame or the click throws.
            scene.close()
        }
    }

    @Test
    fun `a Refresh with the list at its top shows the mail that came in as the first row`() {
        lab.addUser("deck@ship.example", "pw")
        val a = lab.account("deck@ship.example")
        Accounts.add(a, "pw")
        // More rows than the list shows, so the list can scroll.
        (1..30).forEach { lab.deliver("agent@port.example", a.email, "Old $it", "Body $it") }
        // The new mail arrives after the list is drawn, and the refresh command runs while the
        // list is still at its top. The click that follows must land on the new arrival.
        clickFirstRow(a) { frames ->
            lab.deliver("agent@port.example", a.email, "New arrival", "Just in")
            MailCommands.live.getValue(Cmd.REFRESH)()
            frames(3000)
        }
        // Only the clicked mail is marked seen, so a single seen subject, the new one, proves the
        // row order after the refresh.
        assertEquals(listOf("New arrival"), runBlocking { MailEngine.recent(a, "pw") }.filter { it.seen }.map { it.subject })
    }

    @Test
    fun `an ignored conversation is still found by a search and opens from it`() {
        lab.addUser("ignore@ship.example", "pw")
        val a = lab.account("ignore@ship.example")
        Accounts.add(a, "pw")
        lab.deliver("agent@port.example", a.email, "Bunker dispute", "Body")
        // The single delivered mail's conversation key is marked ignored before the screen is
        // drawn.
        val key = Organiser.index.conversationKey(runBlocking { MailEngine.recent(a, "pw") }.single())
        Organiser.index.ignore(key, true)
        // Presetting the search text makes the screen open already filtered to the subject, where
        // the ignored mail must still appear.
        MailSearch.preset.value = "Bunker dispute"
        try {
            clickFirstRow(a)
            assertEquals(listOf("Bunker dispute"), runBlocking { MailEngine.recent(a, "pw") }.filter { it.seen }.map { it.subject })
        } finally {
            // Un-ignoring in finally keeps the shared index from carrying the ignore into later
            // tests.
            Organiser.index.ignore(key, false)
        }
    }

    @Test
    fun `an invoice's title line takes no number from the next line`() {
        val mail = "Please find invoice No. INV-3300 attached."
        // The title line INVOICE must not join with the next line's number. A matching number
        // gives no mismatch, while INV-3301 is reported as the file's number.
        assertEquals(emptyList<Mismatch>(), AttachmentMatch.compare(mail, mapOf("invoice-3300.txt" to "INVOICE\nInvoice No. INV-3300\n")))
        assertEquals(listOf("INV-3301"), AttachmentMatch.compare(mail, mapOf("invoice-3301.txt" to "INVOICE\nInvoice No. INV-3301\n")).flatMap { it.inFile })
    }

    @Test
    fun `a vessel named at a line's end takes no words from the next line`() {
        // The vessel name ends its line, and the next line's TOTAL must not be read as part of it.
        // That way the mail's MV SEA HAWK and the file's M/V SEA HAWK agree.
        val invoice = "INVOICE 2291 for M/V SEA HAWK\nTOTAL USD 15,200.00"
        assertEquals(emptyList<Mismatch>(),
            AttachmentMatch.compare("Vessel: MV SEA HAWK\nPort: Santos", mapOf("invoice.txt" to invoice)))
    }

    @Test
    fun `Ask to acknowledge with only a Bcc recipient is said on the form, not thrown out of the send`() = runBlocking {
        val status = mutableStateOf<String?>(null)
        // flown turns true only if the lambda passed as the fourth argument runs.
        var flown = false
        val from = Account("walk-1", Provider.CUSTOM, "Walk", "walk@ship.example", "127.0.0.1", 1, "127.0.0.1", 1)
        // As the test name says, the only recipient is a Bcc, and an acknowledgement level of
        // RECEIVED is asked.
        composeScreenSend(
            null, null, "d-bcc", { flown = true }, mutableStateOf(""), status, FocusRequester(), mutableStateOf("Crew list"),
            mutableStateOf(false), mutableStateOf(false), mutableStateOf(null), mutableStateOf(false), "", Profile.SHIP_MANAGEMENT, false, 0L,
            mutableStateOf(""), mutableStateOf("office@ship.example"), mutableStateOf("Please see the crew list."), mutableStateOf(true),
            mutableStateOf<List<OutgoingAttachment>>(emptyList()), mutableStateOf<List<OutgoingCheck.Concern>?>(null), mutableStateOf(false),
            mutableStateOf<AckLevel?>(AckLevel.RECEIVED), mutableStateOf(false), mutableStateOf(false), mutableStateOf("3"),
            mutableStateOf(false), mutableStateOf(false), mutableStateOf(MailHeaders.Importance.NORMAL), mutableStateOf(""),
            mutableStateOf<Account?>(from), mutableStateOf(false), mutableStateOf<String?>(null), null,
        )
        // The form status must name To or Cc, and the lambda must not have run, so the problem is
        // reported on the form, not thrown.
        assertTrue(status.value.orEmpty().contains("To or Cc"), status.value)
        assertFalse(flown)
    }
}

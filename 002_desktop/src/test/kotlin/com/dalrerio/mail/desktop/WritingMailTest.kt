/*
 * Runs compose, outgoing-check and rule jobs against an in-process MailLab server with one user
 * account. start() points user.home at a fresh temporary folder, creates the app setup only if
 * none exists, and registers the lab account with Accounts before any test runs; stop() closes the
 * lab after all of them. The per-class lifecycle is what lets these non-static hooks run once and
 * share lab and me across the tests, which all use the same mailbox.
 */
package com.dalrerio.mail.desktop

import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.focus.FocusRequester
import com.dalrerio.mail.core.ack.AckLevel
import com.dalrerio.mail.core.ai.OutgoingCheck
import com.dalrerio.mail.core.mail.Account
import com.dalrerio.mail.core.mail.MailEngine
import com.dalrerio.mail.core.mail.MailHeaders
import com.dalrerio.mail.core.mail.OutgoingAttachment
import com.dalrerio.mail.core.organise.Action
import com.dalrerio.mail.core.organise.Condition
import com.dalrerio.mail.core.organise.Field
import com.dalrerio.mail.core.organise.Rule
import com.dalrerio.mail.core.plan.Profile
import com.dalrerio.mail.testlab.MailLab
import java.nio.file.Files
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.BeforeAll
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.TestInstance

/** Writing mail: the server's draft copy after Send, links against the placeholder check, and rules that move and mark. */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class WritingMailTest {
    private lateinit var lab: MailLab
    private lateinit var me: Account

    @BeforeAll
    fun start() {
        // user.home is set before any AppData call, so the setup and saved files go to a temporary
        // folder rather than the real home.
        System.setProperty("user.home", Files.createTempDirectory("eaglemail-writing").toString())
        // Guarded by isSetUp, so a setup already present in this JVM's AppData is left as it is.
        if (!AppData.isSetUp()) AppData.setup.create(Profile.SHIP_MANAGEMENT, "setup", mapOf("name" to "Acme Shipping", "short" to "ACM",
            "country" to "India", "address" to "1 Quay Road", "adminEmail" to "boss@acme.example"))
        lab = MailLab()
        lab.addUser("writer@lab.example", "pw")
        me = lab.account("writer@lab.example")
        // Registering the account with its password lets the compose and rule code below reach the
        // lab mailbox as this user.
        Accounts.add(me, "pw")
    }

    @AfterAll
    fun stop() = lab.close()

    @Test
    fun `sending a mail takes its autosaved copy off the server's Drafts`() = runBlocking {
        // A saved draft for this account, keyed by its id, is written locally and then synced, so
        // the server's Drafts folder holds a copy that the send should remove.
        SavedDrafts.save(SavedDrafts.Saved("d-berth", me.id, "you@lab.example", "", "", "Berth 4", "Berth 4 at noon.", System.currentTimeMillis()))
        SavedDrafts.sync("d-berth")
        // Reads the subjects in the lab provider's Drafts folder afresh on each call.
        suspend fun drafts() = MailEngine.recent(me, "pw", folder = lab.provider.drafts).map { it.subject }
        assertEquals(listOf("Berth 4"), drafts())
        // composeScreenSend takes the compose screen's state directly, so each field is passed as
        // a mutableStateOf holder; the draft id in third place ties this send to the synced draft.
        composeScreenSend(
            null, null, "d-berth", {}, mutableStateOf("you@lab.example"), mutableStateOf(null), FocusRequester(),
            mutableStateOf("Berth 4"), mutableStateOf(false), mutableStateOf(false), mutableStateOf(null), mutableStateOf(false), "",
            Profile.SHIP_MANAGEMENT, false, 0L, mutableStateOf(""), mutableStateOf(""), mutableStateOf("Berth 4 at noon."),
            mutableStateOf(true), mutableStateOf<List<OutgoingAttachment>>(emptyList()), mutableStateOf<List<OutgoingCheck.Concern>?>(null),
            mutableStateOf(false), mutableStateOf<AckLevel?>(null), mutableStateOf(false), mutableStateOf(false), mutableStateOf("3"),
            mutableStateOf(false), mutableStateOf(false), mutableStateOf(MailHeaders.Importance.NORMAL), mutableStateOf(""),
            mutableStateOf<Account?>(me), mutableStateOf(false), mutableStateOf<String?>(null), null,
        )
        // The just-queued mail is undone at once; the server's draft copy is checked after that.
        Outbox.undo(Outbox.justQueued!!.id)
        // The server copy is deleted on a thread of its own.
        repeat(50) { if ("Berth 4" in drafts()) delay(100) }
        assertEquals(emptyList<String>(), drafts())
    }

    @Test
    fun `a link inserted with Ctrl+K is not taken for a placeholder, a bracketed blank still is`() {
        // Runs the outgoing check with one recipient, a subject and the given body, with every
        // other input empty.
        fun concerns(body: String) = OutgoingCheck.rules(listOf("you@lab.example"), emptyList(), "Berth", body, emptyList(), emptySet())
        // Bracketed text followed at once by a parenthesised URL raises no concern.
        assertEquals(emptyList<OutgoingCheck.Concern>(), concerns("urgent cargo for [Kandla](https://port.example/kandla)"))
        // A bracketed phrase with no link after it yields exactly one concern, under that title.
        assertEquals(listOf("Something left to fill in"), concerns("Dear [insert name], see you").map { it.title })
    }

    @Test
    fun `a rule that moves and marks leaves the moved mail read and flagged`() = runBlocking {
        // createFolder returns the folder reference that both the MoveTo action and the later read
        // use.
        val ports = MailEngine.createFolder(me, "pw", "Ports", null)
        lab.deliver("agent@port.example", "writer@lab.example", "Hull survey dates", "The survey is on Tuesday.")
        // The condition looks for the word in the subject, and the mail delivered above has it in
        // lower case.
        val rule = Rule("r-survey", "Survey", conditions = listOf(Condition(Field.SUBJECT, value = "survey")),
            actions = listOf(Action.MoveTo(ports), Action.MarkRead, Action.Flag))
        // With one matching mail, the two marking actions give the count of two marked.
        assertEquals("Survey: 1 moved, 2 marked.", Organiser.runRuleNow(rule, Organiser.ruleMatches(rule)))
        // single() demands exactly one mail in the new folder, and that mail must still carry both
        // marks after the move.
        val moved = MailEngine.recent(me, "pw", folder = ports).single()
        assertTrue(moved.seen && moved.flagged)
    }
}

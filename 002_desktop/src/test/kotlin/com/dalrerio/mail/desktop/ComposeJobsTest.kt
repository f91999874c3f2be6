/*
 * Tests the compose-and-send path end to end against a MailLab server. Form holds the same mutable
 * states the compose screen keeps and hands them to composeScreenSend, which queues the mail in
 * Outbox; a later Outbox.sendDue pass delivers it. Setup points user.home at a fresh temporary
 * folder, creates the app setup if none exists, switches MailEngine to the lab servers and
 * registers two lab users. All tests share that lab and the process-wide stores (Outbox, Promises,
 * Refs, SavedDrafts), so each one finds its own items by subject or id rather than expecting an
 * empty store.
 */
package com.dalrerio.mail.desktop

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.text.TextRange
import com.dalrerio.mail.core.ack.AckLevel
import com.dalrerio.mail.core.ai.OutgoingCheck
import com.dalrerio.mail.core.mail.Account
import com.dalrerio.mail.core.mail.MailEngine
import com.dalrerio.mail.core.mail.MailHeaders
import com.dalrerio.mail.core.mail.MessageDetail
import com.dalrerio.mail.core.mail.MessageSummary
import com.dalrerio.mail.core.mail.OutgoingAttachment
import com.dalrerio.mail.core.plan.Profile
import com.dalrerio.mail.core.ref.Correspondence
import com.dalrerio.mail.testlab.MailLab
import java.io.File
import java.net.ServerSocket
import java.nio.file.Files
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.BeforeAll
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.TestInstance

/** The compose and send jobs through the pieces ComposeScreen joins, against the lab mail server. */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class ComposeJobsTest {
    private lateinit var lab: MailLab
    private lateinit var me: Account

    @BeforeAll
    fun start() {
        // Set before AppData is first asked, so the setup check looks in the new empty home rather
        // than the real one.
        System.setProperty("user.home", Files.createTempDirectory("eaglemail-compose").toString())
        // Guarded so that a setup already present in this home is kept rather than created a
        // second time.
        if (!AppData.isSetUp()) AppData.setup.create(Profile.SHIP_MANAGEMENT, "setup", mapOf("name" to "Acme Shipping", "short" to "ACM",
            "country" to "India", "address" to "1 Quay Road", "adminEmail" to "boss@acme.example"))
        lab = MailLab()
        MailEngine.setLabServers(true)
        lab.addUser("me@lab.example", "pw")
        lab.addUser("you@lab.example", "pw2")
        me = lab.account("me@lab.example")
        // The sender's account is stored with "pw", the same password the first test later uses to
        // read its Sent folder.
        Accounts.add(me, "pw")
    }

    @AfterAll
    fun stop() = lab.close()

    /** The compose screen's state, as ComposeScreen holds it. */
    private class Form(account: Account?) {
        val to = mutableStateOf(""); val cc = mutableStateOf(""); val bcc = mutableStateOf("")
        val subject = mutableStateOf(""); val body = mutableStateOf("")
        val status = mutableStateOf<String?>(null); val askBlank = mutableStateOf(false); val blankOk = mutableStateOf(false)
        val checkedOnce = mutableStateOf(true); val check = mutableStateOf<List<OutgoingCheck.Concern>?>(null)
        val files = mutableStateOf<List<OutgoingAttachment>>(emptyList())
        val from = mutableStateOf(account); val fromNet = mutableStateOf(false); val saved = mutableStateOf(false)
        val newRef = mutableStateOf(false)
        var flown = false

        // The form's own states fill their places in the argument list, and throwaway states fill
        // the rest. Importance is fixed at HIGH, which the first test sees as the "high" header on
        // the queued item. A null at is used by the checks that should stop before anything is
        // queued.
        fun send(draftId: String, at: Long?) = runBlocking {
            composeScreenSend(
                null, null, draftId, { flown = true }, to, status, FocusRequester(), subject, blankOk, askBlank,
                mutableStateOf(null), fromNet, "", Profile.SHIP_MANAGEMENT, false, 0L, cc, bcc, body, checkedOnce, files,
                check, mutableStateOf(false), mutableStateOf<AckLevel?>(null), newRef, mutableStateOf(false),
                mutableStateOf("3"), mutableStateOf(false), mutableStateOf(false), mutableStateOf(MailHeaders.Importance.HIGH),
                mutableStateOf(""), from, mutableStateOf(false), mutableStateOf<String?>(null), at,
            )
        }
    }

    @Test
    fun `a composed mail goes through the outbox, arrives and leaves a copy in Sent`() {
        val f = Form(me)
        f.to.value = "you@lab.example"; f.subject.value = "Bunker plan"; f.body.value = "We load on Friday. We will confirm the berth by tomorrow."
        f.files.value = listOf(OutgoingAttachment("plan.txt", "text/plain", "tanks 1-3".toByteArray()))
        // Sending only queues the item; nothing reaches the server until sendDue runs.
        f.send("d-send", System.currentTimeMillis())
        assertTrue(f.flown)
        // single fails if the shared outbox holds no item with this subject, or more than one.
        val queued = Outbox.items.single { it.subject == "Bunker plan" }
        assertEquals("high", queued.headers["Importance"])
        runBlocking { Outbox.sendDue() }
        assertTrue(Outbox.items.none { it.id == queued.id })
        val you = lab.account("you@lab.example")
        assertTrue(runBlocking { MailEngine.recent(you, "pw2") }.any { it.subject == "Bunker plan" })
        // Both sides are checked: the recipient's inbox, and the sender's Sent folder named by
        // lab.provider.sent.
        assertTrue(runBlocking { MailEngine.recent(me, "pw", folder = lab.provider.sent) }.any { it.subject == "Bunker plan" })
        // The promise in the text is noted once the mail is out.
        assertTrue(Promises.list.any { it.subject == "Bunker plan" && it.to == "you@lab.example" })
    }

    @Test
    fun `a mail sent with a new reference is logged out in the correspondence register`() {
        val f = Form(me)
        f.to.value = "you@lab.example"; f.subject.value = "Survey dates"; f.body.value = "The survey is on the 20th."
        f.newRef.value = true
        f.send("d-ref", System.currentTimeMillis())
        // Matched by subject prefix rather than by equality.
        val queued = Outbox.items.single { it.subject.startsWith("Survey dates") }
        assertTrue(queued.ref.isNotBlank())
        runBlocking { Outbox.sendDue() }
        // The register entry is found by the reference the outbox item was given, and it is
        // checked only after sendDue has run.
        val logged = Refs.register.all().single { it.ref == queued.ref }
        assertEquals(Correspondence.Direction.OUT, logged.direction)
        assertEquals("you@lab.example", logged.counterpart)
    }

    @Test
    fun `send stops for missing recipients and asks once about a blank subject`() {
        val f = Form(me)
        // With an empty To field, send stops at the recipient check and sets that status text.
        f.send("d-empty", null)
        assertEquals("Add at least one recipient.", f.status.value)
        f.to.value = "you@lab.example"
        f.send("d-empty", null)
        // With a recipient but a blank subject, send asks instead of sending, so flown stays
        // false.
        assertTrue(f.askBlank.value)
        assertFalse(f.flown)
        // Undo takes the queued item back before it goes.
        f.blankOk.value = true
        // Once blankOk is set, the same draft is queued, and Outbox.justQueued points at it.
        f.send("d-empty", null)
        val item = Outbox.justQueued!!
        // undo returns the item it removed, so its id must match the queued one.
        assertEquals(item.id, Outbox.undo(item.id)?.id)
        assertTrue(Outbox.items.none { it.id == item.id })
    }

    @Test
    fun `reply quotes the original under the new text and reply-all copies the others but not me`() {
        val m = MessageSummary("me@lab.example", "me", 7, "Ann <ann@x.example>", "Quote 12", 1_700_000_000_000, true, messageId = "<q12@x>")
        val d = MessageDetail("Quote 12", "Ann <ann@x.example>", "me@lab.example, Bob <bob@x.example>", 1_700_000_000_000,
            "Price 400 USD.", null, emptyList(), cc = "cy@x.example")
        val r = replyDraft(m, d, "Price 400 USD.", replyAll = false, token = "RF-1")
        assertEquals("Ann <ann@x.example>", r.to)
        assertEquals("", r.cc)
        assertEquals("Re: Quote 12", r.subject)
        assertEquals("<q12@x>", r.inReplyTo)
        assertEquals("RF-1", r.ref)
        assertTrue(r.body.contains("From: Ann <ann@x.example>") && r.body.trimEnd().endsWith("Price 400 USD."))
        // Reply-all takes the original To and Cc, leaves out the account's own address and keeps
        // Bob and cy, in that order.
        assertEquals("Bob <bob@x.example>, cy@x.example", replyDraft(m, d, "x", true, "").cc)
        // A forward takes the "Fw: " prefix, leaves To empty and repeats the original subject
        // inside the body.
        val fw = forwardDraft(m, d.from, "Price 400 USD.", "RF-1")
        assertEquals("Fw: Quote 12", fw.subject)
        assertTrue(fw.forward && fw.to.isBlank() && fw.body.contains("Subject: Quote 12"))
    }

    @Test
    fun `an offline send waits with back-off instead of failing`() {
        // ServerSocket(0) takes a free port and closes it at once, so nothing is expected to be
        // listening on the port the account then uses.
        val port = ServerSocket(0).use { it.localPort }
        val off = lab.account("off@lab.example").copy(smtpPort = port)
        Accounts.add(off, "pw")
        val item = Outbox.add(Outbox.Item("", off.id, "you@lab.example", "", "", "Later", "b", MailEngine.newMessageId(off), 0L))
        val before = System.currentTimeMillis()
        runBlocking { Outbox.sendDue() }
        val after = Outbox.items.single { it.id == item.id }
        assertEquals(1, after.tries)
        // After one failed try, the next attempt is at least a minute later. For example, with
        // before = 1000, sendAt must fall between 61000 and the current time plus 60000.
        assertTrue(after.sendAt in before + 60_000..System.currentTimeMillis() + 60_000)
        assertTrue(Outbox.lastNote.startsWith("Waiting for the link"))
        // Removed so that later sendDue passes in other tests don't try this account again.
        Outbox.undo(item.id)
    }

    @Test
    fun `a mail undone while the outbox pass sends another one is not sent`() {
        val first = Outbox.add(Outbox.Item("", me.id, "you@lab.example", "", "", "Undo pass 1", "b", MailEngine.newMessageId(me), 0L))
        val second = Outbox.add(Outbox.Item("", me.id, "you@lab.example", "", "", "Undo pass 2", "b", MailEngine.newMessageId(me), 0L))
        // The old hook is restored in finally so that other tests keep their onSent behaviour.
        val before = Outbox.onSent
        // The hook undoes the second item while the same pass is still running, and the test
        // assumes the pass sends the first item before the second.
        Outbox.onSent = { if (it.id == first.id) Outbox.undo(second.id) }
        try { runBlocking { Outbox.sendDue() } } finally { Outbox.onSent = before }
        val got = runBlocking { MailEngine.recent(lab.account("you@lab.example"), "pw2") }.map { it.subject }
        assertTrue("Undo pass 1" in got && "Undo pass 2" !in got, got.toString())
    }

    @Test
    fun `autosave keeps a draft with content and skips one holding only the signature`() = runBlocking {
        val f = Form(me)
        // With every field empty, nothing is saved and the saved flag stays false.
        composeScreenSaveFlash(false, "d-auto", "", f.saved, f.to, f.cc, f.subject, f.body, f.from, f.fromNet, f.bcc)
        assertFalse(f.saved.value)
        f.subject.value = "Crew change"
        composeScreenSaveFlash(false, "d-auto", "", f.saved, f.to, f.cc, f.subject, f.body, f.from, f.fromNet, f.bcc)
        assertTrue(f.saved.value)
        assertEquals("Crew change", SavedDrafts.list.single { it.id == "d-auto" }.subject)
    }

    @Test
    fun `shortcuts wrap the selection and a drop attaches files up to the cap`() = runBlocking {
        val body = mutableStateOf("make this bold"); val sel = mutableStateOf(TextRange(10, 14))
        // Wrapping the selection 10..14 ("bold") in "**" moves it by two to 12..16, so it still
        // covers "bold".
        wrapMark(body.value, sel.value, "**") { t, r -> body.value = t; sel.value = r }
        assertEquals("make this **bold**", body.value)
        assertEquals(TextRange(12, 16), sel.value)
        val dir = Files.createTempDirectory("drop").toFile()
        val small = File(dir, "note.txt").apply { writeText("hello") }
        // The 26 MiB file is over the attachment cap, while the five-byte note is under it.
        val big = File(dir, "big.bin").apply { outputStream().use { it.write(ByteArray(26 * 1024 * 1024)) } }
        val files = mutableStateOf<List<OutgoingAttachment>>(emptyList()); val status: MutableState<String?> = mutableStateOf(null)
        // The small file is attached and the large one is turned away, with its name given in the
        // status text.
        attachDropped(files, status, listOf(small, big))
        assertEquals(listOf("note.txt"), files.value.map { it.name })
        assertTrue(status.value!!.contains("big.bin"))
        assertNull(files.value.firstOrNull { it.name == "big.bin" })
    }
}

/*
 * Exercises the AI helpers of the reader, the Brief page and compose against a separate Java
 * process started from AiStandIn.java, reached by pointing ClaudeCalls.baseUrl at the port on its
 * first output line. start saves a key and consent once for the PER_CLASS instance. A test that
 * withdraws consent restores it in finally. stop clears the key, consent, AI accounts and base
 * URL, so later classes begin with AI off. The fixed summary m and detail d give one message whose
 * text carries Port and ETA lines, and the draft, summary, date and template tests all read it.
 */
package com.dalrerio.mail.desktop

import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import com.dalrerio.mail.core.ai.AiGuard
import com.dalrerio.mail.core.ai.AiMail
import com.dalrerio.mail.core.ai.ClaudeCalls
import com.dalrerio.mail.core.ai.DateFinder
import com.dalrerio.mail.core.mail.Account
import com.dalrerio.mail.core.mail.MailEngine
import com.dalrerio.mail.core.mail.MessageDetail
import com.dalrerio.mail.core.mail.MessageSummary
import com.dalrerio.mail.core.templates.Template
import com.dalrerio.mail.core.templates.TemplateFill
import com.dalrerio.mail.testlab.MailLab
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNotNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.BeforeAll
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.TestInstance
import java.io.File
import java.time.LocalDateTime

/** The AI tools of the reader, the Brief page and compose, with consent and a key, against stubs/ai/AiStandIn.java. */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class AiToolsTest {
    private lateinit var lab: MailLab
    private lateinit var standIn: Process
    private val m = MessageSummary("ops@ship.example", "Ops", 7, "Harbour Agency <ops@harbour.example>", "ETA Rotterdam", 1_790_000_000_000, false,
        messageId = "eta-1@harbour.example")
    /**
     * The "Port:" and "ETA:" lines in this text are what the template test expects to be copied
     * into its blank fields.
     */
    private val d = MessageDetail("ETA Rotterdam", m.from, "ops@ship.example", m.date, "Please confirm the ETA.\nPort: Fujairah\nETA: 12 May 2031 08:00", null, emptyList())

    @BeforeAll
    fun start() {
        TestHome.ready()
        lab = MailLab()
        standIn = ProcessBuilder(File(System.getProperty("java.home"), "bin/java").path, File("../stubs/ai/AiStandIn.java").path, "0").start()
        ClaudeCalls.baseUrl = "http://127.0.0.1:" + standIn.inputStream.bufferedReader().readLine().substringAfterLast(':').trim()
        Ai.saveKey("good-key")
        Ai.update { it.copy(consented = true) }
    }

    @AfterAll
    fun stop() {
        Ai.saveKey("")
        Ai.update { it.copy(consented = false, accounts = emptySet()) }
        ClaudeCalls.baseUrl = null
        standIn.destroy()
        lab.close()
    }

    /**
     * Creates a lab mailbox under the given name and registers it with password "pw". Only when
     * aiOn is true is its id added to the AI accounts.
     */
    private fun mailbox(name: String, aiOn: Boolean): Account {
        lab.addUser("$name@ship.example", "pw")
        return lab.account("$name@ship.example").also { a ->
            Accounts.add(a, "pw")
            if (aiOn) Ai.update { it.copy(accounts = it.accounts + a.id) }
        }
    }

    @Test
    fun `Draft reply opens the reply with the draft above the original, Summarise fills its card, and without consent nothing goes`() = runBlocking {
        val ai = ReaderAi()
        var opened: Draft? = null
        // coroutineScope returns only after the work launched on this scope has finished, so the
        // callback has set opened before it is read.
        coroutineScope { readerDraftReply(ai, this, m, d, d.text!!, null, "REF-1") { opened = it } }
        val reply = opened!!
        // The draft must open with the greeting and finish its sign-off before the From line of
        // the quoted original.
        assertTrue(reply.body.startsWith("Dear Harbour") && reply.body.indexOf("Best regards") < reply.body.indexOf("From: Harbour Agency"), reply.body)
        // The subject gains "Re: ", inReplyTo takes the original's messageId, and the given ref
        // passes through unchanged.
        assertEquals(listOf("Re: ETA Rotterdam", "eta-1@harbour.example", "REF-1"), listOf(reply.subject, reply.inReplyTo, reply.ref))

        coroutineScope { readerSummarise(ai, this, m, d, d.text!!, null) }
        assertTrue(ai.summary.value.contains("ETA Rotterdam"), ai.summary.value)

        // With consent withdrawn, the summary call must only set the problem text and leave the
        // summary empty. finally restores consent for the other tests.
        Ai.update { it.copy(consented = false) }
        try {
            ai.summary.value = ""
            coroutineScope { readerSummarise(ai, this, m, d, d.text!!, null) }
            assertEquals("Add your Claude API key in Settings › AI first.", ai.problem.value)
            assertEquals("", ai.summary.value)
        } finally {
            Ai.update { it.copy(consented = true) }
        }
    }

    @Test
    fun `the thread is summarised oldest first only after Allow, and Catch me up reads only unread mail of AI accounts`() = runBlocking {
        val a = mailbox("aitools-on", aiOn = true)
        val off = mailbox("aitools-off", aiOn = false)
        lab.deliver("agent@port.example", a.email, "Berth 4", "Pilot boards at 0530.")
        lab.deliver("agent@port.example", a.email, "Re: Berth 4", "Pilot now at 0700.")
        lab.deliver("crew@ship.example", off.email, "Shore leave", "List of names.")
        // Sorting by uid puts the later delivery, the reply, first. The destructuring needs at
        // least two mails in the mailbox.
        val (newer, older) = MailEngine.recent(a, "pw", 20).sortedByDescending { it.uid }
        // The reply is dated 60 seconds after the first mail, so date order and delivery order
        // agree. The thread is handed over newest first.
        val thread = listOf(newer.copy(date = older.date + 60_000), older)

        val text = mutableStateOf("")
        val confirm = mutableStateOf<Triple<AiGuard.Preview, String, () -> Unit>?>(null)
        coroutineScope {
            // At this point the call only puts a preview and a continuation into confirm. The test
            // then calls third(), the step that runs on Allow.
            aiPanelSummarise(thread, text, this, mutableStateOf(""), mutableStateOf(""), a.id, "Berth 4", confirm)
            assertEquals("", text.value, "nothing is sent before Allow")
            confirm.value!!.third()
        }
        // The index check holds only if 0530 is present and appears before 0700, which means the
        // oldest mail was summarised first.
        assertTrue(text.value.indexOf("0530") in 0..<text.value.indexOf("0700"), text.value)

        // Opening the first mail leaves the reply as the only unread mail in the AI-enabled
        // mailbox.
        MailEngine.open(a, "pw", older.uid)
        val full = mutableStateOf<List<AiMail>>(emptyList())
        val sheet = mutableStateOf<AiGuard.Preview?>(null)
        val catchUp = mutableStateOf<String?>(null)
        val problem = mutableStateOf<String?>(null)
        val working = mutableStateOf(true)
        catchUpPreview(full, sheet, problem, working)
        // The off mailbox's unread mail is left out because its account was never added to the AI
        // accounts.
        assertEquals(listOf("Re: Berth 4"), full.value.map { it.subject })
        assertNotNull(sheet.value)
        catchUpRun(Ai.networkAccount(), full, catchUp, problem, working)
        assertTrue(catchUp.value!!.contains("0700") && !working.value, catchUp.value)
    }

    @Test
    fun `a found date goes into the calendar, and Claude is asked only about the sentence without one`() = runBlocking {
        val zone = Organiser.shipZone()
        val body = "ETA Singapore 14 March 2031 0600 LT.\nSurvey to be arranged after the repairs."
        val eta = DateFinder.find("Singapore call", body, m.date, zone).single()
        val e = readerAddDate(eta)
        // 06:00 local time in the ship zone, in epoch milliseconds, is the start the event must
        // have.
        val at = LocalDateTime.of(2031, 3, 14, 6, 0).atZone(zone).toInstant().toEpochMilli()
        assertEquals(listOf(e.id), Organiser.calendar.between(at, at + 1).map { it.id })
        // The event's end is its start plus 3,600,000 ms, which is one hour.
        assertEquals(listOf("ETA Singapore", "Singapore", at + 3_600_000L), listOf(e.title, e.location, e.end))
        val hrs = DateFinder.find("Rotterdam call", "ETA Rotterdam 15 March 1930 hrs LT.", m.date, zone).single()
        // A time written as "1930 hrs" is read as 19:30.
        assertEquals("19:30", java.time.Instant.ofEpochMilli(hrs.start).atZone(zone).toLocalTime().toString())

        val unsure = DateFinder.unsure("Singapore call", body)
        // Only the sentence that has no date is left over to ask about.
        assertEquals(listOf("Survey to be arranged after the repairs."), unsure)
        var found = listOf(eta)
        var problem = ""
        var working = true
        // found is read and replaced through the first two lambdas. The answer adds no date, so
        // found stays as it was and the problem text says so.
        datesBandRequest(m.accountId, "Singapore call", unsure, zone, { found }, { found = it }, { problem = it }, { working = it })
        assertEquals(listOf(eta), found)
        assertEquals("Claude found no firm date in it.", problem)
        assertFalse(working)
    }

    @Test
    fun `Coach puts its ideas in the compose card, and a template's blank fields fill from the quoted thread`() = runBlocking {
        val notes = mutableStateOf<List<String>>(emptyList())
        val problem = mutableStateOf("")
        val working = mutableStateOf(true)
        composeCoach(null, "Please send the crew list ASAP.", "agent@port.example", notes, problem, working)
        assertTrue(notes.value.single().contains("ASAP") && !working.value, notes.value.toString())
        composeCoach(null, "We arrive on Friday at 06:00.", "", notes, problem, working)
        // A plain sentence gets the single note "Reads well.".
        assertEquals(listOf("Reads well."), notes.value)

        val t = Template("arrival", "Arrival", "Arrival at {port}", "We arrive at {port} on {ETA}. {remarks}")
        // remarks starts out filled, so only port and ETA are blank for the thread to fill.
        val values = mutableStateMapOf("remarks" to "None")
        val note = mutableStateOf("")
        // The body of a reply draft to d quotes d's text, which holds the Port and ETA lines.
        fillFormFillTask(TemplateFill.fields(t, emptyMap()), values, m.accountId, t, replyDraft(m, d, d.text!!, false, "").body, note)
        // remarks keeps "None", because values that are already filled are not overwritten.
        assertEquals(mapOf("remarks" to "None", "port" to "Fujairah", "ETA" to "12 May 2031 08:00"), values.toMap())
        assertTrue(note.value.startsWith("Filled from the thread: Port"), note.value)
    }
}

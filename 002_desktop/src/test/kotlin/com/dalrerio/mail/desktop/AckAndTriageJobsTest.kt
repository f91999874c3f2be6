/*
 * Runs the acknowledgement flow and sync-time triage end to end against a MailLab server. Compose
 * queues an item in the Outbox, and deliver puts it in a lab mailbox. AckDesk.look then reads an
 * answer, or acknowledgeMail gives one. The class uses a PER_CLASS lifecycle, so start runs once
 * and both tests share one lab and three accounts registered in Accounts. The triage test starts a
 * separate Java process and points ClaudeCalls.baseUrl at the port printed on that process's first
 * output line.
 */
package com.dalrerio.mail.desktop

import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.focus.FocusRequester
import com.dalrerio.mail.core.ack.AckKind
import com.dalrerio.mail.core.ack.AckLevel
import com.dalrerio.mail.core.ack.AckMail
import com.dalrerio.mail.core.ai.ClaudeCalls
import com.dalrerio.mail.core.ai.OutgoingCheck
import com.dalrerio.mail.core.mail.Account
import com.dalrerio.mail.core.mail.MailEngine
import com.dalrerio.mail.core.mail.MailHeaders
import com.dalrerio.mail.core.mail.OutgoingAttachment
import com.dalrerio.mail.core.plan.Profile
import com.dalrerio.mail.testlab.MailLab
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.BeforeAll
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.TestInstance

/** Acknowledgements from Send to the recipient's answer, and triage at sync, against the lab mail server. */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class AckAndTriageJobsTest {
    private lateinit var lab: MailLab
    private lateinit var ops: Account
    private lateinit var master: Account
    private lateinit var chief: Account
    /**
     * Stays null until the triage test starts the process, so stop destroys a process only when
     * one was started.
     */
    private var standIn: Process? = null

    @BeforeAll
    fun start() {
        TestHome.ready()
        lab = MailLab()
        MailEngine.setLabServers(true)
        ops = box("ops@lab.example"); master = box("master@lab.example"); chief = box("chief@lab.example")
    }

    @AfterAll
    fun stop() { lab.close(); standIn?.destroy() }

    /**
     * Creates the user on the lab server with password "pw" and registers the lab's Account in
     * Accounts with the same password, which every MailEngine call in these tests then passes.
     */
    private fun box(address: String): Account {
        lab.addUser(address, "pw")
        return lab.account(address).also { Accounts.add(it, "pw") }
    }

    /** Delivers a queued item as the Outbox would send it, without logging it in the shared correspondence register. */
    private fun deliver(i: Outbox.Item, to: String) = lab.deliver(i.from, to, i.subject, i.body, i.headers)

    /**
     * first throws NoSuchElementException when no recent subject contains the text, so a mail that
     * has not arrived fails the test here.
     */
    private fun newest(a: Account, subject: String) = runBlocking { MailEngine.recent(a, "pw") }.first { it.subject.contains(subject) }

    @Test
    fun `an acknowledgement asked without Reference and 0 days gets a ref, is answered by reply and in the reader`() = runBlocking {
        val to = mutableStateOf("master@lab.example, chief@lab.example"); val status = mutableStateOf<String?>(null)
        // Sends through the compose screen with ack level RECEIVED, "0" as the day count and ops
        // as the sending account, as the test title describes.
        composeScreenSend(
            null, null, "d-ack", {}, to, status, FocusRequester(), mutableStateOf("Garbage plan"), mutableStateOf(false),
            mutableStateOf(false), mutableStateOf(null), mutableStateOf(false), "", Profile.SHIP_MANAGEMENT, false, 0L,
            mutableStateOf(""), mutableStateOf(""), mutableStateOf("Keep the bins sorted."), mutableStateOf(true),
            mutableStateOf<List<OutgoingAttachment>>(emptyList()), mutableStateOf<List<OutgoingCheck.Concern>?>(null), mutableStateOf(false),
            mutableStateOf<AckLevel?>(AckLevel.RECEIVED), mutableStateOf(false), mutableStateOf(false), mutableStateOf("0"),
            mutableStateOf(false), mutableStateOf(false), mutableStateOf(MailHeaders.Importance.NORMAL), mutableStateOf(""),
            mutableStateOf(ops), mutableStateOf(false), mutableStateOf<String?>(null), System.currentTimeMillis(),
        )
        assertEquals(null, status.value)
        val item = Outbox.items.single { it.subject.startsWith("Garbage plan") }
        // No reference was given, so the send must generate a ref and put it in the subject.
        assertTrue(item.ref.isNotBlank() && item.subject.contains(item.ref), item.subject)
        assertTrue(item.body.endsWith("Please confirm receipt by replying ACK ${item.ref}"), item.body)
        // 86,000,000 ms is about 23.9 hours, so asking for 0 days must still give a due time close
        // to a day ahead rather than the moment of sending.
        assertTrue(item.ackDue > System.currentTimeMillis() + 86_000_000L)
        deliver(item, "master@lab.example")

        // The chief answers by typing the ACK line back.
        lab.deliver("chief@lab.example", "ops@lab.example", "Re: ${item.subject}", "ACK ${item.ref}")
        val reply = newest(ops, "Re: Garbage plan").let { MailEngine.open(ops, "pw", it.uid, it.folder) }
        // The plain reply text "ACK <ref>" from the chief must record a BY_REPLY answer under the
        // item's request id.
        assertEquals(AckMail.Outcome.Recorded(item.ackRequestId, "chief@lab.example", AckKind.BY_REPLY), AckDesk.look(reply, item.ref))

        // The master acknowledges in the reader, as its Acknowledge button does.
        val m = newest(master, "Garbage plan")
        val d = MailEngine.open(master, "pw", m.uid, m.folder)
        // The !! fails the test if the delivered copy carries no acknowledgement request headers.
        val asked = AckMail.parseRequest(d.refHeaders)!!
        AckDesk.acknowledgeMail(m, d, asked, asked.ref, "", "")
        assertTrue(asked.requestId in AckDesk.given)
        val ack = Outbox.items.single { it.subject.startsWith("ACK ${item.ref}") }
        deliver(ack, "ops@lab.example")
        val signed = newest(ops, "ACK ${item.ref}").let { MailEngine.open(ops, "pw", it.uid, it.folder) }
        // Read back on the ops side, the acknowledgement mail must record a SIGNED_TAP answer from
        // the master for the same request.
        assertEquals(AckMail.Outcome.Recorded(item.ackRequestId, "master@lab.example", AckKind.SIGNED_TAP), AckDesk.look(signed, item.ref))
        // Both queued items are undone so that later Outbox.items.single lookups do not find them.
        listOf(item, ack).forEach { Outbox.undo(it.id) }
    }

    @Test
    fun `triage at sync sends each borderline mail with its text`() = runBlocking {
        val java = File(System.getProperty("java.home"), "bin/java").path
        // Runs AiStandIn.java with the same JVM that runs the tests and passes it "0". Stderr is
        // merged into the stream that is read for the port.
        val p = ProcessBuilder(java, File("../stubs/ai/AiStandIn.java").canonicalPath, "0").redirectErrorStream(true).start().also { standIn = it }
        // The port is whatever follows the last colon of the first output line.
        ClaudeCalls.baseUrl = "http://127.0.0.1:" + p.inputStream.bufferedReader().readLine().substringAfterLast(':').trim()
        Ai.saveKey("sk-lab")
        // Turns on consent and triageAi and adds the chief's account to the AI accounts before the
        // mail arrives.
        Ai.update { it.copy(consented = true, accounts = it.accounts + chief.id, triageAi = true, monthlyCapUsd = 0.0) }
        lab.deliver("agent@port.example", "chief@lab.example", "A word from the agent", "The invoice for the launch is overdue.")
        val m = newest(chief, "A word from the agent")
        AiDesk.triageAtSync(listOf(m))
        // The mail must be filed under AiDesk.HIGH. The message argument prints its actual
        // categories if the assertion fails.
        assertTrue(AiDesk.HIGH in Organiser.index.categoriesOf(m.messageId), Organiser.index.categoriesOf(m.messageId).toString())
    }
}

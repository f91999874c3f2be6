/*
 * Runs three end-to-end transfers against the mail lab. Each test uses fresh users: one exports a
 * folder to an mbox file and imports it twice, one saves and then replaces a server draft, and one
 * moves a whole mailbox between accounts. The lab is built once per class instance and closed
 * after all tests, so users made by one test stay on the server. Each test therefore picks its own
 * user names. The repeat runs check that import and move recognise messages already present and
 * skip them.
 */
package com.dalrerio.mail.testlab

import com.dalrerio.mail.core.mail.*
import java.io.File
import java.nio.file.Files
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.TestInstance

/** Import, server drafts and the mailbox move, against GreenMail. */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class MailEngineTransferLabTest {
    private val lab = MailLab()

    @AfterAll
    fun stop() = lab.close()

    /**
     * Registers the address with the lab under the password "pw" and returns it; every account in
     * these tests uses that password.
     */
    private fun user(name: String) = "$name@lab.example".also { lab.addUser(it, "pw") }

    @Test
    fun `an exported mbox imports once, its repeat skipped`() = runBlocking<Unit> {
        val from = lab.account(user("old")); val to = lab.account(user("new"))
        lab.deliver("x@lab.example", from.email, "ledger", "1")
        val mbox = File(Files.createTempDirectory("mbox").toFile(), "inbox.mbox")
        mbox.outputStream().use { MailEngine.exportFolder(from, "pw", "INBOX", it) { _, _ -> } }
        val first = MailEngine.importMail(to, "pw", MailImport.read(mbox)) { _, _ -> }
        // The first import files the one delivered message. The second run over the same file
        // files nothing and counts the message as skipped, so import recognises mail the target
        // already holds.
        assertEquals(1 to 0, first.filed to first.skipped)
        val again = MailEngine.importMail(to, "pw", MailImport.read(mbox)) { _, _ -> }
        assertEquals(0 to 1, again.filed to again.skipped)
        assertEquals(listOf("ledger"), MailEngine.recent(to, "pw", 10, first.folders.single()).map { it.subject })
    }

    @Test
    fun `a saved draft replaces its earlier copy and can be deleted`() = runBlocking<Unit> {
        val a = lab.account(user("drafter"))
        val id1 = MailEngine.saveDraftToServer(a, "pw", "x@lab.example", "", "", "Plan", "v1")!!
        // Passing the first id as serverId replaces that draft, so Drafts lists one "Plan" rather
        // than two, and the second id is the one to delete.
        val id2 = MailEngine.saveDraftToServer(a, "pw", "x@lab.example", "", "", "Plan", "v2", serverId = id1)!!
        assertEquals(listOf("Plan"), MailEngine.recent(a, "pw", 10, "Drafts").map { it.subject })
        assertTrue(MailEngine.deleteServerDraft(a, "pw", id2))
        assertTrue(MailEngine.recent(a, "pw", 10, "Drafts").isEmpty())
    }

    @Test
    fun `a mailbox moves to another account, and a second run copies nothing twice`() = runBlocking<Unit> {
        val from = lab.account(user("leaving")); val to = lab.account(user("arriving"))
        lab.deliver("x@lab.example", from.email, "a", "1")
        lab.deliver("x@lab.example", from.email, "b", "2")
        var saved: MailboxMove.Progress? = null
        // The save callback stores each progress it is handed in saved, and the test expects the
        // last one stored to equal the returned final progress.
        val p = MailEngine.moveMailbox(from, "pw", to, "pw", MailboxMove.Progress(from.email, to.email), { saved = it }, { _, _, _ -> }, { false })
        assertTrue(p.isDone); assertEquals(2, p.copied); assertEquals(p, saved)
        val again = MailEngine.moveMailbox(from, "pw", to, "pw", MailboxMove.Progress(from.email, to.email), { }, { _, _, _ -> }, { false })
        // On the second run both messages are already in the target, so none is copied and both
        // count as skipped.
        assertEquals(0 to 2, again.copied to again.skipped)
        assertEquals(setOf("a", "b"), MailEngine.recent(to, "pw", 10).map { it.subject }.toSet())
    }
}

/*
 * These tests drive MailEngine's flag, shared-desk claim, folder, lock, peek, export, follow-up,
 * snooze, multi-account and unsubscribe calls against MailLab's GreenMail server. With the
 * PER_CLASS lifecycle, one MailLab serves every test and stop closes it once after all tests have
 * run. Each test therefore registers its own address through user, so mailboxes never collide.
 * Every engine call passes the account together with the password "pw". The calls run inside
 * runBlocking, and some assertions wrap the call in a second runBlocking inside assertThrows.
 */
package com.dalrerio.mail.testlab

import com.dalrerio.mail.core.mail.*
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.util.zip.ZipInputStream
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.TestInstance
import org.junit.jupiter.api.assertThrows
import jakarta.mail.MessagingException
import com.dalrerio.mail.core.organise.Action
import com.dalrerio.mail.core.organise.Condition
import com.dalrerio.mail.core.organise.Field
import com.dalrerio.mail.core.organise.MailIndex
import com.dalrerio.mail.core.organise.Rule
import com.dalrerio.mail.core.organise.Rules

/** Flags, shared desk, folders, reading and export through the engine, against GreenMail. */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class MailEngineDeskLabTest {
    /**
     * A single server is shared by all tests because of PER_CLASS, so state left in one mailbox
     * stays visible for the rest of the run.
     */
    private val lab = MailLab()

    @AfterAll
    fun stop() = lab.close()

    /**
     * Registers the address with password "pw" on the lab server and returns it. Names must be
     * unique per test because the server is shared.
     */
    private fun user(name: String) = "$name@lab.example".also { lab.addUser(it, "pw") }

    /**
     * Reads up to 10 recent mails from the folder and fails the test unless exactly one is there.
     */
    private suspend fun only(a: Account, folder: String = "INBOX") = MailEngine.recent(a, "pw", 10, folder).single()

    @Test
    fun `flags status and shield keywords read back on the message`() = runBlocking<Unit> {
        val addr = user("flags"); val a = lab.account(addr)
        lab.deliver("x@lab.example", addr, "one", "1")
        val uid = only(a).uid
        MailEngine.setFlagged(a, "pw", listOf(uid), true, "INBOX")
        MailEngine.setStatus(a, "pw", listOf(uid), WorkStatus.WAITING_THEM, "INBOX")
        // setShieldFlag reports true when it sets HELD. The FRAUD call that follows replaces HELD,
        // because the message reads back with FRAUD.
        assertTrue(MailEngine.setShieldFlag(a, "pw", uid, ShieldFlag.HELD, "INBOX"))
        MailEngine.setShieldFlag(a, "pw", uid, ShieldFlag.FRAUD, "INBOX")
        val m = only(a)
        // Flagging and setting status do not mark the mail read.
        assertTrue(m.flagged); assertFalse(m.seen)
        assertEquals(listOf("one"), MailEngine.starred(a, "pw", 10).map { it.subject })
        assertEquals(WorkStatus.WAITING_THEM to ShieldFlag.FRAUD, m.status to m.shield)
        // markAllRead returns how many mails it marked, here the one unread mail.
        assertEquals(1, MailEngine.markAllRead(a, "pw"))
        assertTrue(only(a).seen)
        MailEngine.setSeen(a, "pw", listOf(uid), false, "INBOX")
        assertFalse(only(a).seen)
    }

    @Test
    fun `quota reads the storage use and limit, none until the server sets one`() = runBlocking<Unit> {
        val addr = user("quota"); val a = lab.account(addr)
        assertNull(MailEngine.quota(a, "pw"))
        lab.deliver("x@lab.example", addr, "big", "x".repeat(4000))
        // The engine reports no quota until one exists, so the test sets a STORAGE limit of 500 on
        // INBOX through a borrowed store, which use closes afterwards.
        MailEngine.borrow(a, "pw").use { it.setQuota(jakarta.mail.Quota("INBOX").apply { setResourceLimit("STORAGE", 500) }) }
        val q = MailEngine.quota(a, "pw")!!
        // Usage is above zero after the 4000-character body was delivered.
        assertEquals(500L, q.limit); assertTrue(q.usage > 0)
    }

    @Test
    fun `shared desk claim shows in claims until released`() = runBlocking<Unit> {
        val addr = user("desk"); val a = lab.account(addr)
        lab.deliver("x@lab.example", addr, "job", "1")
        val uid = only(a).uid
        assertTrue(MailEngine.claim(a, "pw", uid, "Ann Lee", "INBOX"))
        // A second claim on the same uid replaces the first, so claims reports Bo rather than Ann
        // Lee.
        MailEngine.claim(a, "pw", uid, "Bo", "INBOX")
        assertEquals("Bo", MailEngine.claims(a, "pw", listOf(uid), "INBOX")[uid]?.who)
        MailEngine.release(a, "pw", "INBOX", uid)
        // After release, claims returns an empty map rather than an entry with no owner.
        assertTrue(MailEngine.claims(a, "pw", listOf(uid), "INBOX").isEmpty())
    }

    @Test
    fun `folders are made, renamed, emptied and deleted, special ones kept`() = runBlocking<Unit> {
        val addr = user("folderman"); val a = lab.account(addr)
        // createFolder with a null parent returns the full folder name. renameFolder takes that
        // name and returns the new full name, which is then used as the move target.
        val full = MailEngine.createFolder(a, "pw", "Clients", null)
        val renamed = MailEngine.renameFolder(a, "pw", full, "Owners")
        lab.deliver("x@lab.example", addr, "to file", "1")
        MailEngine.moveToFolder(a, "pw", listOf(only(a).uid), renamed, "INBOX")
        // This user's only mail was filed in Owners, and Trash holds one mail after the delete,
        // which is why emptying Trash then counts 1.
        assertEquals(1, MailEngine.deleteFolder(a, "pw", renamed))
        assertFalse("Owners" in MailEngine.folders(a, "pw"))
        // The IMAP special-use attribute \Trash resolves to the server's folder named "Trash".
        assertEquals("Trash", MailEngine.specialFolderName(a, "pw", "\\Trash"))
        assertEquals(1, MailEngine.emptyFolder(a, "pw", "Trash"))
        assertTrue(MailEngine.recent(a, "pw", 10, "Trash").isEmpty())
        // Special folders are protected: renaming Sent and deleting INBOX both throw
        // MessagingException.
        assertThrows<MessagingException> { runBlocking { MailEngine.renameFolder(a, "pw", "Sent", "Old") } }
        assertThrows<MessagingException> { MailEngine.deleteFolder(a, "pw", "INBOX") }
    }

    @Test
    fun `lock hides mail in the locked folder and unlock brings it back`() = runBlocking<Unit> {
        val addr = user("locker"); val a = lab.account(addr)
        lab.deliver("x@lab.example", addr, "private", "1")
        // lock moves the mail into the "Eagle Locked" folder and returns the count moved. unlock
        // takes uids from that folder and needs no source folder name.
        assertEquals(1, MailEngine.lock(a, "pw", listOf(only(a).uid), "INBOX"))
        assertTrue(MailEngine.recent(a, "pw", 10).isEmpty())
        assertEquals(1, MailEngine.unlock(a, "pw", listOf(only(a, "Eagle Locked").uid)))
        assertEquals("private", only(a).subject)
    }

    @Test
    fun `peek raw and report text read a mail without marking it`() = runBlocking<Unit> {
        val from = lab.account(user("writer")); val addr = user("peeker"); val a = lab.account(addr)
        // One text attachment and one PDF are sent, so reportText can be checked to inline the
        // first and return the second separately.
        MailEngine.send(from, "pw", addr, "Survey", "See the files.", attachments = listOf(
            OutgoingAttachment("notes.txt", "text/plain", "hull clean".toByteArray()),
            OutgoingAttachment("cert.pdf", "application/pdf", "%PDF-1.4".toByteArray())))
        lab.deliver("list@news.example", addr, "News", "Weekly news",
            mapOf("List-Unsubscribe" to "<mailto:off@news.example>, <https://news.example/off>", "List-Unsubscribe-Post" to "List-Unsubscribe=One-Click"))
        // Sorting by subject makes the order News, then Survey.
        val (news, survey) = MailEngine.recent(a, "pw", 10).sortedBy { it.subject }
        val p = MailEngine.peek(a, "pw", news.uid)
        assertEquals("Weekly news", p.snippet)
        assertEquals("https://news.example/off" to true, p.unsubscribe to p.oneClick)
        assertTrue(String(MailEngine.raw(a, "pw", survey.uid, "INBOX")).contains("Subject: Survey"))
        val r = MailEngine.reportText(a, "pw", survey.uid, "INBOX")
        // The report text starts with the body, and each text attachment follows under a "[name]"
        // line. PDFs are not inlined and come back in pdfs.
        assertTrue(r.text.startsWith("See the files.") && r.text.contains("[notes.txt]\nhull clean"), r.text)
        assertEquals(listOf("cert.pdf"), r.pdfs.map { it.name })
        // peek, raw and reportText leave every mail unread.
        assertTrue(MailEngine.recent(a, "pw", 10).none { it.seen })
        // With the trailing argument 10, raw throws for this mail instead of returning its bytes.
        assertThrows<MessagingException> { runBlocking { MailEngine.raw(a, "pw", survey.uid, "INBOX", 10) } }
    }

    @Test
    fun `export writes an mbox per folder into the zip`() = runBlocking<Unit> {
        val addr = user("exporter"); val a = lab.account(addr)
        lab.deliver("x@lab.example", addr, "keep me", "1")
        val zip = ByteArrayOutputStream()
        // The progress callback is ignored here, and the call returns 1 for this mailbox with its
        // single mail.
        assertEquals(1, MailEngine.exportAccount(a, "pw", zip) { _, _, _ -> })
        // Reads each entry name until nextEntry returns null.
        val names = ZipInputStream(ByteArrayInputStream(zip.toByteArray())).use { z -> generateSequence { z.nextEntry?.name }.toList() }
        assertEquals("INBOX.mbox", names.first())
        val mbox = ByteArrayOutputStream()
        assertEquals(1, MailEngine.exportFolder(a, "pw", "INBOX", mbox) { _, _ -> })
        // Each mbox entry begins with a "From <sender> " separator line. ISO-8859-1 decodes the
        // bytes one to one.
        assertTrue(mbox.toString(Charsets.ISO_8859_1).startsWith("From x@lab.example "))
    }

    @Test
    fun `follow-ups find mail owed and mail unanswered until a reply comes`() = runBlocking<Unit> {
        val me = lab.account(user("owner")); val them = lab.account(user("agent"))
        // A fixed Message-ID lets the later reply point at this mail through inReplyTo.
        MailEngine.send(me, "pw", them.email, "ETA please", "When do you arrive?", messageId = "<eta-1@lab.example>")
        MailEngine.send(them, "pw", me.email, "Docs", "Need the docs")
        // With quietDays set to 0, mail counts as waiting at once. The sent mail is unanswered,
        // and the received one is owed a reply.
        val before = MailEngine.followUps(me, "pw", quietDays = 0)
        assertEquals(setOf(FollowUp.Kind.NO_ANSWER_YET to "ETA please", FollowUp.Kind.YOU_OWE_REPLY to "Docs"),
            before.map { it.kind to it.summary.subject }.toSet())
        MailEngine.send(them, "pw", me.email, "Re: ETA please", "Tomorrow", inReplyTo = "<eta-1@lab.example>")
        val after = MailEngine.followUps(me, "pw", quietDays = 0)
        // A reply whose In-Reply-To matches the sent Message-ID removes the NO_ANSWER_YET entry.
        assertNull(after.firstOrNull { it.kind == FollowUp.Kind.NO_ANSWER_YET })
    }

    @Test
    fun `snooze moves a mail away and unsnooze brings it back unread`() = runBlocking<Unit> {
        val addr = user("snoozer"); val a = lab.account(addr)
        lab.deliver("x@lab.example", addr, "later", "1")
        // The mail is marked read first, so the final check shows that unsnooze brings it back as
        // unread.
        MailEngine.markAllRead(a, "pw")
        // snooze returns the id that unsnooze takes later. The mail leaves INBOX until then.
        val id = MailEngine.snooze(a, "pw", "INBOX", only(a).uid)
        assertTrue(MailEngine.recent(a, "pw", 10).isEmpty())
        assertTrue(MailEngine.unsnooze(a, "pw", id))
        assertFalse(only(a).seen)
    }

    @Test
    fun `the unified inbox keeps the mail of working accounts and names the failing one`() = runBlocking<Unit> {
        val addr = user("unified"); val a = lab.account(addr)
        lab.deliver("x@lab.example", addr, "hello", "1")
        val bad = lab.account(user("locked-out"))
        // The password lookup is keyed by account id. The second account gets a wrong password,
        // and fetchInbox still returns the first account's mail while listing the failing account
        // in errors instead of throwing.
        val r = MailEngine.fetchInbox(listOf(a, bad), { id -> if (id == a.id) "pw" else "wrong" }, 10)
        assertEquals(listOf("hello"), r.messages.map { it.subject })
        assertEquals(listOf(bad.id), r.errors.map { it.accountId })
    }

    @Test
    fun `unsubscribe mails the list's address, or hands back a page without one-click`() = runBlocking<Unit> {
        val addr = user("subscriber"); val a = lab.account(addr)
        lab.deliver("list@news.example", addr, "By mail", "1", mapOf("List-Unsubscribe" to "<mailto:off@news.example?subject=stop%20please>"))
        lab.deliver("list@shop.example", addr, "By page", "2", mapOf("List-Unsubscribe" to "<https://shop.example/off>"))
        val (mail, page) = MailEngine.recent(a, "pw", 10).sortedBy { it.subject }.map { MailEngine.peek(a, "pw", it.uid) }
        assertEquals(Unsubscribe.Result.Done, Unsubscribe.run(a, "pw", mail))
        assertTrue(lab.sent().any { it.subject == "stop please" && it.allRecipients.single().toString() == "off@news.example" })
        // With only an https link and no List-Unsubscribe-Post header, run sends nothing and
        // returns the page to open.
        assertEquals(Unsubscribe.Result.OpenPage("https://shop.example/off"), Unsubscribe.run(a, "pw", page))
    }

    @Test
    fun `fresh mail threads in the local index and a rule files it`() = runBlocking<Unit> {
        val me = lab.account(user("indexer")); val agent = lab.account(user("portagent"))
        // A null mark only sets a starting point, so the mail sent after it is what the second
        // newMail call returns.
        val (_, mark) = MailEngine.newMail(me, "pw", null)
        MailEngine.send(agent, "pw", me.email, "Berth line-up", "Berth 4", messageId = "<line-up@lab.example>")
        // The reply names the first mail in both In-Reply-To and References, which is how the
        // index links the two.
        MailEngine.send(agent, "pw", me.email, "Re: Berth line-up", "Now berth 5", inReplyTo = "<line-up@lab.example>", references = "<line-up@lab.example>")
        val (fresh, _) = MailEngine.newMail(me, "pw", mark)
        val index = MailIndex().apply { put(fresh) }
        // The thread of the reply holds both mails.
        assertEquals(2, index.thread(fresh.first { it.subject.startsWith("Re:") }).size)

        // The FROM condition value "portagent@" matches the agent's address, and the rule's action
        // is a move to "Agents".
        val rule = Rule("r1", "Agents", conditions = listOf(Condition(Field.FROM, value = "portagent@")), actions = listOf(Action.MoveTo("Agents")))
        // Rules.apply only returns the matching actions. The test carries out each MoveTo itself,
        // and "Agents" is not created beforehand.
        for (m in fresh) for (a in Rules.apply(listOf(rule), m)) {
            if (a is Action.MoveTo) MailEngine.moveToFolder(me, "pw", listOf(m.uid), a.folder, m.folder)
        }
        assertEquals(2, MailEngine.recent(me, "pw", 10, "Agents").size)
    }
}

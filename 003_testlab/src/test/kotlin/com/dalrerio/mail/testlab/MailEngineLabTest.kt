/*
 * These tests run MailEngine's sign-in, sending, reading, moving, search, polling, access limits,
 * session settings and offline errors against MailLab's GreenMail server on loopback. With the
 * PER_CLASS lifecycle, one MailLab is shared by every test and closed once after all of them. Each
 * test registers its own user, whose password is "pw-" followed by the name, and must pass that
 * exact password to the engine.
 */
package com.dalrerio.mail.testlab

import com.dalrerio.mail.core.mail.Access
import com.dalrerio.mail.core.mail.MailEngine
import com.dalrerio.mail.core.mail.MailQuery
import com.dalrerio.mail.core.mail.OutgoingAttachment
import com.dalrerio.mail.core.mail.Provider
import com.dalrerio.mail.core.mail.SignIn
import jakarta.mail.MessagingException
import java.io.ByteArrayOutputStream
import java.nio.file.Files
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.TestInstance
import org.junit.jupiter.api.assertThrows

/** The mail engine as the desktop calls it, against GreenMail on loopback. */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class MailEngineLabTest {
    private val lab = MailLab()

    @AfterAll
    fun stop() = lab.close()

    /**
     * The password is derived from the name, so user("signin") signs in with "pw-signin".
     */
    private fun user(name: String) = "$name@lab.example".also { lab.addUser(it, "pw-$name") }

    @Test
    fun `sign-in accepts the password and explains a wrong one, with app-password advice only for a password account`() = runBlocking<Unit> {
        val a = lab.account(user("signin"))
        MailEngine.test(a, "pw-signin")
        val e = assertThrows<MessagingException> { runBlocking { MailEngine.test(a, "wrong") } }
        // describeFor turns the failure into readable text. For this password account the text
        // ends with Provider.ZOHO.help, and for an OAUTH2 account it stops after the address.
        val said = MailEngine.describeFor(a, e)
        assertTrue(said.startsWith("The server did not accept the password"), said)
        assertTrue(said.endsWith(Provider.ZOHO.help), said)
        assertEquals("The server did not accept the password for ${a.email}.", MailEngine.describeFor(a.copy(signIn = SignIn.OAUTH2), e))
    }

    @Test
    fun `starttls account connects in plain text on the lab's loopback`() = runBlocking<Unit> {
        // The STARTTLS account connects in plain text on loopback, so this only checks that
        // sign-in succeeds.
        MailEngine.test(lab.startTlsAccount(user("starttls")), "pw-starttls")
    }

    @Test
    fun `folders lists the mail folders inbox first`() = runBlocking<Unit> {
        val names = MailEngine.folders(lab.account(user("folders")), "pw-folders")
        assertEquals("INBOX", names.first())
        // The mailbox starts with Sent, Trash, Spam and Drafts, and INBOX is listed first.
        assertTrue(names.containsAll(listOf("Sent", "Trash", "Spam", "Drafts")), names.toString())
    }

    @Test
    fun `send reaches the recipient, keeps a copy in Sent and opens with its attachment`() = runBlocking<Unit> {
        val from = lab.account(user("sender")); val to = lab.account(user("reader"))
        // Large enough to come in several 64 KiB pieces.
        val pdf = "%PDF-1.4 lab".toByteArray() + ByteArray(150_000) { (it % 251).toByte() }
        MailEngine.send(from, "pw-sender", to.email, "Noon report", "Position 12N 45E",
            attachments = listOf(OutgoingAttachment("noon.pdf", "application/pdf", pdf)))
        val inbox = MailEngine.recent(to, "pw-reader", 10)
        assertEquals(listOf("Noon report"), inbox.map { it.subject })
        assertTrue(inbox[0].hasAttachments)
        assertEquals(1, MailEngine.recent(from, "pw-sender", 10, "Sent").size)

        // Unlike peek, open marks the mail read, as the check after it shows.
        val d = MailEngine.open(to, "pw-reader", inbox[0].uid)
        assertEquals("Position 12N 45E", d.text?.trim())
        assertEquals(listOf("noon.pdf"), d.attachments)
        assertTrue(MailEngine.recent(to, "pw-reader", 10)[0].seen)

        val out = ByteArrayOutputStream()
        val spool = Files.createTempDirectory("spool").toFile()
        var pieces = 0
        // The callback counts the pieces. The spool directory must be empty afterwards, so spooled
        // pieces are removed once the attachment is written out.
        MailEngine.saveAttachmentResumable(to, "pw-reader", inbox[0].uid, "INBOX", 0, out, spool) { _, _ -> pieces++ }
        assertTrue(pieces > 2, "$pieces")
        assertTrue(pdf.contentEquals(out.toByteArray()))
        assertTrue(spool.listFiles()!!.isEmpty())
    }

    @Test
    fun `trash archive and move take mail out of the inbox`() = runBlocking<Unit> {
        val addr = user("mover"); val a = lab.account(addr)
        repeat(3) { lab.deliver("x@lab.example", addr, "m$it", "body $it") }
        val uids = MailEngine.recent(a, "pw-mover", 10).associate { it.subject to it.uid }
        // Each call returns the number of mails moved. "Projects" is not created first and still
        // receives the mail.
        assertEquals(1, MailEngine.trash(a, "pw-mover", listOf(uids.getValue("m0")), "INBOX"))
        assertEquals(1, MailEngine.archive(a, "pw-mover", listOf(uids.getValue("m1")), "INBOX"))
        assertEquals(1, MailEngine.moveToFolder(a, "pw-mover", listOf(uids.getValue("m2")), "Projects", "INBOX"))
        assertTrue(MailEngine.recent(a, "pw-mover", 10).isEmpty())
        assertEquals(listOf("m0"), MailEngine.recent(a, "pw-mover", 10, "Trash").map { it.subject })
        assertEquals(listOf("m1"), MailEngine.recent(a, "pw-mover", 10, "Archive").map { it.subject })
        assertEquals(listOf("m2"), MailEngine.recent(a, "pw-mover", 10, "Projects").map { it.subject })
    }

    @Test
    fun `search finds by word across folders but not in trash`() = runBlocking<Unit> {
        val addr = user("searcher"); val a = lab.account(addr)
        lab.deliver("owner@ship.example", addr, "Bunker invoice", "please pay the bunker invoice")
        lab.deliver("crew@ship.example", addr, "Crew list", "attached")
        lab.deliver("old@ship.example", addr, "Old bunker note", "bunker")
        val old = MailEngine.recent(a, "pw-searcher", 10).first { it.subject == "Old bunker note" }
        MailEngine.trash(a, "pw-searcher", listOf(old.uid), "INBOX")
        // Both remaining inbox mails are searched. Only "Bunker invoice" holds the word, and the
        // trashed "Old bunker note" is left out because search skips Trash.
        val hits = MailEngine.search(a, "pw-searcher", MailQuery(listOf("bunker")))
        assertEquals(listOf("Bunker invoice"), hits.map { it.subject })
    }

    @Test
    fun `new mail reports only what came after the mark`() = runBlocking<Unit> {
        val addr = user("poller"); val a = lab.account(addr)
        lab.deliver("x@lab.example", addr, "before", "1")
        // A null mark returns no mails even though "before" is already there, and it gives back a
        // mark holding the UIDVALIDITY and the last uid.
        val (first, mark) = MailEngine.newMail(a, "pw-poller", null)
        assertTrue(first.isEmpty())
        lab.deliver("x@lab.example", addr, "after", "2")
        val (fresh, next) = MailEngine.newMail(a, "pw-poller", mark)
        assertEquals(listOf("after"), fresh.map { it.subject })
        assertTrue(next.lastUid > mark.lastUid)
    }

    @Test
    fun `a mark from an older UIDVALIDITY restarts at the mailbox's newest, so new mail is seen`() = runBlocking<Unit> {
        val addr = user("revalid"); val a = lab.account(addr)
        lab.deliver("x@lab.example", addr, "before", "1")
        val (_, mark) = MailEngine.newMail(a, "pw-revalid", null)
        // The mark's validity is off by one and its last uid is 1000. The engine restarts from the
        // mailbox's newest mail instead of waiting for a uid above 1000, so "after" is still
        // found.
        val (_, reset) = MailEngine.newMail(a, "pw-revalid", MailEngine.Mark(mark.validity + 1, 1_000))
        lab.deliver("x@lab.example", addr, "after", "2")
        assertEquals(listOf("after"), MailEngine.newMail(a, "pw-revalid", reset).first.map { it.subject })
    }

    @Test
    fun `an ended passkey stops the mailbox and one without delete rights can't trash`() = runBlocking<Unit> {
        val addr = user("passkey"); val a = lab.account(addr)
        // An expiresAt of 1 lies in the past, so the access has ended, and the error names "the
        // office" from the Access value.
        val ended = a.copy(access = Access("p1", "Office", "the office", expiresAt = 1L))
        val e = assertThrows<MessagingException> { runBlocking { MailEngine.recent(ended, "pw-passkey", 5) } }
        assertTrue(e.message!!.contains("Ask the office"), e.message)
        // This access never expires. Trashing with it must throw and leave the mail in place,
        // which is checked through the account without an access limit.
        val noDelete = a.copy(access = Access("p2", "Office", "the office", expiresAt = Long.MAX_VALUE))
        lab.deliver("x@lab.example", addr, "keep", "1")
        val uid = MailEngine.recent(noDelete, "pw-passkey", 5)[0].uid
        assertThrows<MessagingException> { runBlocking { MailEngine.trash(noDelete, "pw-passkey", listOf(uid), "INBOX") } }
        assertEquals(1, MailEngine.recent(a, "pw-passkey", 5).size)
    }

    @Test
    fun `lab trust applies to loopback only`() {
        val remote = lab.account("x@lab.example").copy(imapHost = "imap.example.com", smtpHost = "smtp.example.com")
        val p = MailEngine.session(remote).properties
        assertNull(p.getProperty("mail.imaps.ssl.trust"))
        assertEquals("true", p.getProperty("mail.imaps.ssl.checkserveridentity"))
        val local = MailEngine.session(lab.account("x@lab.example")).properties
        assertEquals("127.0.0.1", local.getProperty("mail.imaps.ssl.trust"))
        assertFalse(local.getProperty("mail.smtps.ssl.checkserveridentity").toBoolean())
    }

    @Test
    fun `a sent mail is found in Sent by its id so a retry is not sent twice`() = runBlocking<Unit> {
        val a = lab.account(user("retry"))
        val id = MailEngine.newMessageId(a)
        MailEngine.send(a, "pw-retry", "crew@lab.example", "Crew change", "Tomorrow 0800", messageId = id)
        // alreadySent looks up the Message-ID in Sent. An unused id gives false, and so does a
        // wrong password, without throwing.
        assertTrue(MailEngine.alreadySent(a, "pw-retry", id))
        assertFalse(MailEngine.alreadySent(a, "pw-retry", MailEngine.newMessageId(a)))
        assertFalse(MailEngine.alreadySent(a, "wrong", id))
    }

    @Test
    fun `pages step back from the newest mail`() = runBlocking<Unit> {
        val addr = user("pager"); val a = lab.account(addr)
        (1..5).forEach { lab.deliver("x@lab.example", addr, "m$it", "$it") }
        // The fifth argument skips that many mails back from the newest. Skipping 4 of the 5
        // leaves m1, and skipping 5 leaves nothing.
        assertEquals(listOf("m5", "m4"), MailEngine.recent(a, "pw-pager", 2).map { it.subject })
        assertEquals(listOf("m1"), MailEngine.recent(a, "pw-pager", 2, "INBOX", 4).map { it.subject })
        assertTrue(MailEngine.recent(a, "pw-pager", 2, "INBOX", 5).isEmpty())
    }

    @Test
    fun `a server that can't be reached reads as offline`() = runBlocking<Unit> {
        // Binds a free port on loopback and closes it, so a connection to that port is refused,
        // which isOffline recognises.
        val closed = java.net.ServerSocket(0, 1, java.net.InetAddress.getByName("127.0.0.1")).use { it.localPort }
        val a = lab.account(user("offline")).copy(imapPort = closed)
        val e = assertThrows<MessagingException> { runBlocking { MailEngine.test(a, "pw-offline") } }
        assertTrue(MailEngine.isOffline(e))
        assertEquals("Can't reach the mail server. Check the internet connection.", MailEngine.describeFor(a, e))
    }
}

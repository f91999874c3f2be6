/*
 * Exercises the reader's actions one by one against a MailLab server: work status, archive and
 * delete, saving attachments and raw mail, and forwarding. user.home points at a temp directory
 * that also receives the saved files. Each test takes its own officerN mailbox. The list is read
 * again through inboxFetch after each action, so the assertions check what the server now holds.
 */
package com.dalrerio.mail.desktop

import androidx.compose.runtime.mutableStateOf
import com.dalrerio.mail.core.mail.Account
import com.dalrerio.mail.core.mail.MailEngine
import com.dalrerio.mail.core.mail.OutgoingAttachment
import com.dalrerio.mail.core.mail.WorkStatus
import com.dalrerio.mail.testlab.MailLab
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.Assertions.assertArrayEquals
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.BeforeAll
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.TestInstance
import java.io.File
import java.io.FileOutputStream
import java.nio.file.Files

/** The reader's jobs through the pieces Reader joins, against the lab mail server. */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class ReaderJobsTest {
    private lateinit var lab: MailLab
    private lateinit var home: File
    private var n = 0

    @BeforeAll
    fun start() {
        home = Files.createTempDirectory("eaglemail-reader").toFile()
        System.setProperty("user.home", home.path)
        lab = MailLab()
    }

    @AfterAll
    fun stop() = lab.close()

    private fun mailbox(): Account {
        val address = "officer${++n}@ship.example"
        lab.addUser(address, "pw")
        return lab.account(address).also { Accounts.add(it, "pw") }
    }

    private fun list(a: Account, place: Place = Place.ALL) = runBlocking { inboxFetch(place, listOf(a)) }.rows

    @Test
    fun `the open mail gets its work status, then is archived or deleted`() = runBlocking {
        val a = mailbox()
        lab.deliver("agent@port.example", a.email, "Berth at 0600", "Pilot on board 0530.")
        lab.deliver("agent@port.example", a.email, "Old notice", "Ignore.")
        // The destructuring depends on list order: the later delivery, Old notice, comes first.
        val (notice, berth) = list(a)
        val d = MailEngine.open(a, "pw", berth.uid, berth.folder)
        assertEquals("Pilot on board 0530.", d.text?.trim())
        // No sanctions lists loaded: nothing to show on the card.
        assertTrue(readerHits(berth, d).isEmpty())

        // A fresh fetch shows the status, so it is stored with the server copy.
        readerSetStatus(a, "pw", berth, WorkStatus.WAITING_THEM)
        assertEquals(WorkStatus.WAITING_THEM, list(a).single { it.subject == "Berth at 0600" }.status)
        readerArchive(a, "pw", berth)
        readerDelete(a, "pw", notice)
        // Archive and delete both take mail out of the Place.ALL view and into their own places.
        assertTrue(list(a).isEmpty())
        assertEquals(listOf("Berth at 0600"), list(a, Place.ARCHIVE).map { it.subject })
        assertEquals(listOf("Old notice"), list(a, Place.DELETED).map { it.subject })
    }

    @Test
    fun `attachments save whole, the raw mail saves as eml, and without a password the original is refused`() = runBlocking {
        val a = mailbox()
        // 70,000 bytes cycling through 0 to 250, so any lost or reordered part shows in the
        // byte-for-byte comparison.
        val bytes = ByteArray(70_000) { (it % 251).toByte() }
        MailEngine.send(a, "pw", a.email, "Crew list", "Attached.", attachments = listOf(OutgoingAttachment("crew.bin", "application/octet-stream", bytes)))
        val m = list(a).single()
        assertEquals(listOf("crew.bin"), MailEngine.open(a, "pw", m.uid, m.folder).attachments)

        val out = File(home, "crew.bin")
        // Index 0 is crew.bin, the only attachment. Both save paths must write it byte for byte.
        FileOutputStream(out).use { saveAttachmentResult(a, "pw", m, 0, it) }
        assertArrayEquals(bytes, out.readBytes())
        val all = File(home, "all.bin")
        FileOutputStream(all).use { saveOneAttachment(a, "pw", m, 0, it) }
        assertArrayEquals(bytes, all.readBytes())

        // Forward takes the mail's files along.
        var forwarded: Draft? = null
        ReaderEmitHandler({ forwarded = it }, m, a, mutableStateOf(MailEngine.open(a, "pw", m.uid, m.folder)), mutableStateOf(null),
            mutableStateOf(null), mutableStateOf(null), this, mutableStateOf(false)).emit(Shortcut.FORWARD)
        // Forward prefixes the subject with "Fw: " and carries the attachment's bytes.
        assertEquals("Fw: Crew list", forwarded!!.subject)
        assertArrayEquals(bytes, forwarded!!.files.single { it.name == "crew.bin" }.bytes)

        assertTrue(String(saveEmlRaw(a, "pw", m)).contains("Subject: Crew list"))
        assertTrue(String(fetchRaw(a, m).getOrThrow()).contains("Subject: Crew list"))
        val stranger = lab.account("nobody@ship.example")
        // The stranger account was never added to Accounts, so fetchRaw returns a failure with
        // this message instead of throwing.
        assertEquals("The password is not saved on this PC.", fetchRaw(stranger, m.copy(accountId = stranger.id)).exceptionOrNull()?.message)
    }

    @Test
    fun `a forward whose file can't be fetched names it in the new mail`() = runBlocking {
        val a = mailbox()
        MailEngine.send(a, "pw", a.email, "Stores list", "Attached.", attachments = listOf(OutgoingAttachment("stores.txt", "text/plain", "rice 20 kg".toByteArray())))
        val m = list(a).single()
        val d = MailEngine.open(a, "pw", m.uid, m.folder)
        // Deleted after it was opened, so its file is no longer on the server.
        readerDelete(a, "pw", m)
        var forwarded: Draft? = null
        // The detail was opened before the delete, so the handler still lists stores.txt but
        // cannot fetch it, and the draft's note names the file.
        ReaderEmitHandler({ forwarded = it }, m, a, mutableStateOf(d), mutableStateOf(null),
            mutableStateOf(null), mutableStateOf(null), this, mutableStateOf(false)).emit(Shortcut.FORWARD)
        assertEquals("Not attached, could not be fetched: stores.txt", forwarded!!.note)
    }
}

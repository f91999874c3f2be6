/*
 * Tests the inbox jobs against a MailLab server. Each test makes its own mailbox with fresh mail,
 * lists it through inboxFetch for a Place, and narrows it with inboxRows. Screen holds the states
 * InboxScreen hands to actOn and gone. Those actions run in the test's coroutine scope and, on
 * finishing, bump the refresh counter, which settled polls. The undo wait is cut to one second so
 * that delete and undo can be tested in real time.
 */
package com.dalrerio.mail.desktop

import androidx.compose.runtime.mutableStateOf
import com.dalrerio.mail.core.mail.Account
import com.dalrerio.mail.core.mail.FolderInfo
import com.dalrerio.mail.core.mail.MailEngine
import com.dalrerio.mail.core.mail.MessageSummary
import com.dalrerio.mail.testlab.MailLab
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.BeforeAll
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.TestInstance
import java.nio.file.Files

/** The inbox jobs through the pieces InboxScreen joins, against the lab mail server. */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class InboxJobsTest {
    private lateinit var lab: MailLab
    /**
     * Counts the mailboxes made so far, so each test gets its own address and no test sees
     * another's mail.
     */
    private var n = 0

    @BeforeAll
    fun start() {
        // AppData keeps its files under the home folder; a fresh one per run.
        System.setProperty("user.home", Files.createTempDirectory("eaglemail-inbox").toString())
        lab = MailLab()
        // One second, so that the 1500 ms wait in the delete test is longer than the undo time.
        MailPrefs.update { it.copy(undoSeconds = 1) }
    }

    @AfterAll
    fun stop() = lab.close()

    /** A fresh mailbox with [subjects] delivered to its INBOX, oldest first. */
    private fun mailbox(vararg subjects: String): Account {
        val address = "crew${++n}@ship.example"
        lab.addUser(address, "pw")
        val a = lab.account(address)
        Accounts.add(a, "pw")
        // Delivered in the order given. The list shows newest first, so "Laycan", "Cargo plan"
        // comes back as "Cargo plan", "Laycan".
        subjects.forEach { lab.deliver("agent@port.example", address, it, "Body of $it") }
        return a
    }

    /**
     * Keeps only the rows and drops any problems the fetch reports.
     */
    private fun list(a: Account, place: Place = Place.ALL) = runBlocking { inboxFetch(place, listOf(a)) }.rows

    /** The screen's state, as InboxScreen holds it. */
    private class Screen(rows: List<MessageSummary>) {
        val mail = mutableStateOf(rows)
        val open = mutableStateOf<MessageSummary?>(null)
        val selected = mutableStateOf<Set<String>>(emptySet())
        val note = mutableStateOf("")
        val refresh = mutableStateOf(0)
        /**
         * A pending delete: the rows taken off the list, the label shown, and the job that waits
         * out the undo time.
         */
        val pending = mutableStateOf<Triple<List<MessageSummary>, String, Job>?>(null)
        val leaving = mutableStateOf<Set<String>>(emptySet())
        val netHidden = mutableStateOf<Set<String>>(emptySet())

        fun act(scope: CoroutineScope, accounts: List<Account>, targets: List<MessageSummary>, label: String,
                work: suspend (Account, String, List<MessageSummary>) -> Unit) =
            actOn(scope, netHidden, accounts, note, selected, refresh, targets, label, { it }, work)

        /** Waits until the action launched by [act] or [gone] has reported. */
        suspend fun settled(before: Int = 0) = withTimeout(20_000) { while (refresh.value == before) delay(20) }
    }

    @Test
    fun `the list shows each folder of the place, newest first, and the quick filters narrow it`() {
        val a = mailbox("Laycan", "Cargo plan")
        val rows = list(a)
        assertEquals(listOf("Cargo plan", "Laycan"), rows.map { it.subject })
        assertTrue(list(a, Place.SENT).isEmpty())
        // Snoozed mail stays in the inbox; the Snoozed place reads it there.
        assertEquals(rows.map { it.subject }, list(a, Place.SNOOZED).map { it.subject })
        assertEquals(rows.map { it.subject }, list(a, Place(a.id, "INBOX")).map { it.subject })

        // One row is marked seen. Quick.UNREAD then drops it, and under Quick.ALL putting its key
        // in the hidden set drops it too.
        val seen = rows.first().copy(seen = true)
        val both = listOf(seen, rows.last())
        assertEquals(listOf("Laycan"), inboxRows(both, Place.ALL, Quick.UNREAD, listOf(a), emptySet()).map { it.subject })
        assertEquals(listOf("Laycan"), inboxRows(both, Place.ALL, Quick.ALL, listOf(a), setOf(keyOf(seen))).map { it.subject })
        // Mail for another of the ship's addresses is not "to me".
        val tome = rows.last().copy(recipients = listOf(a.email))
        val other = rows.first().copy(recipients = listOf("master@ship.example"))
        // TO_ME keeps only rows whose recipients include the account's own address.
        assertEquals(listOf(tome), inboxRows(listOf(other, tome), Place.ALL, Quick.TO_ME, listOf(a), emptySet()))
    }

    @Test
    fun `delete waits for the undo time, undo brings the rows back, and without it they go to Trash`() = runBlocking {
        val a = mailbox("Keep me", "Old offer")
        val s = Screen(list(a))
        val doomed = s.mail.value.filter { it.subject == "Old offer" }
        s.open.value = doomed.single()

        // The row leaves the list at once and the next row opens in its place, while the server
        // delete waits in pending for the undo time.
        gone(this, s.note, s.pending, s.leaving, s.mail.value, s.open, s.mail, s.netHidden, listOf(a), s.selected, s.refresh,
            doomed, "Deleted", work = ::bulkDeleteByFolder)
        assertEquals(listOf("Keep me"), s.mail.value.map { it.subject })
        // The next row opens in place of the deleted one.
        assertEquals("Keep me", s.open.value?.subject)
        // undoGone cancels the waiting job and puts the rows back. Waiting past the undo time then
        // shows both mails still on the server.
        undoGone(s.pending, s.leaving, s.mail, s.netHidden)
        assertNull(s.pending.value)
        assertEquals(setOf("Keep me", "Old offer"), s.mail.value.map { it.subject }.toSet())
        delay(1500)
        assertEquals(2, list(a).size)

        gone(this, s.note, s.pending, s.leaving, s.mail.value, s.open, s.mail, s.netHidden, listOf(a), s.selected, s.refresh,
            doomed, "Deleted", work = ::bulkDeleteByFolder)
        // Without an undo, the job runs after the wait. The mail leaves the inbox and is listed
        // under Place.DELETED.
        s.settled()
        assertEquals("Deleted", s.note.value)
        assertNull(s.pending.value)
        assertTrue(s.leaving.value.isEmpty())
        assertEquals(listOf("Keep me"), list(a).map { it.subject })
        assertEquals(listOf("Old offer"), list(a, Place.DELETED).map { it.subject })
    }

    @Test
    fun `move puts the mail in the chosen folder`() = runBlocking {
        val a = mailbox("Survey report")
        MailEngine.createFolder(a, "pw", "Surveys", null)
        // Loaded again so that the new folder is in the cache before it is looked up by its last
        // name part.
        FolderCache.load(a)
        val target = FolderCache.folders[a.id]!!.single { FolderCache.nameOf(it.name) == "Surveys" }
        moveMessage(a, "pw", list(a).single(), target)
        assertTrue(list(a).isEmpty())
        assertEquals(listOf("Survey report"), list(a, Place(a.id, target.name)).map { it.subject })
    }

    @Test
    fun `a quick step from the row menu reads and archives, or flags for the manager`() = runBlocking {
        val a = mailbox("Invoice 12", "Crew list")
        val s = Screen(list(a))
        // false sorts before true, so "Invoice 12" (whose key is false) comes first and "Crew
        // list" second.
        val (invoice, crew) = s.mail.value.sortedBy { it.subject != "Invoice 12" }
        val steps = com.dalrerio.mail.core.organise.QuickStep.DEFAULTS
        s.act(this, listOf(a), listOf(invoice), "Done") { ac, pw, l -> runQuickStep(steps.first { it.id == "done" }, ac, pw, l) }
        s.settled()
        s.act(this, listOf(a), listOf(crew), "File") { ac, pw, l -> runQuickStep(steps.first { it.id == "to-manager" }, ac, pw, l) }
        s.settled(1)
        // The "to-manager" step left Crew list in the inbox, flagged, and the "done" step moved
        // Invoice 12 to Archive, marked read.
        assertEquals(listOf("Crew list" to true), list(a).map { it.subject to it.flagged })
        val archived = MailEngine.recent(a, "pw", 10, "Archive").single()
        assertEquals("Invoice 12" to true, archived.subject to archived.seen)
    }

    @Test
    fun `mark read and flag change the mail on the server`() = runBlocking {
        val a = mailbox("Noon report", "ETA update")
        val s = Screen(list(a))
        s.act(this, listOf(a), s.mail.value, "Marked as read", ::setSeenByFolder)
        s.settled()
        s.act(this, listOf(a), s.mail.value.take(1), "Flagged") { ac, pw, l -> markFlaggedGroups(ac, pw, l, true) }
        s.settled(1)
        val rows = list(a)
        assertTrue(rows.all { it.seen })
        // take(1) is the newest row, "ETA update", so only it is flagged and the flags read true,
        // false.
        assertEquals(listOf(true, false), rows.map { it.flagged })
        assertEquals("Flagged", s.note.value)
        assertEquals(listOf("ETA update"), inboxRows(rows, Place.FLAGGED, Quick.ALL, listOf(a), emptySet()).map { it.subject })

        s.act(this, listOf(a), rows.take(1), "Marked as unread", ::markUnreadGroups)
        s.settled(2)
        // Marking ETA update unread turns the seen values into false, true.
        assertEquals(listOf(false, true), list(a).map { it.seen })
    }

    @Test
    fun `folders are made, renamed and deleted, and the folder list follows`() = runBlocking {
        val a = mailbox("Crew list")
        val made = MailEngine.createFolder(a, "pw", "Crewing", null)
        FolderCache.load(a)
        assertTrue(FolderCache.folders[a.id]!!.any { it.name == made })
        assertTrue(FolderManage.isOwn(made))

        val renamed = MailEngine.renameFolder(a, "pw", made, "Crew changes")
        // The FolderInfo is built by hand from the renamed name, without reloading the cache
        // first.
        moveMessage(a, "pw", list(a).single(), FolderInfo(renamed, 0))
        FolderCache.load(a)
        assertEquals(listOf("Crew changes"), FolderCache.folders[a.id]!!.map { FolderCache.nameOf(it.name) }.filter { it.startsWith("Crew") })

        // Its mail goes to Deleted before the folder goes.
        assertEquals(1, MailEngine.deleteFolder(a, "pw", renamed))
        FolderCache.load(a)
        assertFalse(FolderCache.folders[a.id]!!.any { it.name == renamed })
        assertEquals(listOf("Crew list"), list(a, Place.DELETED).map { it.subject })
    }

    @Test
    fun `an account without its password is reported and the others still run`() = runBlocking {
        val a = mailbox("First")
        val stranger = lab.account("nobody@ship.example")
        val s = Screen(list(a))
        // A copy of the real row moved to an account that was never stored with a password, so the
        // action fails for that account only.
        val ghost = s.mail.value.single().copy(accountId = stranger.id, uid = 99)
        s.act(this, listOf(a, stranger), s.mail.value + ghost, "Marked as read", ::setSeenByFolder)
        s.settled()
        assertTrue(s.note.value.startsWith("Could not finish (Marked as read): "), s.note.value)
        // The real account's row is still marked read despite the other account failing.
        assertTrue(list(a).single().seen)

        // Nothing is cached for an account whose folders can't be read.
        FolderCache.load(stranger)
        assertNull(FolderCache.folders[stranger.id])
        // The fetch reports the failure as a problem that starts with the account's address,
        // instead of throwing.
        assertTrue(runBlocking { inboxFetch(Place.ALL, listOf(stranger)) }.problems.single().startsWith(stranger.email))
    }

    @Test
    fun `folder names, protected folders and sender names`() {
        assertEquals("INBOX", FolderCache.nameOf("INBOX"))
        // Only the part after the slash is kept, so "Projects/2024" gives "2024".
        assertEquals("2024", FolderCache.nameOf("Projects/2024"))
        assertFalse(FolderManage.isOwn("[Gmail]/Sent Mail"))
        assertTrue(FolderManage.isDeleted("Deleted Items"))
        assertFalse(FolderManage.isDeleted("Old Trash"))
        // The display name is returned without its quotes, and a bare address is returned as it
        // is.
        assertEquals("Port Agent", senderName("\"Port Agent\" <agent@port.example>"))
        assertEquals("agent@port.example", senderName("agent@port.example"))
    }
}

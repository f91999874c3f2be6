/*
 * Checks ClientFiles as the Files screen uses it. Entries are saved first, then pages sorts a list
 * of mail into each entry, giving a reason for each mail and a list of mail awaiting a reply.
 * store builds a new store whose load and save go through the bytes field, so a second call reads
 * back what the first one saved. The ours and conversation lambdas tell pages which mail is
 * outgoing and which thread each mail belongs to.
 */
package com.dalrerio.mail.desktop

import com.dalrerio.mail.core.mail.MessageSummary
import com.dalrerio.mail.core.organise.ClientFiles
import com.dalrerio.mail.core.organise.FileEntry
import com.dalrerio.mail.core.organise.MailIndex
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows

/** The client-files store as the Files screen joins it: sealed bytes in, pages out. */
class ClientFilesRoutingTest {
    /**
     * JUnit's default lifecycle makes a fresh instance for each test, so every test starts with no
     * stored bytes.
     */
    private var bytes: ByteArray? = null
    private fun store() = ClientFiles(load = { bytes }, save = { bytes = it }).apply { own = setOf("ourline.com") }

    /**
     * Each mail defaults to its own thread "t<uid>" and to being addressed to ops. Passing thread
     * joins it to another mail's conversation.
     */
    private fun mail(uid: Long, from: String, subject: String, date: Long, to: List<String> = listOf("ops@ourline.com"), thread: String = "t$uid") =
        MessageSummary("acc", "ops@ourline.com", uid, from, subject, date, seen = false,
            fromAddress = from, recipients = to, threadIds = listOf(thread))

    private val ours = { m: MessageSummary -> m.fromAddress.endsWith("@ourline.com") }
    private val conversation = { m: MessageSummary -> m.threadIds.first() }

    @Test
    fun `mail is routed to files by IMO, name, call sign, key and domain, and a reply rides its conversation`() {
        val s = store()
        val ship = s.save(FileEntry(name = "BERYL STAR", kind = FileEntry.Kind.VESSEL, imo = "9074729", callSign = "V7AB2"))
        val coral = s.save(FileEntry(name = "MV Coral Bay", kind = FileEntry.Kind.VESSEL))
        val client = s.save(FileEntry(name = "Blue Sea", domains = listOf("bluesea.com"), keys = listOf("PO-4471")))
        val all = listOf(
            mail(1, "agent@port.net", "Arrival IMO 9074729", 1_000),
            mail(2, "agent@port.net", "Bunkers for MV Beryl Star", 2_000),
            mail(3, "agent@port.net", "Call sign V7AB2 berthing", 3_000),
            mail(4, "buyer@other.org", "Order PO-4471 confirmed", 4_000),
            mail(5, "anna@bluesea.com", "Hello", 5_000),
            mail(6, "ops@ourline.com", "Re: Arrival", 6_000, listOf("agent@port.net"), thread = "t1"),
            mail(7, "agent@port.net", "Re: Arrival", 7_000, thread = "t1"),
            mail(8, "master@coral.example", "Noon report MV Coral Bay", 8_000),
        ).map { it to "" }
        val pages = s.pages(all, MailIndex::keyOf, conversation, ours)

        val shipWhy = pages.getValue(ship.id).mail.associate { it.first.uid to it.second.why }
        assertEquals("IMO 9074729", shipWhy[1])
        // The subject names the ship in a different letter case from the entry, and it still
        // matches.
        assertEquals("names BERYL STAR", shipWhy[2])
        assertEquals("call sign V7AB2", shipWhy[3])
        // Mail 7 names no ship. It reaches the ship's page only by sharing thread t1 with mail 1.
        assertEquals("same conversation", shipWhy[7])
        // Coral Bay has no IMO or call sign, so only mail 8, which names it, is filed there.
        assertEquals(listOf(8L), pages.getValue(coral.id).mail.map { it.first.uid })
        val clientWhy = pages.getValue(client.id).mail.associate { it.first.uid to it.second.why }
        assertEquals("mentions PO-4471", clientWhy[4])
        assertEquals("from Blue Sea", clientWhy[5])
        // The agent wrote last in the arrival thread, so a reply is owed there.
        assertEquals(listOf(7L), pages.getValue(ship.id).waiting.filter { it.threadIds == listOf("t1") }.map { it.uid })
    }

    @Test
    fun `a mail taken out of a file stays out after the store is read back`() {
        val s = store()
        val e = s.save(FileEntry(name = "Blue Sea", domains = listOf("bluesea.com")))
        val m = mail(1, "anna@bluesea.com", "Hello", 1_000)
        // After the link is removed and the store is read back from the same bytes, the entry must
        // remain and the link must stay gone.
        s.removeFrom(MailIndex.keyOf(m), e.id)
        val again = store()
        assertEquals(listOf("Blue Sea"), again.all().map { it.name })
        assertTrue(again.linksOf(m, MailIndex.keyOf(m), "").isEmpty())
    }

    @Test
    fun `the editor's save is refused for a bad check digit or an IMO already on file`() {
        val s = store()
        s.save(FileEntry(name = "BERYL STAR", kind = FileEntry.Kind.VESSEL, imo = "9074729"))
        // This IMO differs from the saved one only in its last digit, which fails the check digit.
        assertThrows<IllegalArgumentException> { s.save(FileEntry(name = "X", kind = FileEntry.Kind.VESSEL, imo = "9074728")) }
        // The duplicate's error message must name the entry that already holds that IMO.
        val dup = assertThrows<IllegalArgumentException> { s.save(FileEntry(name = "OTHER", kind = FileEntry.Kind.VESSEL, imo = "9074729")) }
        assertTrue(dup.message!!.contains("BERYL STAR"))
    }

    @Test
    fun `suggestions offer a domain we wrote to three times and skip our own`() {
        val s = store()
        // Three sent mails, each addressed to one outside address and one of our own.
        val sent = (1..3).map { mail(it.toLong(), "ops@ourline.com", "Quote $it", it * 1_000L, listOf("buy@acme-trading.com", "me@ourline.com")) to "" }
        assertEquals(listOf("Acme Trading" to listOf("acme-trading.com")),
            s.suggest(sent, ours).map { it.name to it.domains })
    }

    @Test
    fun `a ship suggested from the mail is named without the IMO that follows her name`() {
        // { false } treats no mail as ours.
        val got = store().suggest(listOf(mail(1, "agent@port.example", "MV OCEAN PEARL IMO 9074729 arrival", 1_000L) to ""), { false })
        // The name stops before "IMO" and the leading "MV" is dropped, while the number is kept
        // separately as the imo.
        assertEquals(listOf("OCEAN PEARL" to "9074729"), got.map { it.name to it.imo })
    }
}

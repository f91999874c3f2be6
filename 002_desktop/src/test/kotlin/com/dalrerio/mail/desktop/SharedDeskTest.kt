/*
 * Feeds SharedDesk.open and NetDesk.open fixed times counted in hours before a fixed now, so each
 * mail's age alone decides its SLA light and label. Mails, claims and role addresses are built by
 * hand; the sort order, lights, labels and visible claims are then checked. Mails answered within
 * their thread, and mails not sent to a role, must drop out. A second set of cases covers the
 * claim keyword round trip and the network desk built from group mail.
 */
package com.dalrerio.mail.desktop

import com.dalrerio.mail.core.mail.MessageSummary
import com.dalrerio.mail.core.mail.SharedDesk
import com.dalrerio.mail.core.net.GroupInfo
import com.dalrerio.mail.core.net.NetDesk
import com.dalrerio.mail.core.net.NetMail
import com.dalrerio.mail.core.organise.MailIndex
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Test

/** The shared desk as DeskScreen lists it: role mail not yet answered, with its SLA light and live claim. */
class SharedDeskTest {
    /**
     * One hour in milliseconds; now is 100 hours, so every offset used below stays positive.
     */
    private val hour = 3_600_000L
    private val now = 100 * hour

    /**
     * Each mail goes by default to the role address in its own thread t<uid>, so two mails share a
     * thread only when the thread is passed in.
     */
    private fun mail(uid: Long, from: String, at: Long, to: String = "chartering@ourline.com", thread: String = "t$uid") =
        MessageSummary("acc", "ops", uid, from, "Cargo $thread", at, seen = false,
            fromAddress = from, recipients = listOf(to), threadIds = listOf(thread))

    @Test
    fun `open desk mail carries its light and claim, answered and non-desk mail drop out`() {
        val fresh = mail(1, "a@client.com", now - 2 * hour)
        val half = mail(2, "b@client.com", now - 12 * hour)
        val late = mail(3, "c@client.com", now - 30 * hour)
        // answered and reply share thread t4, and reply comes from our own domain, so answered
        // counts as replied to.
        val answered = mail(4, "d@client.com", now - 5 * hour, thread = "t4")
        val reply = mail(5, "me@ourline.com", now - 4 * hour, to = "d@client.com", thread = "t4")
        // direct goes to a personal address outside the role set, so it is not desk mail.
        val direct = mail(6, "e@client.com", now - 1 * hour, to = "me@ourline.com")
        // The claims are 10 and 31 minutes old, on either side of the half-hour limit.
        val claims = mapOf(
            MailIndex.keyOf(half) to SharedDesk.Claim("Ann Lee", now - 10 * 60_000),
            MailIndex.keyOf(late) to SharedDesk.Claim("Bob", now - 31 * 60_000),
        )
        // The role set is given as "Chartering@..." yet matches the lower-case recipient, so the
        // address match ignores case. The 24 is the reply target in hours.
        val items = SharedDesk.open(listOf(fresh, half, late, answered, reply, direct), setOf("Chartering@ourline.com"),
            now, 24, { it.fromAddress.endsWith("@ourline.com") }, { it.threadIds.first() }, claims, MailIndex::keyOf)

        // Oldest first: late is 30 h old, half 12 h and fresh 2 h.
        assertEquals(listOf(3L, 2L, 1L), items.map { it.m.uid })
        // Against the 24 h target, the 30 h mail is red, the 12 h mail amber and the 2 h mail
        // green.
        assertEquals(listOf(SharedDesk.Light.RED, SharedDesk.Light.AMBER, SharedDesk.Light.GREEN), items.map { it.clock?.light })
        // 30 h against a 24 h target gives 6 h overdue.
        assertEquals("6 h overdue", items[0].clock?.label)
        // A claim older than half an hour is no longer shown.
        assertNull(items[0].claim)
        assertEquals("Ann Lee", items[1].claim?.who)
    }

    @Test
    fun `no reply target means no light`() {
        // A reply target of 0 hours gives null.
        assertNull(SharedDesk.clock(now - hour, now, 0))
        // The claim keyword a reply writes reads back as the same person.
        val k = SharedDesk.keyword("Ann O'Lee", now)
        // The apostrophe in the name comes back as a space, and claimOf skips other keywords such
        // as $Junk.
        assertEquals("Ann O Lee", SharedDesk.claimOf(listOf("\$Junk", k))?.who)
    }

    @Test
    fun `the network desk lists group mail until a member or the group answers it`() {
        // ops is a role group with a 24 h target; crew is not a role, so its mail never reaches
        // the desk.
        val ops = GroupInfo("ops", "Operations", listOf("ann", "bob"), role = true, replyHours = 24)
        val quiet = GroupInfo("crew", "Crew", listOf("ann"), role = false)
        val asked = NetMail("1", "capt", "ops", "Bunkers", "?", now - 30 * hour)
        val answered = NetMail("2", "capt", "ops", "Stores", "?", now - 5 * hour)
        val reply = NetMail("3", "bob", "capt", "Re: Stores", "ok", now - 4 * hour)
        val notRole = NetMail("4", "capt", "crew", "Party", "?", now - 1 * hour)
        // Each mail is paired with a Boolean; reply alone is paired with false. The desk is built
        // for ann.
        val open = NetDesk.open(listOf(asked to true, answered to true, reply to false, notRole to true), listOf(ops, quiet), "ann", now)
        // Only asked is left: answered was replied to by bob, a member of ops, and notRole was
        // sent to a group that is not a role.
        assertEquals(listOf("1"), open.map { it.mail.id })
        // 30 h against the group's 24 h target gives 6 h overdue.
        assertEquals("6 h overdue", open.single().label)
        // Someone outside the group sees no desk at all.
        assertEquals(emptyList<NetDesk.Open>(), NetDesk.open(listOf(asked to true), listOf(ops), "zed", now))
    }
}

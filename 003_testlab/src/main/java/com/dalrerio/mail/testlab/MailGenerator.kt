/*
 * Builds a reproducible, seeded set of synthetic mailbox messages spread evenly over a past time
 * window, pairing each message summary with a short text snippet. generate is the entry point: on
 * each loop pass it rolls a random bucket and either appends a whole correspondence thread or a
 * single list, notification, promotional or suspicious message. Single messages are built by one,
 * threads by thread. Both draw from the same Random and advance the shared uid and msgNo counters,
 * so uids and message ids are unique and rise in the order messages are made. The result is then
 * sorted by date.
 */
package com.dalrerio.mail.testlab

import com.dalrerio.mail.core.mail.MessageSummary
import kotlin.random.Random

/**
 * Generates a realistic mailbox: shipping/agency correspondence threads,
 * newsletters and list mails, machine notifications,
 * promotional spam, and the occasional suspicious phishing attempt.
 */
class MailGenerator(
    seed: Int = 7,
    val me: String = "ops@meridian-demo.example.com",
    val accountId: String = "acc-ops",
) {
    /**
     * Every random choice goes through this one generator, so the same seed and the same now
     * always give the same mailbox.
     */
    private val rnd = Random(seed)

    /**
     * The snippet is two phrases picked at random, with "Thanks, noted. " in front for replies
     * sent from me.
     */
    data class Mail(val summary: MessageSummary, val snippet: String)

    /**
     * The counter is raised before it is used, so the first uid handed out is 1001.
     */
    private var uid = 1000L
    private var msgNo = 0

    /**
     * Each pool holds display name and address pairs. people feeds only threads, while lists,
     * machines, spam and phish each feed exactly one branch of generate.
     */
    private val people = listOf(
        "Port Agency Singapore" to "ops@port-agency.example.net",
        "Charterers (Oceanic)" to "fixtures@oceanic-charter.example.com",
        "MSS Technical" to "tech@meridian-demo.example.com",
        "Class Surveyor" to "surveys@classsoc.example.org",
        "Bunker Supplier" to "sales@bunkerco.example.com",
        "Agent Rotterdam" to "rotterdam@agents.example.nl",
        "Crewing Dept" to "crewing@meridian-demo.example.com",
        "P&I Club" to "claims@pandi.example.org",
        "Master MV Demo Star" to "master@mv-demostar.example.com",
        "DPA" to "dpa@meridian-demo.example.com",
        "Chandler Mumbai" to "supply@chandler-mumbai.example.in",
        "Flag State" to "registry@flag.example.gov",
    )
    private val lists = listOf(
        "Lloyd's List Daily" to "news@lloydslist-news.example.com",
        "IMO Circulars" to "circulars@imo-news.example.org",
        "Weather Routing" to "noreply@weatherrouting.example.com",
        "Port Notices" to "noreply@portnotices.example.com",
    )
    private val machines = listOf(
        "Server Alerts" to "alerts@meridian-demo.example.com",
        "Backup Robot" to "no-reply@backup.example.com",
        "Zoho Mail" to "notifications@zoho.example.com",
    )
    private val spam = listOf(
        "Prize Desk" to "win@lottery-promo.example.biz",
        "Crypto Gains" to "info@fast-crypto.example.xyz",
        "Pharma Deals" to "sales@cheapmeds.example.ru",
    )
    private val phish = listOf(
        "Meridian IT Support" to "it-support@meridian-dem0.example.com",
        "DHL Express" to "noreply@dhl-tracking.example.cn",
        "Zoho Security" to "security@zoho-verify.example.top",
    )

    /**
     * Each subject has one %s, which is always filled with a port name from ports.
     */
    private val subjects = listOf(
        "NOR tendered at %s", "Bunker nomination %s", "Port call %s: pre-arrival documents",
        "Crew change %s", "Survey appointment %s", "Fixture recap %s",
        "Invoice %s for agency fees", "Weather routing advice %s", "Spare parts order %s",
        "Charterer's instructions %s", "Laytime statement %s", "Safety circular %s",
        "Garbage record %s", "Ballast water report %s", "Monthly report %s",
    )
    private val phrases = listOf(
        "Please find attached the documents for the above.",
        "Kindly confirm receipt and revert at your earliest.",
        "We refer to our telcon this morning.",
        "The vessel is expected to berth at 0600 LT.",
        "Please advise the ETA and draft on arrival.",
        "Owners' approval is awaited.",
        "Please treat as urgent.",
        "The surveyor will attend on board tomorrow.",
        "Quantity as per BDN is 480 MT.",
        "Thank you for your cooperation.",
    )
    private val ports = listOf(
        "Singapore", "Rotterdam", "Mumbai", "Fujairah",
        "Santos", "Houston", "Yokohama", "Durban",
    )

    private fun nextMsgId(): String { msgNo++; return "<m$msgNo@lab.example>" }

    fun generate(count: Int, days: Int = 730, now: Long = System.currentTimeMillis()): List<Mail> {
        val out = ArrayList<Mail>(count)
        // The Long literal turns the product into a Long, so 730 days gives 63,072,000,000 ms
        // without Int overflow.
        val start = now - days * 86_400_000L
        val span = now - start
        while (out.size < count) {
            // Each message gets an evenly spaced slot plus up to an hour of jitter. With
            // count=100, the 50th message lands at start + span/2 plus 0–1 h.
            val at = start + (span * out.size / count) + rnd.nextLong(0, 3_600_000)
            // The bucket is chosen once per pass, not once per message: 0–19 is a thread, 20–64 a
            // list mail, 65–84 a notification, 85–94 promotional and 95–99 suspicious.
            val roll = rnd.nextInt(100)
            when {
                // A thread has 2–8 messages but is capped at the number still needed. With 3 left
                // and a roll of 6, it gets 3.
                roll < 20 -> out.addAll(thread(at, minOf(count - out.size, 2 + rnd.nextInt(7))))
                roll < 65 -> out += one(
                    at, lists.random(rnd),
                    String.format(subjects.random(rnd), ports.random(rnd)),
                    listId = true, bulk = true,
                )
                roll < 85 -> out += one(
                    at, machines.random(rnd),
                    "Nightly job finished $msgNo",
                    bulk = true, auto = true,
                )
                roll < 95 -> out += one(
                    at, spam.random(rnd),
                    "You have won $${rnd.nextInt(1000, 99999)}!!!",
                    bulk = false, files = false, folder = "INBOX",
                )
                else -> out += one(
                    at, phish.random(rnd),
                    "URGENT: verify your account within 24 hours",
                    bulk = false, files = true,
                )
            }
        }
        // Thread replies move forward in time past later slots, so the list is sorted by date to
        // get chronological order.
        return out.take(count).sortedBy { it.summary.date }
    }

    private fun one(
        ts: Long, from: Pair<String, String>, subject: String,
        bulk: Boolean, listId: Boolean = false, auto: Boolean = false,
        files: Boolean = false, folder: String = "INBOX",
    ): Mail {
        val (name, addr) = from
        uid++
        return Mail(
            MessageSummary(
                accountId, "Ops", uid,
                "$name <$addr>", subject, ts,
                rnd.nextInt(10) < 7, folder, rnd.nextInt(40) == 0,
                addr, listOf(me),
                messageId = nextMsgId(),
                size = 2_000 + rnd.nextInt(60_000),
                hasAttachments = files || rnd.nextInt(5) == 0,
                bulk = bulk,
            ),
            snippet = phrases.random(rnd) + " " + phrases.random(rnd),
        )
    }

    private fun thread(ts: Long, length: Int): List<Mail> {
        val (name, addr) = people.random(rnd)
        // The reference number is drawn from 1–3999 and zero-padded to six digits, so 42 becomes
        // 000042. Replies reuse the whole base subject after "Re: ".
        val base = String.format(subjects.random(rnd), ports.random(rnd)) +
            String.format(" [MDS/OPS/26/%06d]", rnd.nextInt(1, 4000))
        // mids is still empty while the opener is built, so the opener's threadIds falls back to
        // its own id.
        val mids = mutableListOf<String>()
        val out = mutableListOf<Mail>()
        var t = ts
        repeat(length) { i ->
            val mine = i % 2 == 1
            val id = nextMsgId()
            // Only the opening message can carry attachments, with a one-in-three chance.
            val files = i == 0 && rnd.nextInt(3) == 0
            uid++
            out += Mail(
                MessageSummary(
                    accountId, "Ops", uid,
                    if (mine) "Me <$me>" else "$name <$addr>",
                    if (i == 0) base else "Re: $base",
                    t, mine || rnd.nextInt(10) < 6,
                    if (mine) "Sent" else "INBOX",
                    !mine && rnd.nextInt(25) == 0,
                    if (mine) me else addr,
                    listOf(if (mine) addr else me),
                    messageId = id,
                    size = 3_000 + rnd.nextInt(30_000),
                    hasAttachments = files,
                    threadIds = listOf(mids.firstOrNull() ?: id),
                    bulk = false,
                ),
                snippet = (if (mine) "Thanks, noted. " else "") + phrases.random(rnd) + " " + phrases.random(rnd),
            )
            // The id is appended only after the message is built, so the first mail's own id
            // names the thread of every later one.
            mids += id
            // Each next message comes 1 to 30 whole hours after the previous one.
            t += 3_600_000L * (1 + rnd.nextInt(30))
        }
        return out
    }
}

package com.dalrerio.mail.core.mail

/**
 * The shared-desk rules. A "desk" is a shared address; mail sent to it stays
 * open until one of our own messages in the same conversation is newer than it.
 *
 * Pure functions over local state: claims are read from claim keywords, the
 * SLA clock from the received date, ownership from "a sent message newer than
 * this one".
 */
object SharedDesk {

    /* A claim older than this is no longer treated as live. */
    const val STALE_MINUTES = 30L

    private const val PREFIX = "Eagle_Rp_"

    /** The claim keyword: the sanitized name (at most 30 characters, "someone"
    when nothing is left) followed by the claim time in whole minutes. */
    fun keyword(who: String, at: Long): String {
        // Any run of other characters becomes one underscore, so "Ann O'Lee" is stored as
        // "Ann_O_Lee" and reads back as "Ann O Lee".
        val name = who.trim().replace(Regex("[^A-Za-z0-9]+"), "_").trim('_').take(30)
        return PREFIX + (name.ifEmpty { "someone" }) + "_" + (at / 60_000)
    }

    fun isClaimKeyword(k: String): Boolean = k.startsWith(PREFIX)

    data class Claim(val who: String, val since: Long) {
        // The claim time is cut to the whole minute, so a claim can look up to a minute older. A
        // claim exactly 30 minutes old is no longer live.
        fun live(now: Long): Boolean = now - since < STALE_MINUTES * 60_000
    }

    /** The newest claim among keywords. Underscores in the name are read back
    as spaces; keywords without a numeric minute suffix are ignored. */
    fun claimOf(keywords: Collection<String>): Claim? =
        keywords.filter { isClaimKeyword(it) }
            .mapNotNull { k ->
                val body = k.removePrefix(PREFIX)
                // Split on the last underscore, because the sanitized name may contain underscores
                // of its own. "Eagle_Rp_Ann_Lee_29000000" reads back as "Ann Lee" at minute
                // 29000000.
                val minutes = body.substringAfterLast('_').toLongOrNull() ?: return@mapNotNull null
                Claim(body.substringBeforeLast('_').replace('_', ' '), minutes * 60_000)
            }
            .maxByOrNull { it.since }

    enum class Light { GREEN, AMBER, RED }

    data class Clock(val light: Light, val ageHours: Long, val leftHours: Long) {
        val label: String get() = if (leftHours >= 0) "$ageHours h old, $leftHours h left"
            else "${-leftHours} h overdue"
    }

    /** SLA light: amber at the halfway point of the target, red past it.
    Returns null without a positive target or a known received time. */
    fun clock(received: Long, now: Long, targetHours: Int): Clock? {
        if (targetHours <= 0 || received <= 0) return null
        // Whole hours, rounded down. With a 24 h target, 11 h 59 m old is GREEN, 12 h is AMBER and
        // 25 h is RED with 1 h overdue.
        val ageH = (now - received) / 3_600_000
        val leftH = targetHours - ageH
        val light = when {
            leftH < 0 -> Light.RED
            ageH * 2 >= targetHours -> Light.AMBER
            else -> Light.GREEN
        }
        return Clock(light, ageH, leftH)
    }

    data class Item(val m: MessageSummary, val desk: String, val clock: Clock?, val claim: Claim?)

    /**
     * The open mail on shared desks within the last [days], oldest first.
     *
     * A message is open when it is not ours, not bulk, not DONE or
     * WAITING_THEM, was addressed to one of [desks], and none of our own
     * messages in its conversation is newer than it.
     *
     * @param isOurs whether a message was sent by us
     * @param conversation the conversation a message belongs to
     * @param claims claims by message key; only live ones are attached
     * @param keyOf the key a message is looked up by in [claims]
     */
    fun open(
        mail: List<MessageSummary>,
        desks: Set<String>,
        now: Long,
        targetHours: Int,
        isOurs: (MessageSummary) -> Boolean,
        conversation: (MessageSummary) -> String,
        claims: Map<String, Claim> = emptyMap(),
        keyOf: (MessageSummary) -> String = { "${it.accountId}|${it.folder}|${it.uid}" },
        days: Int = 14,
    ): List<Item> {
        val deskSet = desks.map { it.lowercase() }.toSet()
        // The Long literal keeps the multiplication from overflowing Int for large day counts.
        val cutoff = now - days * 86_400_000L
        val window = mail.filter { it.date >= cutoff }
        // Our newest message per conversation.
        val work = window.filter { isOurs(it) }.groupBy { conversation(it) }.mapValues { it.value.maxOf { m -> m.date } }
        return window
            .asSequence()
            .filter { !isOurs(it) && !it.bulk && it.status != "DONE" && it.status != "WAITING_THEM" }
            .mapNotNull { m ->
                val hit = m.recipients.map { it.lowercase() }.firstOrNull { it in deskSet } ?: return@mapNotNull null
                m to hit
            }
            // Still open = nothing of ours in the conversation since it landed.
            .filter { (m, _) -> (work[conversation(m)] ?: 0L) < m.date }
            .map { (m, hit) -> Item(m, hit, clock(m.date, now, targetHours), claims[keyOf(m)]?.takeIf { it.live(now) }) }
            .sortedBy { it.m.date }
            .toList()
    }
}

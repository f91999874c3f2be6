/*
 * Pulls ETA dates out of messages, groups them by port and reports ports whose ETA moved by at
 * least a threshold. etas sorts its result by when each ETA was stated, so the other methods can
 * treat the last entry of a group as the newest. changes also finds correspondents not mailed
 * since that ETA, and alerts turns recent such changes into follow-up items.
 */
package com.dalrerio.mail.core.organise

import com.dalrerio.mail.core.ai.DateFinder
import com.dalrerio.mail.core.mail.MessageSummary
import java.time.ZoneId
import kotlin.math.abs

object EtaWatch {

    data class Eta(val place: String, val at: Long, val said: Long, val from: String, val subject: String)

    /**
     * If extraction throws for a message, that message yields no ETAs instead of failing the whole
     * list.
     */
    fun etas(mail: List<Pair<MessageSummary, String>>, zone: ZoneId = ZoneId.systemDefault()): List<Eta> =
        mail.flatMap { (m, text) ->
            runCatching { DateFinder.find(m.subject, text, m.date, zone) }.getOrDefault(emptyList())
                .filter { it.kind == "ETA" }
                .map { Eta(it.place.ifBlank { "next port" }, it.start, m.date, m.fromAddress, m.subject) }
        }.sortedBy { it.said }

    /**
     * Lowercases and drops non-letters, so "Rotterdam." and "rotterdam" share a group.
     */
    private fun key(place: String) = place.lowercase().replace(Regex("[^a-z ]"), "").trim().ifEmpty { "next port" }

    /** Latest known ETA per port. */
    fun latest(etas: List<Eta>): List<Eta> = etas.groupBy { key(it.place) }.values.map { it.last() }.sortedBy { it.at }

    data class Change(
        val place: String,
        val before: Long,
        val now: Long,
        val hours: Long,
        val notTold: List<String>,
        val latest: Eta,
    )

    fun changes(
        etas: List<Eta>,
        mail: List<MessageSummary>,
        isOurs: (MessageSummary) -> Boolean,
        own: Set<String>,
        thresholdHours: Long = 6,
    ): List<Change> =
        etas.groupBy { key(it.place) }.values.mapNotNull { eta ->
            if (eta.size < 2) return@mapNotNull null
            val last = eta.last()
            // The earlier ETA must differ from the newest by at least one minute, which skips
            // repeats of the same time.
            val prev = eta.dropLast(1).lastOrNull { abs(it.at - last.at) >= 60000 } ?: return@mapNotNull null
            // Integer division truncates toward zero: a 6.9 hour move gives 6, and -5.5 gives -5.
            val h = (last.at - prev.at) / 3_600_000
            if (abs(h) < thresholdHours) return@mapNotNull null
            val parties = mail.flatMap { if (isOurs(it)) it.recipients else listOf(it.fromAddress) }
                .map { it.lowercase() }.filter { it.isNotBlank() && it !in own }.toSet()
            // Only our own mail sent after the newest ETA was stated counts as telling someone.
            val notified = mail.filter { isOurs(it) && it.date > last.said }
                .flatMap { it.recipients }.map { it.lowercase() }.toSet()
            Change(last.place, prev.at, last.at, h,
                (parties - notified - last.from.lowercase()).sorted(), last)
        }

    fun alerts(
        ship: String,
        fileId: String,
        changes: List<Change>,
        now: Long,
        maxAgeDays: Int = 14,
    ): List<FollowUps.Item> =
        changes.filter { it.notTold.isNotEmpty() && now - it.latest.said <= maxAgeDays * 86_400_000L }
            .map { c ->
            FollowUps.Item(
                FollowUps.Kind.ETA_MOVED,
                "$ship ETA ${c.place} moved ${if (c.hours > 0) "+" else ""}${c.hours} h: ${c.notTold.size} not told",
                c.notTold.joinToString(", "),
                c.latest.said,
                ((now - c.latest.said) / 86_400_000L).toInt(),
                fileId,
            )
        }
}

package com.dalrerio.mail.core.ai

import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter

/**
 * One line of a statement of facts. Times are epoch-millis.
 */
data class SofEvent(
    val event: String,
    val start: Long,
    val end: Long? = null,
    val byAi: Boolean = false,
) {
    companion object {
        const val CSV_HEADER = "Event,Start,End"

        /** Event names that mark a stoppage. */
        private val STOP = Regex(
            "(?i)rain|stop|breakdown|suspend|strike|shift|interrupt|bad weather|no cargo|holiday",
        )

        /** Event names that mark waiting time. */
        private val WAIT = Regex("(?i)\\bwait|\\bawait")
    }

    /** Whether the event is a stoppage. */
    val isStoppage: Boolean get() = STOP.containsMatchIn(event)

    /** Waiting time that is not also a stoppage. */
    val isWaiting: Boolean get() = !isStoppage && WAIT.containsMatchIn(event)

    fun csvLine(zone: ZoneId): String {
        val fmt = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm")
        // The event is always quoted, with inner quotes doubled, so commas or quotes in a name
        // keep the three columns intact.
        val name = "\"" + event.replace("\"", "\"\"") + "\""
        val s = Instant.ofEpochMilli(start).atZone(zone).format(fmt)
        // With no end the third column is empty but still present. Both times are cut to the
        // minute in the given zone.
        val e = end?.let { Instant.ofEpochMilli(it).atZone(zone).format(fmt) } ?: ""
        return "$name,$s,$e"
    }
}

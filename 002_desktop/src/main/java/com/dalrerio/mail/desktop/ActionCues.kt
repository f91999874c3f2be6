package com.dalrerio.mail.desktop

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/**
 * Small bubbles for the "it worked" moments. It looks at what a success
 * tip just said and picks a cue for that kind of action. Nothing shows
 * when a tip is really reporting a problem, so a warning can never read
 * as a success.
 */
object ActionCues {
    /** Set when a successful action should show its own bubble. Carries
     *  a nanoTime stamp so the same cue twice still counts as a new
     *  value. */
    var current by mutableStateOf<Pair<Long, CueKind>?>(null)
    // Tips still saying things went WRONG. These win even if they
    // mention a win word too (a save that failed says "couldn't save").
    private val PROBLEM_WORDS = listOf(
        "couldn't", "can't", "cannot", "failed", "not sent", "not connected",
        "isn't", "error", "wrong", "does not", "enter ", "check ", "choose ",
        "pick ", "write ", "add at least", "needs ", "first.", "no password",
        "turned off", "too big", "matches a sanctions", "already", "nothing ",
    )

    // Tips saying the action happened but is WAITING (queued, not
    // finished). These get the queued cue instead of a finishing one.
    private val QUEUED_WORDS = listOf("outbox", "queued", "waiting to send")

    /** Which bubble this tip earns, or null when it earns none. */
    fun of(message: String): CueKind? {
        // The word lists are all lowercase, so matching ignores the tip's capitalisation.
        val m = message.lowercase()
        // Queued is checked before problems on purpose: a tip like "not sent, waiting in outbox"
        // still gets the queued cue although "not sent" is a problem word.
        if (QUEUED_WORDS.any { m.contains(it) }) return CueKind.QUEUED
        if (PROBLEM_WORDS.any { m.contains(it) }) return null
        return when {
            // The first matching branch wins, so "forwarded and archived" shows the forward cue
            // only.
            m.contains("forwarded") -> CueKind.FORWARD
            m.contains("archived") -> CueKind.ARCHIVE
            m.contains("to trash") || m.contains("deleted") || m.contains("removed") -> CueKind.DELETE
            m.contains("snoozed") -> CueKind.SNOOZE
            m.contains("flagged") || m.contains("starred") -> CueKind.STAR
            // Both words must appear somewhere in the tip; they need not be next to each other.
            m.contains("marked") && m.contains("read") -> CueKind.READ
            // "sent" or "sending" as whole words.
            Regex("\\bsen(t|ding)\\b").containsMatchIn(m) -> CueKind.SEND
            // Ordinary completion words: a save, an export, a restore
            // and the like.
            listOf("saved", "created", "added", "exported", "restored", "moved",
                "set up", "is ready", "updated", "recorded", "copied",
                "filed", "blocked", "done").any { it in m } -> CueKind.SAVE
            else -> null
        }
    }

    /** Pop a bubble for a success tip, themed for the action it
     *  announces. Skipped when motion is reduced or the robot is quiet. */
    fun play(message: String) {
        if (Look.current.reduceMotion || Robot.quiet) return
        // A tip that earns no cue leaves current untouched. The fresh stamp makes a repeat of the
        // same kind a new value.
        of(message)?.let { current = System.nanoTime() to it }
    }

}

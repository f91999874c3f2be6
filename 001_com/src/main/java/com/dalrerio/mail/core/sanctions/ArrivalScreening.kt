package com.dalrerio.mail.core.sanctions

/**
 * WHAT is screened and HOW LOUDLY the no-match badge is stated. Pure policy, no state.
 *
 * A sanctions screen is a consequential claim, so its weight must match what was
 * actually checked:
 *  - [Depth.HEADERS]: only the subject line was screened.
 *  - [Depth.FULL]: the subject and the body text were screened.
 */
object ArrivalScreening {

    enum class Depth { NONE, HEADERS, FULL }

    /** The coverage achieved: screening off or no lists → nothing; [network] → full;
     *  whole mail → full unless a vessel profile is on low data; otherwise headers only. */
    fun depth(
        screeningOn: Boolean, listsHeld: Boolean, wholeMail: Boolean,
        vesselProfile: Boolean, lowData: Boolean, network: Boolean = false,
    ): Depth = when {
        !screeningOn || !listsHeld -> Depth.NONE
        // A network pass counts as full coverage even when the whole mail is not held or the
        // vessel profile is on low data.
        network -> Depth.FULL
        // Only a vessel profile together with low data drops a whole mail to headers. For example,
        // wholeMail, vesselProfile and !lowData still give FULL.
        wholeMail && (!vesselProfile || !lowData) -> Depth.FULL
        else -> Depth.HEADERS
    }

    /** Human-readable reason for a [Hit]: what it matched on, how strongly, and where. */
    fun explain(h: Hit, text: String): String {
        // Identifier priority is IMO, then domain, then name, so a hit carrying an IMO is always
        // explained by that IMO.
        val on = when {
            h.party.imo.isNotBlank() -> "IMO number ${h.party.imo}"
            h.party.domain.isNotBlank() -> "the domain ${h.party.domain}"
            else -> "the name \"${h.party.name}\""
        }
        val how = when (h.strength) {
            Strength.EXACT -> "an exact match"
            Strength.STRONG -> "a close match"
            Strength.POSSIBLE -> "a possible match (check the details)"
        }
        // Fallback chain is found, then name, then IMO, then domain. If all are blank, foundIn
        // answers "the mail".
        val found = h.party.found.ifBlank { h.party.name.ifBlank { h.party.imo } }.ifBlank { h.party.domain }
        return "Matched on $on: $how for ${h.listed.name} on ${h.sources}, found in ${foundIn(found, text)}."
    }

    /**
     * A file header is a whole line of 1 to 120 characters inside square brackets, with no "]" or
     * line break inside.
     */
    private val FILE_HEAD = Regex("""(?m)^\[([^\]\n]{1,120})\]$""")

    /**
     * Where in the screened text a matched value was found: the attached file whose `[name]`
     * header line precedes it, the mail text, or "the mail" when the value is not in the text.
     */
    fun foundIn(found: String, text: String): String {
        if (found.isBlank()) return "the mail"
        val heads = FILE_HEAD.findAll(text).toList()
        // Only the first case-insensitive occurrence is located. Later occurrences under other
        // file headers are never reported.
        val at = text.indexOf(found, ignoreCase = true)
        if (at >= 0) {
            // Takes the nearest header that starts before the match. A match before the first
            // header counts as the mail text.
            val head = heads.lastOrNull { it.range.first < at }
                ?: return "the mail text"
            return "the attached file ${head.groupValues[1]}"
        }
        return "the mail"
    }


    /** Assemble what the screen actually sees. */
    fun text(subject: String, body: String, depth: Depth): String =
        if (depth == Depth.FULL) "$subject\n$body" else subject
}

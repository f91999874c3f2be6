/*
 * Matches a thread's text against trigger words for sanctioned or high-risk places and practices,
 * returning standing risk notes. Each Place fires when any of its words appears case-insensitively
 * and is not flanked by letters, and find reports it as "word: note".
 */
package com.dalrerio.mail.core.sanctions

import kotlin.text.Regex

object RiskPlaces {

    /** trigger words (any matching fires the note) -> the standing risk note */
    data class Place(val words: List<String>, val note: String)

    /**
     * Only letters block a match, so "Taman" misses "Tamanrasset" but "Iran" still matches in
     * "Iran-flagged".
     */
    val PLACES = listOf(
        Place(listOf("Iran", "Iranian", "Bandar Abbas", "Kharg", "Assaluyeh", "Bushehr", "NIOC", "NITC"),
            "Iran is under comprehensive US, UK, EU and UN measures."),
        Place(listOf("Syria", "Syrian", "Baniyas", "Tartus", "Latakia"),
            "Syria: check current US, UK and EU measures."),
        Place(listOf("North Korea", "DPRK", "Nampo", "Pyongyang"),
            "North Korea is under comprehensive UN, US, UK and EU sanctions."),
        Place(listOf("Crimea", "Sevastopol", "Kerch", "Donetsk", "Luhansk", "Zaporizhzhia", "Kherson"),
            "Occupied regions of Ukraine are under comprehensive measures."),
        Place(listOf("Cuba", "Havana"),
            "Cuba is under a US embargo."),
        Place(listOf("Venezuela", "PDVSA", "Jose terminal"),
            "Venezuelan oil and PDVSA are under US measures."),
        Place(listOf("Primorsk", "Novorossiysk", "Ust-Luga", "Kozmino", "Taman", "Vysotsk",
                     "De-Kastri", "Murmansk", "Sheskharis"),
            "Russian crude and product exports fall under the G7/EU price cap and related bans."),
        Place(listOf("Russian origin", "Russian crude", "Urals", "ESPO"),
            "Russian-origin oil falls under the G7/EU price cap and EU import bans."),
        Place(listOf("ship-to-ship", "STS transfer", "STS operation", "AIS off", "AIS gap",
                     "dark activity", "transshipment off"),
            "Ship-to-ship transfers and AIS gaps are common evasion signs; check the cargo's origin."),
    )

    /** Places mentioned in the thread, each with its risk note. */
    fun find(text: String): List<String> {
        // Only the first 40000 characters are scanned, so later text cannot fire a note.
        val t = text.take(40000)
        // Output keeps PLACES order with one entry per place. For example, "NIOC cargo at Kharg"
        // gives "Kharg: Iran is…", since Kharg comes before NIOC in the list.
        return PLACES.filter { p ->
            p.words.any { w ->
                Regex("(?i)(?<![A-Za-z])${Regex.escape(w)}(?![A-Za-z])").containsMatchIn(t)
            }
        }.map { p ->
            val word = p.words.first {
                // This repeats the filter's test, so first always finds a word. The list spelling
                // is reported, not the text's casing.
                Regex("(?i)(?<![A-Za-z])${Regex.escape(it)}(?![A-Za-z])").containsMatchIn(t)
            }
            "$word: ${p.note}"
        }
    }
}

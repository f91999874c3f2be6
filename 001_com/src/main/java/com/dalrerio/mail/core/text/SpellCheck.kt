package com.dalrerio.mail.core.text

import java.util.Collections
import java.util.Locale
import java.util.zip.GZIPInputStream

/**
 * An on-device spell checker for mail composition: a bundled word list plus
 * personal and ignored word sets.
 * Suggestions come from classic edit-distance candidate filtering, ranked by
 * matching first letter, then length difference, then alphabetically. The word
 * list loads lazily on first use and stays in memory for the process lifetime.
 */
object SpellCheck {

    /**
     * start is inclusive and end exclusive; word has trailing apostrophes removed, so end may fall
     * before the matched text's end.
     */
    data class Miss(val start: Int, val end: Int, val word: String)

    private val words: Set<String> by lazy { load() }
    /**
     * Synchronized per call only; iterating these sets needs a lock on the set itself.
     */
    val personal: MutableSet<String> = Collections.synchronizedSet(HashSet())

    // Words the user chose to ignore.
    val ignored: MutableSet<String> = Collections.synchronizedSet(HashSet())
    private val wordRx = Regex("[A-Za-z][A-Za-z']*")
    private val skipRx = Regex("(https?://\\S+|www\\.\\S+|\\S+@\\S+|\\S*\\d\\S*)")

    private fun load(): Set<String> {
        val out = HashSet<String>(260_000)
        javaClass.getResourceAsStream("/spell/words.txt.gz")?.use { s ->
            GZIPInputStream(s).bufferedReader().forEachLine { if (it.isNotEmpty()) out.add(it.lowercase()) }
        }
        // Extra marine vocabulary; lines starting with '#' are comments.
        javaClass.getResourceAsStream("/spell/marine.txt")?.use { s ->
            s.bufferedReader().forEachLine {
                val line = it.trim()
                if (line.isNotEmpty() && !line.startsWith("#")) out.add(line.lowercase())
            }
        }
        return out
    }

    /** Touch the lazy dictionary so the first check is warm. */
    fun warm() {
        words.size
    }

    fun known(word: String): Boolean {
        // Apostrophes are trimmed from both ends; an empty result counts as known.
        val w = word.lowercase().trim('\'')
        if (w.isEmpty() || w in words || w in personal || w in ignored) return true
        // Possessives fall back to the base form, e.g. "cat's" to "cat"; the ignored set is not
        // consulted here.
        val base = w.removeSuffix("'s").removeSuffix("'")
        return base != w && (base in words || base in personal)
    }

    fun check(text: String): List<Miss> {
        // URLs, addresses, words with digits and quoted reply lines are skipped.
        val skip = skipRx.findAll(text).map { it.range }.toMutableList()
        var lineStart = 0
        for (line in text.split('\n')) {
            // lineStart adds one per line for the '\n' consumed by split, so ranges stay aligned
            // with text.
            if (line.trimStart().startsWith(">")) skip.add(lineStart until lineStart + line.length)
            lineStart += line.length + 1
        }
        return wordRx.findAll(text).mapNotNull { m ->
            val w = m.value.trimEnd('\'')
            when {
                w.length < 2 -> null
                // Only a word's first character must fall inside a skipped range.
                skip.any { m.range.first in it } -> null
                w.all { it.isUpperCase() || it == '\'' } -> null // acronyms
                w.drop(1).any { it.isUpperCase() } -> null       // camelCase / mid-word caps
                known(w) -> null
                else -> Miss(m.range.first, m.range.first + w.length, w)
            }
        }.toList()
    }

    fun suggest(word: String, max: Int = 5): List<String> {
        val w = word.lowercase()
        val one = edits(w).filter { it in words }.distinct()
        // Two-edit search runs only when one edit finds nothing; a 12-letter word yields up to 699
        // first edits, each expanded again, so hits are capped at 40.
        val two = if (one.isEmpty() && w.length <= 12)
            edits(w).asSequence().flatMap { edits(it).asSequence() }.filter { it in words }.distinct().take(40).toList()
        else emptyList()
        return (one + two)
            .sortedWith(compareBy({ if (it.firstOrNull() == w.firstOrNull()) 0 else 1 }, { kotlin.math.abs(it.length - w.length) }, { it }))
            .take(max)
            .map { caseLike(word, it) }
    }

    private const val LETTERS = "abcdefghijklmnopqrstuvwxyz'"

    /** All strings within one edit (delete / transpose / replace / insert) of [w]. */
    private fun edits(w: String): List<String> {
        // Per position: delete, transpose, up to 27 replaces and 27 inserts, plus 27 trailing
        // inserts; "cat" gives at most 195.
        val out = ArrayList<String>(w.length * 56 + 27)
        for (i in 0..w.length) {
            val a = w.substring(0, i); val b = w.substring(i)
            if (b.isNotEmpty()) out.add(a + b.substring(1))               // delete
            if (b.length > 1) out.add(a + b[1] + b[0] + b.substring(2))    // transpose
            for (c in LETTERS) {
                if (b.isNotEmpty() && c != b[0]) out.add(a + c + b.substring(1)) // replace
                out.add(a + c + b)                                              // insert
            }
        }
        return out
    }

    private fun caseLike(model: String, w: String): String = when {
        model.length > 1 && model.all { it.isUpperCase() } -> w.uppercase()
        // A lone capital such as "I" takes this branch, not all-caps.
        model.firstOrNull()?.isUpperCase() == true -> w.replaceFirstChar { it.uppercase() }
        else -> w
    }

    /** Replaces [miss] in [text] with [with], if the text still holds the missed word there. */
    fun replace(text: String, miss: Miss, with: String): String {
        // Stale misses after edits leave text unchanged.
        return if (miss.end <= text.length && text.substring(miss.start, miss.end) == miss.word)
            text.substring(0, miss.start) + with + text.substring(miss.end)
        else text
    }
}

/*
 * Scores from 0 to 1 how closely two company or vessel names match. Text is normalised by clean,
 * then split into tokens with corporate forms and articles dropped. similarity compares every
 * token pair with Jaro-Winkler, greedily pairs the best matches, weights generic trade words down
 * and subtracts penalties for tokens left unpaired. phonetic builds a separate consonant key for a
 * single word. The object holds only fixed sets and regexes, so its methods can be called in any
 * order.
 */
package com.dalrerio.mail.core.sanctions

import java.text.Normalizer

/**
 * Offline fuzzy name matching for vessel & entity sanctions screening.
 *
 *   - corporate-form / generic word handling  ([NOISE], [GENERIC])
 *   - Jaro-Winkler string similarity
 *   - best-assignment token matching ([similarity])
 *   - a light phonetic key ([phonetic])
 */
object Names {

    /** Corporate forms, articles and vessel prefixes stripped before matching. */
    val NOISE: Set<String> = setOf(
        "LLC", "LTD", "LIMITED", "FZE", "FZCO", "FZC", "FZ", "LLC-FZ", "DMCC",
        "PTE", "PVT", "PRIVATE", "CO", "COMPANY", "CORP", "CORPORATION", "INC",
        "INCORPORATED", "SA", "SAS", "SARL", "GMBH", "AG", "KG", "JSC", "OJSC",
        "CJSC", "PJSC", "OAO", "ZAO", "OOO", "AO", "PAO", "TOO", "LLP", "PLC",
        "BV", "NV", "SRL", "SPA", "SL", "AB", "AS", "OY", "BHD", "SDN", "PT",
        "TBK", "SAOG", "SAL", "WLL", "EST", "ESTABLISHMENT",
        "HOLDING", "HOLDINGS", "GROUP", "INTERNATIONAL", "INTL", "TRADING",
        "THE", "AND", "OF", "DE", "DA", "DI", "DEL", "LA", "LE", "AL", "EL",
        "MV", "M/V", "MT", "M/T", "VESSEL",
        "FZ-LLC", "S", "A", "L", "C",
    )

    /** Words too common in firm names to prove a company match on their own. */
    val GENERIC: Set<String> = setOf(
        "SHIPPING", "SHIP", "SHIPS", "SHIPMANAGE", "SHIPMANAGEMENT", "MARINE",
        "MARITIME", "NAVIGATION", "BANK", "ENERGY", "OIL", "GAS", "PETROLEUM",
        "PETROCHEMICAL", "SERVICES", "SERVICE", "MANAGEMENT", "GLOBAL", "WORLD",
        "STAR", "OCEAN", "SEA", "GULF", "ARABIAN", "NATIONAL", "GENERAL",
        "UNITED", "ENTERPRISE", "ENTERPRISES", "INDUSTRIES", "INDUSTRIAL",
        "INVESTMENT", "INVESTMENTS", "CAPITAL", "FINANCE", "FINANCIAL",
        "LOGISTICS", "TRANSPORT", "CARGO", "FREIGHT", "BUNKER", "BUNKERS",
        "BUNKERING", "FUEL", "FUELS", "TANKERS", "LINE", "LINES", "AGENCY",
        "AGENCIES", "SUPPLY", "SUPPLIES", "TECHNOLOGY", "TECHNOLOGIES",
        "SOLUTIONS", "ENGINEERING", "CONSTRUCTION", "DEVELOPMENT", "RESOURCES",
        "NEW", "EAST", "EASTERN", "WEST", "WESTERN", "NORTH", "SOUTH", "ASIA",
        "PACIFIC", "EUROPE", "MIDDLE", "DUBAI", "FUJAIRAH", "SHARJAH",
        "SINGAPORE", "HONG", "KONG", "BRANCH", "OFFICE", "BUREAU", "PARTNERS",
        "ASSOCIATES", "SYSTEMS", "IMPORT", "EXPORT", "COMMERCIAL", "COMMERCE",
        "PRODUCTS", "CHEMICAL", "CHEMICALS", "METAL", "METALS", "STEEL",
        "POWER", "ELECTRIC", "AIR", "AIRLINES", "AVIATION", "MEDIA", "GOLD",
        "GOLDEN", "ROYAL", "PRIME", "GREAT", "ALLIANCE", "UNION", "TRADE",
        "TRADERS", "CONSULTING", "SECURITY", "OFFSHORE", "PORT", "PORTS",
        "TERMINAL", "MEDITERRANEAN", "ATLANTIC", "EMIRATES", "FIRST", "SUN",
        "BLUE", "TANKER",
    )

    /**
     * After NFD decomposition, accents are separate combining marks, and this strips them so that
     * "É" becomes "E".
     */
    private val MARKS = Regex("\\p{Mn}+")
    /**
     * Matches runs of two or more single letters that are each followed by a dot and not preceded
     * by a letter, such as "U.S.A." in "U.S.A. LINES".
     */
    private val DOTTED = Regex("(?<![A-Za-z])((?:[A-Za-z]\\.){2,})")
    private val NON_WORD = Regex("[^A-Z0-9]+")
    private val SLASHED = Regex("(?<![A-Z0-9])M/([VT])(?![A-Z0-9])")

    /** Normalise to uppercase A–Z0–9 words: accents stripped, dotted initials
     *  joined, '&' spelled out and other punctuation folded to spaces.
     *  e.g. "SHIPPING & TRADING CO., LTD" -> "SHIPPING AND TRADING CO LTD". */
    fun clean(s: String): String {
        val n = Normalizer.normalize(s, Normalizer.Form.NFD).replace(MARKS, "")
        // Dots inside initials are dropped and a space is appended, so "S.A.LTD" becomes "SA LTD"
        // and "SA" can then be removed as noise.
        val t = DOTTED.replace(n) { m -> m.value.replace(".", "") + " " }.uppercase()
        // '&' is spelled out and "M/V", "M/T" joined before NON_WORD would fold them to a space.
        return t.replace("&", " AND ").replace(SLASHED, "M$1").replace(NON_WORD, " ").trim()
    }

    /** Distinguishing word tokens (noise removed; falls back to all tokens). */
    fun tokens(s: String): List<String> {
        // clean collapses separators to single spaces, so empty pieces appear only for blank
        // input; that input yields an empty list, which similarity scores 0.
        val all = clean(s).split(' ').filter { it.isNotEmpty() }
        val kept = all.filter { it !in NOISE }
        // A name made only of noise words, such as "THE COMPANY LTD", keeps all its tokens rather
        // than becoming empty.
        return if (kept.isEmpty()) all else kept
    }

    /** Distinguishing tokens joined into one canonical phrase. */
    fun norm(s: String): String = tokens(s).joinToString(" ")

    /** Phonetic key of one word (vowels dropped, consonants normalised).
     *  Words shorter than four characters or containing digits return "". */
    fun phonetic(w: String): String {
        if (w.length < 4 || w.any { it.isDigit() }) return ""
        // The replacements run in sequence before the letter map, so "CH" becomes K, and "PHOENIX"
        // becomes "FOENIX" and then "FOENIK".
        var t = w.replace("PH", "F").replace("KH", "K").replace("CK", "K")
            .replace("SH", "S").replace("CH", "K").replace("GH", "G")
            .replace("TH", "T").replace("OU", "U").replace("EE", "I")
        t = t.map { c ->
            when (c) {
                'C', 'Q' -> 'K'; 'J' -> 'G'; 'W' -> 'V'; 'X' -> 'K'; 'Y' -> 'I'; 'Z' -> 'S'
                else -> c
            }
        }.joinToString("")
        // The first letter is kept even if it is a vowel. Later vowels and H are dropped and
        // repeated consonants collapse, so "FOENIK" gives "FNK".
        val out = StringBuilder().append(t[0])
        for (i in 1 until t.length) {
            val c = t[i]
            if (c !in "AEIOU" && c != 'H' && out.last() != c) out.append(c)
        }
        return if (out.length >= 3) out.toString() else ""
    }

    /** Jaro-Winkler similarity in [0,1]. */
    fun jaroWinkler(a: String, b: String): Double {
        if (a == b) return 1.0
        if (a.isEmpty() || b.isEmpty()) return 0.0
        // The match window is half the longer length minus one, so lengths 6 and 8 give 3.
        val range = maxOf(0, maxOf(a.length, b.length) / 2 - 1)
        val am = BooleanArray(a.length); val bm = BooleanArray(b.length)
        var matches = 0
        for (i in a.indices) {
            val lo = maxOf(0, i - range); val hi = minOf(b.length - 1, i + range)
            var j = lo
            while (j <= hi) {
                // Each character of b can pair with at most one character of a: the first unused
                // equal character inside the window.
                if (!bm[j] && a[i] == b[j]) { am[i] = true; bm[j] = true; matches++; break }
                j++
            }
        }
        if (matches == 0) return 0.0
        // Walks the matched characters of both strings in order and counts mismatched positions.
        // Half of that count is the number of transpositions.
        var t = 0; var k = 0
        for (i in a.indices) {
            if (!am[i]) continue
            // This cannot overrun, because both strings have the same number of matched flags.
            while (!bm[k]) k++
            if (a[i] != b[k]) t++
            k++
        }
        val m = matches.toDouble()
        val jaro = (m / a.length + m / b.length + (m - t / 2.0) / m) / 3.0
        var p = 0
        // Up to four leading characters that agree raise the score by 0.1 each, scaled by the
        // remaining gap to 1.
        while (p < 4 && p < a.length && p < b.length && a[p] == b[p]) p++
        return jaro + p * 0.1 * (1 - jaro)
    }

    private fun weight(w: String): Double = when {
        w in GENERIC -> 0.3
        w.length <= 2 -> 0.6
        else -> 1.0
    }

    /** 0–1 similarity: best-assignment Jaro-Winkler over tokens, with generic
     *  words weighted down and unmatched tokens penalised. */
    fun similarity(a: List<String>, b: List<String>): Double {
        if (a.isEmpty() || b.isEmpty()) return 0.0
        if (a.sorted() == b.sorted()) return 1.0
        val cand = ArrayList<Triple<Int, Int, Double>>(a.size * b.size)
        for (i in a.indices) for (j in b.indices) {
            // Pairs whose lengths differ a lot are damped. For "OCEAN" against "OCEANIC" the ratio
            // is 5/7 ≈ 0.71, so the score is multiplied by 0.6 + 0.4·0.71 ≈ 0.89.
            val ratio = minOf(a[i].length, b[j].length).toDouble() / maxOf(a[i].length, b[j].length)
            val sim = if (a[i] == b[j]) 1.0
            else jaroWinkler(a[i], b[j]) * (if (ratio < 0.8) 0.6 + 0.4 * ratio else 1.0)
            cand.add(Triple(i, j, sim))
        }
        // Greedy assignment: the highest pairs are taken first, each token is used once, and pairs
        // under 0.75 never count.
        cand.sortByDescending { it.third }
        val ua = BooleanArray(a.size); val ub = BooleanArray(b.size)
        var num = 0.0; var den = 0.0; var distinctive = false; var weakDistinctive = false
        for ((i, j, sim) in cand) {
            if (ua[i] || ub[j]) continue
            if (sim < 0.75) continue
            ua[i] = true; ub[j] = true
            // The pair takes the larger of its two weights, so a generic word matched to a
            // distinctive one counts fully.
            val w = maxOf(weight(a[i]), weight(b[j])); num += w * sim; den += w
            // A pair is distinctive only when neither token is GENERIC. A distinctive pair under
            // 0.86 later caps the score at 0.8.
            if (weight(a[i]) >= 0.6 && weight(b[j]) >= 0.6) {
                distinctive = true; if (sim < 0.86) weakDistinctive = true
            }
        }
        if (den == 0.0) return 0.0
        if (!distinctive) {
            // If only generic words matched, every token on both sides must be paired, or the
            // result is 0.
            if (ua.any { !it } || ub.any { !it }) return 0.0
        }
        val allGeneric = !distinctive
        var score = num / den
        // Unpaired tokens in b cost more than those in a, and more still when a has at most one
        // non-generic token.
        for (i in a.indices) if (!ua[i]) score -= if (a[i] in GENERIC) 0.01 else 0.03
        if (ua.any { !it } && ub.any { !it }) score -= 0.05
        val single = a.count { it !in GENERIC } <= 1
        for (j in b.indices) if (!ub[j])
            score -= if (b[j] in GENERIC) 0.04 else (if (single) 0.15 else 0.1)
        if (weakDistinctive) score = minOf(score, 0.8)
        val listedKey = b.filter { it !in GENERIC }
        // When a has more tokens than b and b has a single short distinctive word (under seven
        // characters), the score is capped at 0.93.
        if (a.size > b.size && listedKey.size == 1 && listedKey[0].length < 7) score = minOf(score, 0.93)
        if (allGeneric) score = minOf(score, 0.93)
        return score.coerceIn(0.0, 1.0)
    }

    /**
     * Convenience overload that tokenises both raw names first.
     */
    fun similarity(a: String, b: String): Double = similarity(tokens(a), tokens(b))
}

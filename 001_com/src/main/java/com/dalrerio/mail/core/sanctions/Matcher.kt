package com.dalrerio.mail.core.sanctions

/**
 * The screening itself: a party in, the relevant sanctions entries out.
 *
 * Three signals:
 *   - the IMO number, when it is valid.
 *   - a shared web or email domain.
 *   - the name, matched token by token and by sound.
 *
 * Hits that share an IMO number are merged into one finding.
 */
object Matcher {

    const val POSSIBLE = 0.86
    const val STRONG = 0.94

    /** Prefix that marks a phonetic index key. */
    const val PHON = "Q"

    fun screen(p: Party, index: ListIndex): List<Hit> {
        val out = LinkedHashMap<String, Hit>()

        // keeps the higher-scoring hit per listed entry
        fun put(h: Hit) {
            val old = out[h.listed.key]
            // On a tie the earlier hit stays, so a 1.0 IMO or domain hit is not replaced by a 1.0
            // name hit.
            if (old == null || h.score > old.score) out[h.listed.key] = h
        }

        // 1. hard identifiers
        if (p.imo.isNotEmpty() && Imo.valid(p.imo)) {
            for (l in index.byImo(p.imo)) {
                put(Hit(p, l, l.name, 1.0, Strength.EXACT,
                    "Same IMO number ${p.imo}"))
            }
        }
        if (p.domain.isNotEmpty()) {
            val d = p.domain.lowercase().removePrefix("www.")
            for (l in index.byDomain(d)) {
                put(Hit(p, l, l.name, 1.0, Strength.EXACT,
                    "Listed with the web or email domain $d"))
            }
        }

        // 2. the name: every listed entry sharing a token or a key, kept
        //    only when the party types agree. Generic words are forgiven, not
        //    ignored: on their own they warn, with less conviction.
        val pt = Names.tokens(p.name)
        // Names whose tokens total fewer than four letters are skipped, e.g. tokens "ab" and "c"
        // give "abc", three letters.
        if (pt.isNotEmpty() && pt.joinToString("").length >= 4) {
            for (l in index.byTokens(searchWords(pt))) {
                // An UNKNOWN type on either side skips the type check.
                if (p.type != PartyType.UNKNOWN && l.type != PartyType.UNKNOWN &&
                    !compatible(p.type, l.type)
                ) continue
                // the best score any of the listed names carries
                var best = 0.0
                var bestName = l.name
                for (n in l.allNames) {
                    val s = Names.similarity(pt, Names.tokens(n))
                    if (s > best) { best = s; bestName = n }
                }
                if (best < POSSIBLE) continue
                // Exact means the best-scoring listed name, normalized, equals the party's tokens
                // joined by single spaces.
                val exact = Names.norm(bestName) == pt.joinToString(" ")
                val generic = pt.all { it in Names.GENERIC }
                val strength = when {
                    exact && !generic -> Strength.EXACT
                    best >= STRONG && !generic -> Strength.STRONG
                    else -> Strength.POSSIBLE
                }
                // A generic name that is not exact is capped at 0.9, below STRONG, so a score of
                // 0.97 is shown as 0.9.
                val score = if (generic && !exact) minOf(best, 0.9) else best
                val why = when {
                    exact && generic -> "Same name as listed, but made of common words: compare the address and details"
                    exact -> "Same name as listed"
                    generic -> "Only common words alike: compare the address and details"
                    else -> "Name is ${(best * 100).toInt()}% alike"
                }
                put(Hit(p, l, bestName, score, strength, why))
            }
        }

        return mergeByImo(out.values.toList())

    }

    /**
     * Hits that share an IMO number become one finding, which names every
     * list the number is on.
     */
    fun mergeByImo(hits: List<Hit>): List<Hit> {
        // one finding per listed entry and party
        val unique = hits.distinctBy {
            it.listed.key + "|" + it.party.name + "|" + it.party.imo + "|" + it.party.domain
        }
        val groups = LinkedHashMap<String, MutableList<Hit>>()
        for (h in unique) {
            // A listing with a valid number always groups by its own number, even when the party's
            // number differs.
            val hullImo = when {
                Imo.valid(h.listed.imo) -> h.listed.imo
                    // the listing has no valid number: fall back to the
                    // party's own, but only for listed vessels
                    else -> h.party.imo.takeIf {
                        Imo.valid(it) && h.listed.type == PartyType.VESSEL
                    }
            }
            // Without a usable IMO number, the key includes the entry, the party name and the
            // domain, so such a hit never merges with another listed entry.
            val key = hullImo?.let { "imo:$it" } ?: "entry:${h.listed.key}|${h.party.name}|${h.party.domain}"
            groups.getOrPut(key) { mutableListOf() }.add(h)
        }
        return groups.map { (key, g) ->
            if (g.size == 1) g[0]
            else {
                // the strongest, highest-scoring hit leads the finding
                val best = g.sortedWith(
                    compareBy<Hit> { it.strength.ordinal }
                        .thenByDescending { it.score }
                        .thenByDescending { it.party.imo.isNotEmpty() }  // a party with an IMO number first
                ).first()
                // The leading entry is not repeated among the others.
                val others = g.filter { it.listed.key != best.listed.key }
                    .map { it.listed }.distinctBy { it.key }
                val sources = (listOf(best.listed.source) + others.map { it.source })
                    .distinct().map { it.label }
                // Only read when others is non-empty, which only happens in an "imo:" group, so
                // this is always the bare number.
                val imo = key.removePrefix("imo:")
                best.copy(
                    why = if (others.isEmpty()) best.why
                    else "${best.why} · the same IMO number $imo is on ${sources.joinToString(", ")}",
                    alsoOn = others,
                )
            }
        }.sortedWith(compareBy<Hit> { it.strength.ordinal }.thenByDescending { it.score })
    }

    /** A vessel never matches a person, nor the other way round. */
    private fun compatible(a: PartyType, b: PartyType): Boolean = when (a) {
        PartyType.VESSEL -> b == PartyType.VESSEL || b == PartyType.ENTITY
        PartyType.ENTITY -> b != PartyType.PERSON
        PartyType.PERSON -> b == PartyType.PERSON
        else -> true
    }

    /**
     * The index keys to look up for the name's words, longest words first.
     * Each word brings up to three keys: the word itself, its first four
     * letters with a wildcard when it has six or more, and its phonetic key
     * prefixed with [PHON].
     */
    fun searchWords(words: List<String>): List<String> =
        words.sortedByDescending { it.length }.flatMap { w ->
            listOfNotNull(
                w,
                if (w.length >= 6) w.take(4) + "*" else null,
                Names.phonetic(w).takeIf { it.isNotEmpty() }?.let { PHON + it },
            )
        }.distinct()
}

package com.dalrerio.mail.core.sanctions

/**
 * In-memory [ListIndex]. Token index is exact-token postings; prefix
 * queries match by startsWith. IMO/domain lookups on the side.
 */
class MemoryIndex(entries: Iterable<Listed>) : ListIndex {
    private val all = entries.toList()
    private val words = HashMap<String, MutableSet<Int>>()    // token -> positions in `all`
    private val imos = HashMap<String, MutableList<Int>>()
    private val doms = HashMap<String, MutableList<Int>>()

    init {
        all.forEachIndexed { i, e ->
            e.allNames.flatMap { Names.tokens(it) }.forEach { t ->
                words.getOrPut(t) { HashSet() }.add(i)
                // index the phonetic code too, as a "Q"-prefixed token
                Names.phonetic(t).takeIf { it.isNotEmpty() }?.let { words.getOrPut("Q$it") { HashSet() }.add(i) }
            }
            // Blank IMOs are not indexed, so byImo("") returns nothing.
            if (e.imo.isNotEmpty()) imos.getOrPut(e.imo) { mutableListOf() }.add(i)
            e.domains.forEach { doms.getOrPut(it) { mutableListOf() }.add(i) }
        }
    }

    override fun byTokens(tokens: List<String>, limit: Int): List<Listed> {
        // Insertion-ordered set: a listing hit by several tokens counts once, and the limit keeps
        // the earliest hits.
        val hit = linkedSetOf<Int>()
        tokens.forEach { t ->
            if (t.endsWith("*")) {
                val p = t.dropLast(1)
                // Prefix queries scan every indexed token, phonetic "Q" tokens included, and a
                // bare "*" matches every entry.
                words.forEach { (w, ids) -> if (w.startsWith(p)) hit += ids }
            } else words[t]?.let { hit += it }
        }
        return hit.take(limit).map { all[it] }
    }

    override fun byImo(imo: String): List<Listed> = imos[imo].orEmpty().map { all[it] }
    override fun byDomain(domain: String): List<Listed> = doms[domain].orEmpty().map { all[it] }
}

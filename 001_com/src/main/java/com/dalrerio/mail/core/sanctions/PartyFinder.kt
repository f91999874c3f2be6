package com.dalrerio.mail.core.sanctions

import kotlin.text.Regex

object PartyFinder {

    // Company names: Capitalised runs ending with a legal-entity / shipping suffix.
    private val COMPANY = Regex(
        "\\b((?:[A-Z][A-Za-z0-9&'.-]*|[A-Z]{2,})" +
            "(?:\\s+(?:[A-Z][A-Za-z0-9&'.-]*|of|and|&|de|al)){0,6}" +
            "\\s+(?:LLC|L\\.L\\.C\\.?|Ltd\\.?|Limited|FZE|FZCO|FZC|FZ-LLC|DMCC|" +
            "Pte\\.? Ltd\\.?|Pvt\\.? Ltd\\.?|Co\\.?,? Ltd\\.?|Corp\\.?|Corporation|" +
            "Inc\\.?|S\\.?A\\.?|GmbH|JSC|PJSC|OJSC|OOO|LLP|PLC|B\\.V\\.|N\\.V\\.|" +
            "S\\.r\\.l\\.|S\\.p\\.A\\.|Shipping|Shipmanagement|Ship Management|" +
            "Maritime|Marine|Petroleum|Bunkers?|Navigation|Tankers?))" +
            "(?![A-Za-z])"
    )

    // Vessel names: M/V X, M/T X, MV X, MT X.
    private val VESSEL = Regex(
        "\\b(?:M/?[VT]|MV|MT)\\.?\\s+[\"\u201c']?([A-Z0-9][A-Z0-9 .'-]{1,30}?)[\"\u201d']?" +
            "(?=\\s*(?:\\(|,|\\.|;|\\n|$| IMO| imo| ETA| ETB| at | in | to | from | flag| Flag))"
    )

    /**
     * Exact-match set, so a subdomain such as mail.yahoo.com is not treated as free mail.
     */
    val FREE_MAIL = setOf(
        "gmail.com", "googlemail.com", "yahoo.com", "yahoo.co.in", "yahoo.co.uk",
        "outlook.com", "hotmail.com", "live.com", "msn.com", "icloud.com", "me.com",
        "aol.com", "zoho.com", "zohomail.in", "zohomail.com", "proton.me", "protonmail.com",
        "gmx.com", "gmx.de", "mail.ru", "yandex.ru", "yandex.com", "qq.com", "163.com",
        "126.com", "rediffmail.com",
    )

    fun find(fromName: String, fromAddress: String, text: String): List<Party> {
        val out = mutableListOf<Party>()

        // With no '@' the domain is empty and is skipped below. Lowercasing lets the exact
        // FREE_MAIL lookup ignore case.
        val domain = fromAddress.substringAfter('@', "").lowercase()
        if (domain.isNotEmpty() && domain !in FREE_MAIL)
            out += Party(name = "", domain = domain, found = "Sender's domain")

        val named = fromName.trim().trim('"')
        if (named.isNotEmpty() && !named.contains('@'))
            out += Party(name = named, found = "Sender's name")

        // Same 40000-character cap as RiskPlaces.find.
        val body = text.take(40000)

        // Bare IMO numbers — always screen these.
        for (imo in Imo.find(body)) {
            // A vessel name usually sits near the IMO number.
            val nearName = Regex(
                "(?i:M/?[VT]|MV|MT|vessel|ship)\\.?\\s+[\"\u201c']?" +
                    "([A-Z][A-Za-z0-9 .'-]{1,30}?)[\"\u201d']?\\s*\\(?\\s*(?i:IMO)[^0-9]{0,12}$imo"
            ).find(body)?.groupValues?.get(1)?.trim().orEmpty()
            // nearName stays empty when no vessel name sits just before this number. dedupe then
            // keys the party on its IMO alone.
            out += Party(name = nearName, type = PartyType.VESSEL, imo = imo, found = "IMO $imo")
        }

        for (m in VESSEL.findAll(body)) {
            val name = m.groupValues[1].trim().trimEnd('.', '-')
            if (name.length >= 3 && Names.tokens(name).isNotEmpty())
                out += Party(name = name, type = PartyType.VESSEL, found = "Vessel")
        }

        for (m in COMPANY.findAll(body)) {
            val name = m.groupValues[1].trim()
            // Needs at least two whitespace-separated words.
            if (name.split(Regex("\\s+")).size >= 2)
                out += Party(name = name, type = PartyType.ENTITY, found = "Company")
        }

        // Deduplicating before the cap keeps repeats from using up slots. The cap keeps the
        // earliest parties: sender first, then IMO, vessel and company hits.
        return dedupe(out).take(30)
    }

    /**
     * Several matchers can hit the same name. Keep one, preferring the richer record.
     */
    fun dedupe(parties: List<Party>): List<Party> {
        // A name that also appears with an IMO number is dropped when it has
        // neither an IMO number nor a domain.
        val enrichedKeys = parties.filter { it.imo.isNotEmpty() }
            .map { Names.norm(it.name) }.filter { it.isNotEmpty() }.toHashSet()

        val seen = HashSet<String>()
        return parties
            .filterNot { it.imo.isEmpty() && it.domain.isEmpty() && Names.norm(it.name) in enrichedKeys }
            .filter {
                val key = Names.norm(it.name) + "|" + it.imo + "|" + it.domain
                // add returns false for a key already seen, so the first of each duplicate
                // survives and order is kept.
                seen.add(key)
            }
    }
}

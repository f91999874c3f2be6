/*
 * Turns five sanctions feeds into Listed records and calls emit once per party while the input
 * streams. The CSV feeds are read record by record with CsvReader. UK and EU rows are buffered
 * into groups of consecutive rows that share an id, and a local flush builds one record from each
 * group when the id changes and once more at end of input. The UN XML is walked with a pull parser
 * that keeps a stack of open element names plus per-record buffers. ofac needs the alias map that
 * ofacAliases builds first, and every parser uses the shared domain, e-mail, column and remark
 * helpers.
 */
package com.dalrerio.mail.core.sanctions

import java.io.Reader
import org.xmlpull.v1.XmlPullParser

/**
 * Per-source extractors: raw feed → [Listed] records. Each source is format-specific (OFAC CSV + alias
 * file, UK OFSI CSV with multi-row entries, EU consolidated list CSV, UN XML and the OpenSanctions
 * simple CSV). `emit` is called per party, stream-parse style.
 */
object ListParsers {

    /**
     * The top-level domain must have at least two letters. Matches are found anywhere in free
     * text, not only in whole tokens.
     */
    private val EMAIL = Regex("""[A-Za-z0-9._%+-]+@[A-Za-z0-9.-]+\.[A-Za-z]{2,}""")
    private val WEBSITE = Regex("""(?i)\b(?:https?://)?(?:www\.)?((?:[a-z0-9-]+\.)+[a-z]{2,})(?:/\S*)?""")
    /**
     * Captures 2 to 120 non-quote characters that sit in single quotes after a.k.a., f.k.a. or
     * n.k.a., in any case: "a.k.a. 'BLUE STAR'" gives "BLUE STAR".
     */
    private val QUOTED_NAME = Regex("""(?i)\b(?:a\.k\.a\.|f\.k\.a\.|n\.k\.a\.)\s*'([^']{2,120})'""")

    /** Only matches hosts that carry a URL scheme or `www.` prefix. */
    private val LOOSE_WEB = Regex("""(?i)(?:https?://|www\.)((?:[a-z0-9-]+\.)+[a-z]{2,})""")

    /** E-mail pivots found in free text: the full address for free-mail, otherwise its domain. */
    fun contacts(vararg texts: String): List<String> {
        // LinkedHashSet drops duplicates across all texts and keeps the order in which they were
        // first seen.
        val out = LinkedHashSet<String>()
        for (t in texts) {
            if (t.isBlank()) continue
            for (m in EMAIL.findAll(t)) {
                val addr = m.value.lowercase().trimEnd('.')
                val domain = addr.substringAfter('@')
                // Keep the full address for free-mail (its identity is the address); a domain for corporate.
                out.add(if (domain in PartyFinder.FREE_MAIL) addr else domain)
            }
        }
        return out.toList()
    }

    private fun websites(text: String, loose: Boolean = false): List<String> {
        val rx = if (loose) LOOSE_WEB else WEBSITE
        return rx.findAll(text)
            .map { it.groupValues[1].lowercase().removePrefix("www.") }
            .filter {
                "." in it && it !in PartyFinder.FREE_MAIL &&
                    !it.endsWith("interpol.int") && !it.endsWith("europa.eu") && !it.endsWith("un.org")
            }
            .toList()
    }

    // ---------------------------------------------------------------- OFAC

    private fun ofacValue(s: String?): String = s?.trim()?.takeIf { it != "-0-" } ?: ""

    /** OFAC list CSV → [Listed] (supply `aliases` from [ofacAliases]). */
    fun ofac(reader: Reader, source: ListSource, aliases: Map<String, List<String>>, emit: (Listed) -> Unit) {
        val csv = CsvReader(reader)
        while (true) {
            val f = csv.record() ?: break
            // Skips rows with fewer than 12 fields, which also guards the f[11] read below, and
            // rows whose first column is blank or not all digits.
            if (f.size < 12 || f[0].trim().isEmpty() || !f[0].trim().all { it.isDigit() }) continue
            val remarks = ofacValue(f[11])
            // Any other type value, blank included, falls back to ENTITY.
            val type = when (f[2].trim().lowercase()) {
                "individual" -> PartyType.PERSON
                "vessel" -> PartyType.VESSEL
                "aircraft" -> PartyType.AIRCRAFT
                else -> PartyType.ENTITY
            }
            // Names from the alternates map, looked up by the trimmed id, come first, followed by
            // names quoted in the remarks. Duplicates are removed when the record is built.
            val names = (aliases[f[0].trim()] ?: emptyList()) +
                QUOTED_NAME.findAll(remarks).map { it.groupValues[1].trim() }
            val siteRemark = Regex("""(?i)Website\s+(\S+?)(?:;|\s|$)""")
                .findAll(remarks).flatMap { websites(it.groupValues[1]) }.toList()
            // Uses the first Imo.find hit if there is one. Otherwise it takes the seven digits
            // after a literal "IMO", so "IMO 1234567" gives "1234567". Failing both, the value is
            // empty.
            val imo = Imo.find(remarks).firstOrNull()
                ?: Regex("""IMO\s*(\d{7})""").find(remarks)?.groupValues?.get(1) ?: ""
            // Programs turn "[A] [B]" into "A, B". Remarks join column 6, column 10 prefixed with
            // "Owner: " when present, and the remarks, all through shorten.
            emit(
                Listed(
                    source = source,
                    id = f[0].trim(),
                    type = type,
                    name = ofacValue(f[1]),
                    aliases = names.distinct(),
                    programs = ofacValue(f[3]).replace("] [", ", ").trim('[', ']', ' '),
                    country = ofacValue(f[9]),
                    imo = imo,
                    domains = (siteRemark + contacts(remarks)).distinct(),
                    remarks = shorten(listOf(ofacValue(f[6]), ofacValue(f[10]).let { if (it.isNotEmpty()) "Owner: $it" else "" }, remarks)),
                ),
            )
        }
    }

    /** Alternates CSV → alias names grouped by the entry id in the first column (feed to [ofac]). */
    fun ofacAliases(reader: Reader): Map<String, List<String>> {
        val out = HashMap<String, MutableList<String>>()
        val csv = CsvReader(reader)
        while (true) {
            val f = csv.record() ?: break
            // Rows with fewer than 4 fields or an empty name are ignored. Ids are trimmed so they
            // match ofac's trimmed lookup, and repeated ids append in file order.
            if (f.size < 4) continue
            val name = ofacValue(f[3])
            if (name.isNotEmpty()) out.getOrPut(f[0].trim()) { ArrayList(2) }.add(name)
        }
        return out
    }

    // ---------------------------------------------------------------- UK OFSI

    /** UK OFSI consolidated list CSV (header row located by "Unique ID", one row per entity + alias/detail rows). */
    fun uk(reader: Reader, emit: (Listed) -> Unit) {
        // Joins the non-empty Name 1 to Name 6 cells with single spaces and collapses any inner
        // whitespace runs.
        fun nameOf(h: Map<String, Int>, r: List<String>): String =
            listOf("Name 1", "Name 2", "Name 3", "Name 4", "Name 5", "Name 6")
                .map { col(r, h, it) }.filter { it.isNotEmpty() }.joinToString(" ").replace(Regex("""\s+"""), " ")

        val csv = CsvReader(reader)
        var header: Map<String, Int>? = null
        // Skips preamble rows until one has a "Unique ID" cell, and returns without emitting if
        // none does. Duplicate header names map to their last column.
        while (header == null) {
            val r = csv.record() ?: return
            if (r.any { it.trim() == "Unique ID" }) header = r.withIndex().associate { it.value.trim() to it.index }
        }
        val h = header!!
        // group and lastId are shared with flush. Rows for one id must be consecutive, or the
        // party is split into several records.
        var group = mutableListOf<List<String>>()
        var lastId = ""

        fun flush() {
            if (group.isEmpty()) return
            // Swaps in a fresh list before building the record, so the next id's rows never mix
            // with this group.
            val rows = group
            group = mutableListOf()
            // The primary row is the first whose Name type starts with "Primary name" without
            // containing "variation", ignoring case. If no row qualifies, the first row is used.
            val primary = rows.firstOrNull { col(it, h, "Name type").startsWith("Primary name", true) &&
                !col(it, h, "Name type").contains("variation", true) } ?: rows[0]
            val names = rows.map { nameOf(h, it) }.filter { it.isNotEmpty() }.distinct()
            // If the primary row has no name parts, the first non-empty name is used. If there are
            // no names at all, the group is dropped and nothing is emitted.
            val name = nameOf(h, primary).ifEmpty { names.firstOrNull() ?: return }
            // Any other designation value becomes UNKNOWN, unlike OFAC's ENTITY fallback.
            val type = when (col(primary, h, "Designation Type").lowercase()) {
                "individual" -> PartyType.PERSON
                "ship" -> PartyType.VESSEL
                "entity" -> PartyType.ENTITY
                else -> PartyType.UNKNOWN
            }
            // Programs drop a leading "The " and everything from "(Sanctions)" onward, so "The
            // Example (Sanctions) Regulations" gives "Example". Country lists the primary row's
            // ship flag first, then distinct address countries from all rows, three entries at
            // most. IMO is the first row whose digits number exactly seven.
            emit(
                Listed(
                    source = ListSource.UK,
                    id = col(primary, h, "Unique ID"),
                    type = type,
                    name = name,
                    aliases = names - name,
                    programs = col(primary, h, "Regime Name").removePrefix("The ").replace(Regex("""\s*\(Sanctions\).*"""), ""),
                    country = (listOf(col(primary, h, "Current believed flag of ship")).filter { it.isNotEmpty() } +
                        rows.map { col(it, h, "Address Country") }.filter { it.isNotEmpty() }.distinct()).take(3).joinToString(", "),
                    imo = rows.map { col(it, h, "IMO number").filter(Char::isDigit) }.firstOrNull { it.length == 7 } ?: "",
                    domains = (rows.flatMap { websites(col(it, h, "Website")) } +
                        rows.flatMap { contacts(col(it, h, "Email address")) }).distinct(),
                    remarks = shorten(
                        listOf(
                            col(primary, h, "Sanctions Imposed").replace("|", ", "),
                            col(primary, h, "Current owner/operator (s)").let { if (it.isNotEmpty()) "Owner/operator: $it" else "" },
                            col(primary, h, "Parent company").let { if (it.isNotEmpty()) "Parent: $it" else "" },
                            col(primary, h, "Other Information"),
                        ),
                    ),
                ),
            )
        }

        // Rows with a blank Unique ID are skipped. A new id flushes the previous group before the
        // row starts the next one.
        while (true) {
            val r = csv.record() ?: break
            val id = col(r, h, "Unique ID")
            if (id.isEmpty()) continue
            if (id != lastId) { flush(); lastId = id }
            group.add(r)
        }
        // The final group has no following id to trigger it, so it is flushed here.
        flush()
    }

    // ---------------------------------------------------------------- EU consolidated list (CSV)

    /** EU consolidated list CSV (';'-separated, header row; consecutive rows with the same Entity_LogicalId are one party). */
    fun eu(reader: Reader, emit: (Listed) -> Unit) {
        val csv = CsvReader(reader, ';')
        // Empty input returns at once, and the first record is always taken as the header.
        val head = csv.record() ?: return
        val h = head.withIndex().associate { it.value.trim() to it.index }
        var group = mutableListOf<List<String>>()
        var lastId = ""

        fun flush() {
            if (group.isEmpty()) return
            val rows = group
            group = mutableListOf()
            val f = rows[0]
            val names = rows.map { col(it, h, "NameAlias_WholeName") }.filter { it.isNotEmpty() }.distinct()
            // Groups with no whole names are dropped. Otherwise the first distinct name in row
            // order becomes the name and the rest become aliases.
            if (names.isEmpty()) return
            // Only rows typed "imo", ignoring case, are used. The leading digits of each number
            // are kept, and the first result with exactly seven digits wins.
            val imo = rows.filter { col(it, h, "Identification_TypeCode").equals("imo", true) }
                .map { col(it, h, "Identification_Number").takeWhile(Char::isDigit) }
                .firstOrNull { it.length == 7 } ?: ""
            val contact = rows.map { col(it, h, "Address_ContactInfo") }.filter { it.isNotEmpty() }.distinct()
            // Remarks carry escaped line breaks.
            val remark = col(f, h, "Entity_Remark").replace("\\\\n", " ").replace("\\n", " ")
            // The escaped breaks are replaced double-backslash form first, so no stray backslash
            // is left behind. IMO falls back to Imo.find on the remark. Domains combine loose
            // website hits from the contact cells with e-mails found in the contact cells and the
            // remark.
            emit(
                Listed(
                    source = ListSource.EU,
                    id = col(f, h, "Entity_LogicalId"),
                    type = when {
                        // Subject type "P" means a person. Otherwise a valid identification IMO
                        // makes a vessel, and anything else is an entity.
                        col(f, h, "Entity_SubjectType") == "P" -> PartyType.PERSON
                        Imo.valid(imo) -> PartyType.VESSEL
                        else -> PartyType.ENTITY
                    },
                    name = names[0],
                    aliases = names.drop(1),
                    programs = col(f, h, "Entity_Regulation_Programme"),
                    country = rows.map { col(it, h, "Address_CountryDescription") }.filter { it.isNotEmpty() }
                        .distinct().take(3).joinToString(", "),
                    imo = imo.ifEmpty { Imo.find(remark).firstOrNull() ?: "" },
                    domains = (contact.flatMap { websites(it, loose = true) } +
                        contacts(*contact.toTypedArray(), remark)).distinct(),
                    remarks = shorten(listOf(col(f, h, "Entity_EU_ReferenceNumber"), remark)),
                ),
            )
        }

        // Same grouping as the UK parser: a blank id is skipped, and a changed id flushes the
        // previous party.
        while (true) {
            val r = csv.record() ?: break
            val id = col(r, h, "Entity_LogicalId")
            if (id.isEmpty()) continue
            if (id != lastId) { flush(); lastId = id }
            group.add(r)
        }
        // Emits the last buffered party.
        flush()
    }

    // ---------------------------------------------------------------- UN consolidated XML  (XML)
    // <INDIVIDUAL> / <ENTITY> records with name parts, aliases, addresses and nationality.

    fun un(parser: XmlPullParser, emit: (Listed) -> Unit) {
        // Holds the text of the current record's direct children. Builders are used because one
        // element's text may arrive in several TEXT events.
        val fields = HashMap<String, StringBuilder>()
        var aliases = mutableListOf<String>()
        var countries = mutableListOf<String>()
        // Holds the tag of the open INDIVIDUAL or ENTITY record, or null between records.
        var record: String? = null
        val path = ArrayList<String>() // element names, root → current
        fun value(k: String) = fields[k]?.toString()?.trim().orEmpty()

        // Starts from the parser's current event, so the caller decides where reading begins.
        var event = parser.eventType
        while (event != XmlPullParser.END_DOCUMENT) {
            when (event) {
                XmlPullParser.START_TAG -> {
                    val n = parser.name ?: ""
                    path.add(n)
                    // Entering a record clears fields and replaces the alias and country lists
                    // left over from the previous record.
                    if (n == "INDIVIDUAL" || n == "ENTITY") {
                        record = n
                        fields.clear(); aliases = mutableListOf(); countries = mutableListOf()
                    }
                }
                // Text outside a record is ignored.
                XmlPullParser.TEXT -> if (record != null && path.isNotEmpty()) {
                    val t = parser.text
                    val tag = path.last()
                    // The parent is "" when only one element is open.
                    val parent = path.getOrElse(path.size - 2) { "" }
                    when {
                        // The first matching branch wins, so aliases, address countries and
                        // nationality values are taken before the direct-child rule can see them.
                        tag == "ALIAS_NAME" -> t.trim().takeIf { it.isNotEmpty() }?.let { aliases.add(it) }
                        // Matches a COUNTRY whose parent element name ends in "_ADDRESS".
                        tag == "COUNTRY" && parent.endsWith("_ADDRESS") -> t.trim().takeIf { it.isNotEmpty() }?.let { countries.add(it) }
                        tag == "VALUE" && parent == "NATIONALITY" -> t.trim().takeIf { it.isNotEmpty() }?.let { countries.add(it) }
                        // Only text from direct children of the record element, such as
                        // FIRST_NAME, is stored. Deeper text that no rule above matched is
                        // dropped.
                        path.size >= 2 && parent == record -> fields.getOrPut(tag) { StringBuilder() }.append(t)
                    }
                }
                XmlPullParser.END_TAG -> {
                    val n = parser.name ?: ""
                    // The path is popped before the check, and only the record's own closing tag
                    // finishes it.
                    path.removeLastOrNull()
                    if (n == record && record != null) {
                        // A record whose name parts are all empty emits nothing.
                        val name = listOf("FIRST_NAME", "SECOND_NAME", "THIRD_NAME", "FOURTH_NAME")
                            .map { value(it) }.filter { it.isNotEmpty() }.joinToString(" ")
                        if (name.isNotEmpty()) {
                            val comments = value("COMMENTS1")
                            val type = when {
                                n == "INDIVIDUAL" -> PartyType.PERSON
                                // A non-individual becomes a vessel when Imo.find finds anything
                                // in COMMENTS1.
                                Imo.find(comments).isNotEmpty() -> PartyType.VESSEL
                                else -> PartyType.ENTITY
                            }
                            // The id is REFERENCE_NUMBER, falling back to DATAID. Aliases exclude
                            // the joined name.
                            emit(
                                Listed(
                                    source = ListSource.UN,
                                    id = value("REFERENCE_NUMBER").ifEmpty { value("DATAID") },
                                    type = type,
                                    name = name,
                                    aliases = aliases.distinct() - name,
                                    programs = value("UN_LIST_TYPE"),
                                    country = countries.distinct().take(3).joinToString(", "),
                                    imo = Imo.find(comments).firstOrNull().orEmpty(),
                                    domains = (websites(comments, loose = true) +
                                        contacts(comments)).distinct(),
                                    remarks = shorten(listOf(value("REFERENCE_NUMBER"), comments)),
                                ),
                            )
                        }
                        // Cleared so that text after the record is ignored until the next record
                        // opens.
                        record = null
                    }
                }
            }
            event = parser.next()
        }
    }

    // ---------------------------------------------------------------- OpenSanctions simple CSV
    // Lower-cased header; multi-valued columns are ';'-separated.

    fun openSanctionsSimple(reader: Reader, source: ListSource, emit: (Listed) -> Unit) {
        val csv = CsvReader(reader)
        val head = csv.record() ?: return
        // Header keys are lowercased, so every lookup below uses lowercase column names.
        val h = head.withIndex().associate { it.value.trim().lowercase() to it.index }
        fun build(r: List<String>): Listed? {
            val name = col(r, h, "name")
            if (name.isEmpty()) return null
            val schema = col(r, h, "schema").lowercase()
            // "address" rows are skipped entirely, and unknown schemas become ENTITY.
            val type = when (schema) {
                "person" -> PartyType.PERSON
                "vessel" -> PartyType.VESSEL
                "aircraft", "airplane" -> PartyType.AIRCRAFT
                "address" -> return null
                else -> PartyType.ENTITY
            }
            val ids = col(r, h, "identifiers")
            // Uses the first Imo.find hit in the whole identifiers cell. Otherwise it takes the
            // first ';'-separated identifier that Imo.valid accepts, or empty.
            var imo = Imo.find(ids).firstOrNull() ?: ids.split(';').map { it.trim() }.filter { it.isNotEmpty() }
                .firstOrNull { Imo.valid(it) }.orEmpty()
            val emails = col(r, h, "emails").split(';').map { it.trim() }.filter { it.isNotEmpty() }.distinct()
            // A missing id becomes "SOURCE:hash" of the name, so id-less rows with the same name
            // share an id. Programs keep the first two distinct values, and domains come only from
            // the emails column.
            return Listed(
                source = source,
                id = col(r, h, "id").ifEmpty { "${source.name}:${name.hashCode()}" },
                type = type,
                name = name,
                aliases = col(r, h, "aliases").split(';').map { it.trim() }.filter { it.isNotEmpty() }.distinct(),
                programs = col(r, h, "sanctions").split(';').map { it.trim() }.filter { it.isNotEmpty() }
                    .distinct().take(2).joinToString(", "),
                country = col(r, h, "countries").split(';').map { it.trim() }.filter { it.isNotEmpty() }
                    .distinct().take(3).joinToString(", "),
                imo = imo,
                domains = contacts(*emails.toTypedArray()).distinct(),
                remarks = shorten(listOf(col(r, h, "addresses"), col(r, h, "birth_date"))),
            )
        }
        // Stops at end of input. Rows for which build returns null are skipped.
        while (true) { build(csv.record() ?: break)?.let(emit) ?: Unit }
    }

    // ---------------------------------------------------------------- Helpers

    private fun col(f: List<String>, h: Map<String, Int>, name: String): String =
        h[name]?.let { f.getOrNull(it) }?.trim() ?: ""

    /**
     * Trims the parts, drops empty ones, joins them with " · ", collapses whitespace including
     * line breaks and caps the result at 600 characters: ["A", "", " B\nC"] gives "A · B C".
     */
    private fun shorten(parts: List<String>): String =
        parts.map { it.trim() }.filter { it.isNotEmpty() }
            .joinToString(" · ").replace(Regex("""\s+"""), " ").take(600)
}

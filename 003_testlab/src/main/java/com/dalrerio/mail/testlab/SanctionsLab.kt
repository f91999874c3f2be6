/*
 * Offers one fixed set of made-up sanctions listings for tests, either as a MemoryIndex or as CSV
 * text rendered from the same list, so both paths see the same parties. Every listing uses the
 * first ListSource constant.
 */
package com.dalrerio.mail.testlab

import com.dalrerio.mail.core.sanctions.ListSource
import com.dalrerio.mail.core.sanctions.Listed
import com.dalrerio.mail.core.sanctions.MemoryIndex
import com.dalrerio.mail.core.sanctions.PartyType

/**
 * Sanctions fixture with made-up vessels, entities and a person; the IMO
 * values are built to carry a valid check digit.
 */
object SanctionsLab {
    /**
     * These are initialized in declaration order, before listings reads them, so they must stay
     * above it.
     */
    val KURDOS_IMO: String = Imo.withCheckDigit(931_245)
    val BLUE_HORIZON_IMO: String = Imo.withCheckDigit(928_811)

    /**
     * LAB-1 carries its former name both as an alias and as a remark, while LAB-4 and LAB-5 carry
     * only a name.
     */
    val listings: List<Listed> = listOf(
        Listed(
            source = ListSource.entries.first(),
            id = "LAB-1",
            type = PartyType.VESSEL,
            name = "KURDOS III",
            aliases = listOf("KURDOS 3", "SEA PEARL STAR"),
            imo = KURDOS_IMO,
            remarks = "Former name SEA PEARL STAR",
        ),
        Listed(
            source = ListSource.entries.first(),
            id = "LAB-2",
            type = PartyType.VESSEL,
            name = "BLUE HORIZON",
            imo = BLUE_HORIZON_IMO,
        ),
        Listed(
            source = ListSource.entries.first(),
            id = "LAB-3",
            type = PartyType.ENTITY,
            name = "Zarvandi Petroleum Trading FZE",
            aliases = listOf("Zarvandi Petroleum"),
            domains = listOf("zarvandi-petro.example.net"),
        ),
        Listed(
            source = ListSource.entries.first(),
            id = "LAB-4",
            type = PartyType.ENTITY,
            name = "Global Energy Trading LLC",
        ),
        Listed(
            source = ListSource.entries.first(),
            id = "LAB-5",
            type = PartyType.PERSON,
            name = "Aleksandr Demovich Testov",
        ),
    )

    /**
     * Builds a new index on every call instead of reusing one.
     */
    fun index(): MemoryIndex = MemoryIndex(listings)

    /** The listings as quoted CSV rows under the simple CSV header. */
    fun simpleCsv(): String = buildString {
        // Ten columns, so each row below must supply exactly ten fields in this order.
        appendLine("id,schema,name,aliases,identifiers,emails,sanctions,countries,addresses,birth_date")
        listings.forEach { l ->
            val schema = when (l.type) {
                // ENTITY, and any other type besides VESSEL and PERSON, falls through to Company.
                PartyType.VESSEL -> "Vessel"
                PartyType.PERSON -> "Person"
                else -> "Company"
            }
            // Each field is quoted with inner quotes doubled, so commas in names and the
            // ';'-joined aliases stay in one column. For example, KURDOS III gets "KURDOS 3;SEA
            // PEARL STAR" and an identifiers field of "IMO " followed by its number. Domains
            // become info@ addresses, sanctions is always LAB, and the last three columns are
            // empty.
            appendLine(
                listOf(
                    l.id,
                    schema,
                    l.name,
                    l.aliases.joinToString(";"),
                    l.imo.let { if (it.isEmpty()) "" else "IMO $it" },
                    l.domains.joinToString(";") { "info@$it" },
                    "LAB",
                    "",
                    "",
                    "",
                ).joinToString(",") { field ->
                    "\"${field.replace("\"", "\"\"")}\""
                },
            )
        }
    }
}

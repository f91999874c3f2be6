package com.dalrerio.mail.core.records

/**
 * The register catalogue. Each register is a named stream of events in the record chain; this
 * names, groups and catalogues those streams.
 *
 * A register present in the chain but absent here still displays via [info].
 */
object Registers {

    /**
     * Codes must stay unique across ALL, because info() and present() match on code and the first
     * matching row wins.
     */
    data class Info(
        val code: String,
        val name: String,
        val group: String,
        /** Default retention (years). */
        val defaultYears: Int,
        /** Whether the register's retention may be run to disposal. */
        val disposable: Boolean = true,
    )

    // --- The disposals register.
    const val DISPOSALS = "DSP"
    // --- The retention register; it is never itself disposable.
    const val RETENTION = "RET"

    /** The full named catalogue, grouped. */
    val ALL: List<Info> = listOf(
        // --- Audit ---
        Info("CR", "Correspondence", "Audit", 7),
        Info("AP", "Approvals", "Audit", 7),
        Info("RV", "Voided reference IDs", "Audit", 7),
        // --- Acknowledgements ---
        Info("AK", "Acknowledgements asked", "Acknowledgements", 5),
        Info("AKR", "Acknowledgements received", "Acknowledgements", 5),
        Info("AKF", "Acknowledgement reminders", "Acknowledgements", 5),
        Info("AKG", "Acknowledgements given", "Acknowledgements", 5),
        // --- Sanctions ---
        Info("SC", "Screenings", "Sanctions", 5),
        Info("WL", "Watchlist", "Sanctions", 5),
        Info("SCC", "Sanctions cases", "Sanctions", 5),
        // --- Company ---
        Info("OC", "Company structure and deletions", "Company", 10),
        Info("MDL", "Mailbox deletion audit", "Company", 10, disposable = false),
        Info("DPA", "DPA line", "Company", 10),
        // --- Security ---
        Info("NET", "Network and access", "Security", 3),
        Info("SEC", "Security events", "Security", 3),
        Info("AI", "AI use", "Security", 3),
        Info("AU", "Auditor IDs", "Security", 10, disposable = false),
        Info("AUL", "Auditor activity", "Security", 10, disposable = false),
        // --- Setup ---
        Info("SU", "Setup changes", "Setup", 10),
        Info("PD", "Profile details (certificates, insurance, parties)", "Setup", 10),
        Info("RF", "Reference formats", "Setup", 10, disposable = false),
        // --- Records (retention's own streams + records admin) ---
        Info(RETENTION, "Retention periods", "Records", 99, disposable = false),
        Info(DISPOSALS, "Disposals", "Records", 99, disposable = false),
        Info("BK", "Backups and restore drills", "Records", 10),
        Info("EV", "Evidence packs made", "Records", 99, disposable = false),
        Info("SYS", "System events", "Records", 10, disposable = false),
        // --- Owner (the licensing side, recorded in the chain too) ---
        Info("EM", "Licences issued", "Owner", 10, disposable = false),
        Info("EMC", "Licence customers", "Owner", 10, disposable = false),
        Info("EMS", "Licence seat lines (new, top-up, renewal)", "Owner", 10, disposable = false),
        Info("EMF", "Licence files issued", "Owner", 10, disposable = false),
        Info("EMV", "Licensed vessels (by IMO)", "Owner", 10, disposable = false),
        Info("EMR", "Licences revoked", "Owner", 10, disposable = false),
        Info("EMA", "Licence applications", "Owner", 10, disposable = false),
        Info("EMQ", "Pro forma invoices", "Owner", 10, disposable = false),
        Info("EMP", "Payments confirmed", "Owner", 10, disposable = false),
        Info("EMO", "Seller details for pro formas", "Owner", 10, disposable = false),
        Info("SR", "Support requests", "Owner", 5),
        // --- Security (continued) ---
        Info("KX", "Key expiry warnings", "Security", 3),
    )

    /** The catalogue row for a code — never null: an uncatalogued register falls back to an
     *  "Other" row named by its code, with a 7-year default. */
    fun info(code: String): Info =
        ALL.firstOrNull { it.code == code } ?: Info(code, code, "Other", 7)

    /** The registers actually present on this chain, catalogued, in catalogue order, with any
     *  unknown codes appended in the order they first appear in the chain. */
    fun present(chain: RecordChain): List<Info> {
        // A LinkedHashSet drops repeated codes but keeps the order each code first appears in the
        // chain, which the unknown tail relies on. For a chain with registers ZZ, SC, ZZ, CR the
        // result is CR, SC, then ZZ as an "Other" row.
        val have = chain.all().mapTo(LinkedHashSet()) { it.register }
        // Filtering ALL rather than the chain gives catalogue order whatever order the chain
        // holds.
        val known = ALL.filter { it.code in have }
        // Each unknown code appears once because it comes from the set. Its fallback row from
        // info() keeps the default disposable = true and a 7-year retention.
        val unknown = have.filter { code -> ALL.none { it.code == code } }.map { info(it) }
        // An empty chain yields an empty list.
        return known + unknown
    }
}

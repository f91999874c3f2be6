package com.dalrerio.mail.core.sanctions

/**
 * Where each list comes from.
 *
 * Each source has a default URL and can be given another one.
 */
data class ListUrls(
    /** Prefix under which the OFAC export files are fetched. */
    val ofacBase: String =
        "https://sanctionslistservice.ofac.treas.gov/api/PublicationPreview/exports/",
    val uk: String = "https://sanctionslist.fcdo.gov.uk/docs/UK-Sanctions-List.csv",
    val un: String = "https://scsanctions.un.org/resources/xml/en/consolidated.xml",
    val eu: String =
        "https://webgate.ec.europa.eu/fsd/fsf/public/files/csvFullSanctionsList_1_1/content" +
            "?token=dG9rZW4tMjAxNw",
    /** The UAE Local Terrorist List, as OpenSanctions republishes it. */
    val uaeLocal: String =
        "https://data.opensanctions.org/datasets/latest/ae_local_terrorists/targets.simple.csv",
) {
    /**
     * These maps have no COMPANY entry, so looking COMPANY up returns null. DEFAULT_SOURCES comes
     * from DOWNLOADABLE, so a new downloadable source is screened by default unless it is
     * subtracted. Today that gives OFAC, OFAC_CONS, UK, EU and UN, five of the six.
     */
    companion object {
        /** A folder served over http, set by `-Deaglemail.sanctions.lists=http://127.0.0.1:port/`,
         *  holding ofac/SDN.CSV, ofac/ALT.CSV, ofac/CONS_PRIM.CSV, ofac/CONS_ALT.CSV, uk.csv,
         *  eu.csv, consolidated.xml and targets.simple.csv. Null in real use. */
        val localBase: String? get() = System.getProperty("eaglemail.sanctions.lists")?.ifBlank { null }
            ?.let { if (it.endsWith("/")) it else "$it/" }

        /** The lists from [localBase] when it is set, else from the issuers. */
        fun configured(): ListUrls = localBase?.let {
            ListUrls(ofacBase = "${it}ofac/", uk = "${it}uk.csv", un = "${it}consolidated.xml",
                eu = "${it}eu.csv", uaeLocal = "${it}targets.simple.csv")
        } ?: ListUrls()

        /** Where the human can check each list against the issuer, independent of what this app holds. */
        val SOURCE_PAGES = mapOf(
            ListSource.OFAC to "https://sanctionssearch.ofac.treas.gov/",
            ListSource.OFAC_CONS to
                "https://ofac.treasury.gov/consolidated-sanctions-list-non-sdn-lists",
            ListSource.UK to "https://www.gov.uk/government/publications/the-uk-sanctions-list",
            ListSource.EU to
                "https://data.europa.eu/data/datasets/consolidated-list-of-persons-groups-and-" +
                "entities-subject-to-eu-financial-sanctions",
            ListSource.UN to "https://main.un.org/securitycouncil/en/content/un-sc-consolidated-list",
            ListSource.UAE_LOCAL to "https://www.uaeiec.gov.ae/en-us/open-data-list",
        )

        /** The download size we tell people is coming, in megabytes, as a rough figure. */
        val SIZE_MB = mapOf(
            ListSource.OFAC to 7,
            ListSource.OFAC_CONS to 1,
            ListSource.UK to 50,
            ListSource.EU to 25,
            ListSource.UN to 3,
            ListSource.UAE_LOCAL to 1,
        )

        /** What gets screened by default: every downloadable list except the opt-in UAE Local List. */
        val DEFAULT_SOURCES = ListSource.DOWNLOADABLE.toSet() - ListSource.UAE_LOCAL
    }
}

package com.dalrerio.mail.core.sanctions

/** Where a party appears. The [label] is the short name of the list. */
enum class ListSource(
    val label: String,
    /** The issuing authority, spelled out. The short [label] stays for the compact listing. */
    val authority: String,
) {
    OFAC("OFAC SDN", "United States, Treasury (OFAC) Specially Designated Nationals"),
    OFAC_CONS("OFAC other lists", "United States, Treasury (OFAC) consolidated non-SDN lists"),
    UK("UK", "United Kingdom, FCDO / OFSI Sanctions List"),
    EU("EU", "European Union consolidated financial sanctions list"),
    UN("UN", "United Nations Security Council consolidated list (also applied by the UAE)"),
    UAE_LOCAL("UAE Local List", "United Arab Emirates (EOCN) Local Terrorist List, via OpenSanctions"),
    /**
     * COMPANY is the one source not downloaded, so it is left out of DOWNLOADABLE. Any other
     * constant added here becomes downloadable.
     */
    COMPANY("Company blocklist", "Names, vessels and domains your own company will not deal with");

    /** Lists the app downloads itself. The company blocklist is not downloaded. */
    val downloadable: Boolean get() = this != COMPANY

    /**
     * DOWNLOADABLE is a getter, so each read builds a fresh list. Its order follows the order the
     * constants are declared in.
     */
    companion object {
        /** The sources that can be downloaded, in declaration order. */
        val DOWNLOADABLE: List<ListSource> get() = entries.filter { it.downloadable }
    }
}

package com.dalrerio.mail.core.sanctions

/**
 * The fixed AIS / historical-movement red-flag catalogue.
 *
 * A red flag is the start of due diligence, never proof. Each id is the stable tag for
 * its flag.
 */
object AisRedFlags {

    /**
     * Ids must stay unique. title() returns the first entry whose id matches, so a second entry
     * with the same id would never be shown under its own title. If an id changes, title() shows
     * tags carrying the old id as the raw id.
     */
    val FLAGS: List<RedFlag> = listOf(
        RedFlag("ais_gap", "AIS switched off or unexplained gaps",
            "The vessel went dark or its AIS shows gaps the voyage does not explain."),
        RedFlag("ais_spoof", "AIS manipulation or identity mismatch",
            "The name, IMO, MMSI or flag broadcast do not match, or the position looks spoofed."),
        RedFlag("sts", "Ship-to-ship transfer",
            "Cargo moved ship-to-ship, especially at anchorages off Khor Fakkan or Fujairah."),
        RedFlag("flag_hop", "Frequent flag changes",
            "Three or more changes of flag in the last twelve months (flag hopping)."),
        RedFlag("insurer", "Unknown or unverifiable insurer",
            "No recognised P&I cover, or the insurer and class cannot be confirmed."),
        RedFlag("route", "Route or documents inconsistent",
            "The voyage, cargo papers or stated origin do not add up, or point to a sanctioned place."),
        RedFlag("owner", "Opaque or newly-formed ownership",
            "The owner or manager is newly formed, hard to identify, or changed recently."),
    )

    /** Display title for a flag id (the raw id if somehow unknown). */
    fun title(id: String): String = FLAGS.firstOrNull { it.id == id }?.title ?: id
}

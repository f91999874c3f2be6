/*
 * Identifies who a report is from and builds a "from" line for a vessel.
 */
package com.dalrerio.mail.vessel

/** Who a report is made out from. */
data class Persona(
    val id: String,
    val rank: String,
    val name: String = "",
    val signature: String = "",
) {
    fun fromName(vessel: VesselProfile): String {
        val who = if (rank.isNotBlank()) rank else name
        // Blank parts drop out: rank Master with a blank vessel name gives just Master.
        return listOf(who, vessel.displayName).filter { it.isNotBlank() }.joinToString(", ")
    }
}

/*
 * Holds a vessel's settings as an immutable record whose defaults describe an unset profile, and
 * derives a display name, a set check and a report-list lookup from it.
 */
package com.dalrerio.mail.vessel

data class VesselProfile(
    val name: String = "",
    val prefix: String = "MV",
    val imo: String = "",
    val callSign: String = "",
    val flag: String = "",
    val operator: String = "",
    val master: String = "",
    val voyage: String = "",
    val securityEmail: String = "",
    /** GMT offset in minutes. */
    val zoneMinutes: Int = 0,
    val clockChanges: List<ClockChange> = emptyList(),
    val personas: List<Persona> = emptyList(),
    val lists: List<ReportList> = emptyList(),
    val lastValues: Map<String, Map<String, String>> = emptyMap(),
    /** Mail account id; "" = unset. */
    val accountId: String = ""
) {
    /**
     * Blank parts are dropped before joining, so prefix "MV" with a blank name gives "MV", and two
     * blank parts give "".
     */
    val displayName: String
        get() = listOf(prefix, name).filter { it.isNotBlank() }.joinToString(" ")

    /**
     * Only the name counts here, so the default "MV" prefix alone never marks a profile as set.
     */
    val isSet: Boolean
        get() = name.isNotBlank()

    /** First list whose report id matches [reportId], or null. */
    fun listFor(reportId: String): ReportList? =
        lists.firstOrNull { it.reportId == reportId }
}

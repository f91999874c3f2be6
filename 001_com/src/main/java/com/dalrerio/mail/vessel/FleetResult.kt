/*
 * Bundles one screening run's kind, time, entries, flags and summary, with counts of flags by
 * severity.
 */
package com.dalrerio.mail.vessel

/** The reading for one screening run. */
data class FleetResult(
    val kind: ReportKind,
    val time: Long,
    val entries: List<ScreenEntry>,
    val flags: List<ScreenFlag>,
    val summary: String,
) {
    /**
     * Recounted from flags on every read.
     */
    val alerts get() = flags.count { it.severity == ScreenSeverity.ALERT }
    val checks get() = flags.count { it.severity == ScreenSeverity.CHECK }
}

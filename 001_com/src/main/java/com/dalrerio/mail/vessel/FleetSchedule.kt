package com.dalrerio.mail.vessel

/**
 * Gathers every dated thing from a screening reading into simple dated events.
 */
object FleetSchedule {

    /**
     * Entries whose headline date won't parse still contribute their dated rows.
     */
    fun events(result: FleetResult): List<FleetEvent> {
        val out = mutableListOf<FleetEvent>()
        for (e in result.entries) {
            val vessel = e.name
            // the headline date becomes the vessel's main timeline event
            FleetChecks.parseDate(e.date)?.let { d ->
                out += FleetEvent(
                    vessel,
                    listOf(vessel, e.headline.ifBlank { result.kind.label }).filter { it.isNotBlank() }.joinToString(" — "),
                    d, e.headline
                )
            }
            // any row whose value holds a date we could read becomes its own event
            for (row in e.rows) {
                // Every row value is tried as a date; rows without one are skipped.
                FleetChecks.parseDate(row.value)?.let { d ->
                    out += FleetEvent(vessel, "$vessel — ${row.label}", d, "From ${result.kind.label.lowercase()} screening.")
                }
            }
        }
        // de-duplicate the same thing showing on the same day, then order soonest first
        return out.distinctBy { listOf(it.vessel, it.title, it.whenMillis / 86_400_000L) }
            .sortedBy { it.whenMillis }
    }
}

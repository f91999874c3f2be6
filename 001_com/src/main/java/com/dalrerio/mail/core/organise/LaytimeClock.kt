package com.dalrerio.mail.core.organise

import com.dalrerio.mail.core.ai.Laytime
import kotlinx.serialization.Serializable

/**
 * Laytime clock for a port call: the terms it runs under, the moment NOR was
 * tendered, and the spans during which the clock was stopped.
 */
@Serializable
data class LaytimeClock(
    val id: String = "",
    val fileId: String = "",
    val port: String,

    val norTendered: Long,
    val allowedHours: Double,
    val turnTimeHours: Double = 6.0,
    val demurragePerDay: Double,
    val despatchPerDay: Double = 0.0,
    val onceOnDemurrage: Boolean = true,
    val currency: String = "USD",

    /** Periods during which the clock did not run. */
    val stoppages: List<Span> = emptyList(),

    val completed: Long? = null,
    val created: Long = 0,
) {
    /**
     * Rebuilt from the stored fields on every read, so it always reflects the current copy; having
     * no backing field, it is left out of serialization and needs no migration when Laytime.Terms
     * changes.
     */
    val terms get() = Laytime.Terms(
        allowedHours = allowedHours,
        turnTimeHours = turnTimeHours,
        demurragePerDay = demurragePerDay,
        despatchPerDay = despatchPerDay,
        onceOnDemurrage = onceOnDemurrage,
        currency = currency,
    )

    /** A stoppage from [start] to [end], with its reason. */
    @Serializable
    data class Span(val start: Long, val end: Long, val why: String = "")
}

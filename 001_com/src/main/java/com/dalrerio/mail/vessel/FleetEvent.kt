package com.dalrerio.mail.vessel

/** A dated event found in a report. */
data class FleetEvent(
    val vessel: String,
    val title: String,   // "VLCC Aurora: ETA Fujairah 3 Aug"
    val whenMillis: Long,
    val note: String,
)

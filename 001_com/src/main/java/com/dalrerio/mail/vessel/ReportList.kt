package com.dalrerio.mail.vessel

/**
 * The recipients of a report.
 */
data class ReportList(
    val reportId: String,
    val to: String,
    val cc: String = "",
)

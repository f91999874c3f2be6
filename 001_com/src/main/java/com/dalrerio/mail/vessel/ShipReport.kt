package com.dalrerio.mail.vessel

/**
 * A report template: an id, a title, a short description and the fields to
 * fill in.
 */
data class ShipReport(
    val id: String,
    val title: String,
    val blurb: String,
    val fields: List<ReportField>,
    val confirm: String = "",
    val more: Boolean = false
)

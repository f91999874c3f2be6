package com.dalrerio.mail.vessel

/**
 * One column of a report.
 */
data class ReportField(
    val id: String,             // stable key per report (e.g. "depart")
    val label: String,          // column heading
    val kind: FieldKind = FieldKind.TEXT,
    val hint: String = "",      // what to put here
    val required: Boolean = false,
    val carry: Boolean = false
)

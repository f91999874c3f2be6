package com.dalrerio.mail.core.plan

/**
 * A form field: its key, label, whether it is required, a hint, and a
 * check that returns an error message or null when the value is fine.
 */
data class DetailField(
    val key: String,
    val label: String,
    val required: Boolean,
    val hint: String = "",
    val check: (String) -> String? = { null },
)

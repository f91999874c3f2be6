package com.dalrerio.mail.about

/**
 * One published version of Eagle Mail. [highlights] is a flat summary list; [features] and
 * [fixes] are optional and empty by default.
 */
data class Release(
    val version: String,
    val build: Int,
    val date: String,
    val highlights: List<String>,
    val features: List<String> = emptyList(),
    val fixes: List<String> = emptyList(),
)

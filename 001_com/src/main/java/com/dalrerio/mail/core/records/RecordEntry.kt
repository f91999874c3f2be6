package com.dalrerio.mail.core.records

import kotlinx.serialization.Serializable

/**
 * One entry in a register's chain of records, linked through [prev] and [hash].
 */
@Serializable
data class RecordEntry(
    val seq: Long,
    val at: Long,
    val register: String,
    val id: String,
    val by: String,
    val data: Map<String, String>,
    val prev: String,
    val hash: String,
)

package com.dalrerio.mail.desktop

import com.dalrerio.mail.core.ai.DailyRow
import kotlinx.serialization.Serializable

/** A daily entry; raw fields are kept as ordered [[field, value]] pairs. */
@Serializable data class DailyEntry(
    val date: String,
    val from: String,
    val fields: List<List<String>>,   // [[field,value], ...]
    val at: Long = 0L,
    val source: String = "",
) { fun row() = DailyRow(date, from, fields.mapNotNull { if (it.size == 2) it[0] to it[1] else null }) }

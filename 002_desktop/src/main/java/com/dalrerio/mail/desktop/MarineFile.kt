package com.dalrerio.mail.desktop

import kotlinx.serialization.Serializable

/** Marine kayıtlarının (noon, SOF, günlük) serileştirilebilir dosya içeriği. */
@Serializable
internal data class MarineFile(
    val noon: List<NoonEntry> = emptyList(),
    val sofs: List<SofEntry> = emptyList(),
    val daily: List<DailyEntry> = emptyList(),
)

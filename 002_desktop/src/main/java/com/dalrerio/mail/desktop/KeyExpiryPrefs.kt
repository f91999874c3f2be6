package com.dalrerio.mail.desktop

import com.dalrerio.mail.core.plan.ExpiryWarnings
import kotlinx.serialization.Serializable

// The persisted renewal-warning state: the chosen schedule, the last warning
// day sent per key, and when signing stops.
@Serializable
data class KeyExpiryPrefs(
    val schedule: List<Int> = ExpiryWarnings.STANDARD,
    val lastWarned: Map<String, Int> = emptyMap(),
    val signingEnds: Long = 0,
)

package com.dalrerio.mail.vessel

// A flagged item: its severity, the vessel it concerns, a title and the detail.
data class ScreenFlag(
    val severity: ScreenSeverity,
    val vessel: String,
    val title: String,
    val detail: String
)

package com.dalrerio.mail.desktop

/** What the queue shows — the waiting list, everything, or the company rules. */
internal enum class AckTab(val label: String) { OPEN("Waiting"), ALL("All"), RULES("Company rules") }

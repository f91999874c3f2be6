package com.dalrerio.mail.core.ai

/** An action with a title, its detail lines, and whether it is destructive. */
data class PendingAction(val title: String, val lines: List<String>, val destructive: Boolean)

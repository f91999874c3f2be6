/*
 * Holds a briefing as one overview text, its triage items, and a byAi flag.
 */
package com.dalrerio.mail.core.ai

data class Brief(val overview: String, val items: List<TriageItem>, val byAi: Boolean)

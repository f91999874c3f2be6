package com.dalrerio.mail.vessel

/** One entry in the screen: what the AI read from a source. */
data class ScreenEntry(
    val vessel: String,
    val headline: String = "",
    val date: String = "",
    val rows: List<ScreenRow> = emptyList(),
) {
    /** Entry name; never blank. */
    val name: String get() = vessel.ifBlank { "Unnamed vessel" }

    /** The value the AI found for [label], ignoring case, or null when it has none. */
    fun row(label: String): String? =
        rows.firstOrNull { it.label.equals(label, ignoreCase = true) }?.value
}

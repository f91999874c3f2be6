package com.dalrerio.mail.core.organise

import kotlinx.serialization.Serializable

// Colour-coded category label: a name plus a hex colour.
@Serializable
data class Category(val name: String, val colour: String) {
    /**
     * Each DEFAULTS colour is one of the COLOURS hex values, so every default category has a
     * display name; keep the two lists in step when editing either.
     */
    companion object {
        // Available colours as hex value to display name, in order.
        val COLOURS: List<Pair<String, String>> = listOf(
            "#D93025" to "Red",
            "#F29900" to "Orange",
            "#F9D71C" to "Yellow",
            "#188038" to "Green",
            "#1A73E8" to "Blue",
            "#9334E6" to "Purple",
            "#5F6368" to "Grey",
        )

        // Default categories.
        val DEFAULTS: List<Category> = listOf(
            Category("Urgent",            "#D93025"),
            Category("For the manager",   "#F29900"),
            Category("Port",              "#1A73E8"),
            Category("Charterer",         "#188038"),
            Category("Personal",          "#9334E6"),
        )
    }
}

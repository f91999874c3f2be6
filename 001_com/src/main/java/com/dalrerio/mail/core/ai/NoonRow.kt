package com.dalrerio.mail.core.ai

/**
 * One Noon Report row. Every field defaults to blank, so a partial row can still be built; [byAi]
 * marks rows whose values were extracted by the AI.
 */
data class NoonRow(
    val vessel: String = "",
    val date: String = "",
    val position: String = "",
    val course: String = "",
    val speed: String = "",
    val distance: String = "",
    val toGo: String = "",
    val eta: String = "",
    val robFuel: String = "",
    val robDiesel: String = "",
    val robWater: String = "",
    val consumption: String = "",
    val weather: String = "",
    val remarks: String = "",
    /** Set when the values were extracted by the AI. */
    val byAi: Boolean = false,
) {
    /** A usable row has at least two non-blank core fields (position, speed, distance, ETA, ROB fuel,
     *  consumption). */
    val isUsable: Boolean get() = listOf(position, speed, distance, eta, robFuel, consumption).count { it.isNotBlank() } >= 2

    /** A CSV line in [CSV_HEADER] order, every value quoted with inner quotes doubled (values can
     *  contain commas). */
    fun csvLine(): String = listOf(date, vessel, position, course, speed, distance, toGo, eta,
        robFuel, robDiesel, robWater, consumption, weather, remarks)
        .joinToString(",") { "\"" + it.replace("\"", "\"\"") + "\"" }

    companion object {
        /**
         * Column order here must match the list order in csvLine (Date before Vessel). Changing
         * one without the other shifts every column. Header names are written unquoted, so none
         * may contain a comma.
         */
        const val CSV_HEADER = "Date,Vessel,Position,Course,Speed (kn),Distance (nm),To go (nm),ETA,ROB fuel,ROB diesel,ROB FW,Consumption,Weather,Remarks"
    }
}

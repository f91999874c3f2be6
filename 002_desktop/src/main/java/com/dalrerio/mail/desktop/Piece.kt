package com.dalrerio.mail.desktop

/** One element of a reference, with the label shown for it. */
enum class Piece(val label: String) {
    /**
     * Declaration order sets ordinal and entries order; label is display text only.
     */
    FIXED("Short name"),
    SITE("Vessel or office code"),
    DEPT("Department"),
    YEAR("Year"),
    MONTH("Month"),
    NUMBER("Running number"),
}

/*
 * Names the sort orders, each paired with the label shown for it.
 */
package com.dalrerio.mail.desktop

private enum class Sort(val label: String) {
    DATE("Newest first"),
    OLDEST("Oldest first"),
    FROM("From"),
    SUBJECT("Subject"),
    SIZE("Size"),
    IMPORTANCE("Importance"),
}

/*
 * Serializable record for one filing target, holding its name, kind and matching data such as
 * domains, keys and ship details; every field except name has a default.
 */
package com.dalrerio.mail.core.organise

import kotlinx.serialization.Serializable

@Serializable
data class FileEntry(
    val id: String = "",
    val name: String,
    val kind: Kind = Kind.CLIENT,
    val domains: List<String> = emptyList(),
    val keys: List<String> = emptyList(),
    /** IMO ship number. */
    val imo: String = "",
    val formerNames: List<String> = emptyList(),
    val callSign: String = "",
    val created: Long = 0,
    val group: String = "",
) {
    /**
     * Each kind carries a display label, so VESSEL shows as Ship.
     */
    enum class Kind(val label: String) { CLIENT("Client"), PROJECT("Project"), ORDER("Order"), VESSEL("Ship") }
}

package com.dalrerio.mail.core.sanctions

/** One party on the watchlist, as its WL record currently stands. */
data class Watched(
    val id: String,
    val name: String,
    val type: PartyType,
    val imo: String,
    val domain: String,
    val note: String,
    /** List keys matched at the last screening. */
    val hits: List<String>,
    /** List key → why that match was cleared. */
    val cleared: Map<String, String>,
) {
    val party get() = Party(name, type, imo, domain, found = "Watchlist")
}

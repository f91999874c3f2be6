package com.dalrerio.mail.core.sanctions

/** One match between a party and a listed entry. */
data class Hit(
    val party: Party,
    val listed: Listed,
    val matchedName: String,
    val score: Double,
    val strength: Strength,
    val why: String,
    /** Other listed entries for the same entity. */
    val alsoOn: List<Listed> = emptyList(),
) {
    /** Distinct sources, including cross-list confirmations. */
    val sources: String
        get() = (listOf(listed.source) + alsoOn.map { it.source })
            .distinct().joinToString(", ") { it.label }

    /** Every list key this entity appears on. */
    val listedKeys: List<String>
        get() = (listOf(listed) + alsoOn).map { it.key }.distinct()
}

package com.dalrerio.mail.core.sanctions

/** One row's input: an explicit party to screen against the lists. */
data class StemParty(
    val role: String,
    val name: String = "",
    val type: PartyType = PartyType.UNKNOWN,
    val imo: String = "",
    val domain: String = "",
) {
    val blank: Boolean get() = name.isBlank() && imo.isBlank() && domain.isBlank()

    val party: Party get() = Party(
        name = name.trim(),
        type = type,
        imo = imo.filter { it.isDigit() },
        domain = domain.trim().lowercase().removePrefix("www."),
        found = role,
    )
}

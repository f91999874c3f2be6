package com.dalrerio.mail.core.sanctions

/** One party to screen: a name with its type, IMO and domain. */
data class Party(
    val name: String,
    val type: PartyType = PartyType.UNKNOWN,
    val imo: String = "",
    val domain: String = "",
    /** Where they were found, e.g. "Own vessel". */
    val found: String = ""
)

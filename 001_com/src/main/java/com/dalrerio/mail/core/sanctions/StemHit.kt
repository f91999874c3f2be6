package com.dalrerio.mail.core.sanctions

/**
 * A party in a given role, with the list hits found for it.
 */
data class StemHit(
    val role: String,
    val party: Party,
    val hits: List<Hit>
)

/*
 * Supplies a fixed list of eight shipboard rank names in one order.
 */
package com.dalrerio.mail.vessel

/** Shipboard ranks. */
object Ranks {
    val ALL = listOf(
        "Master", "Chief Officer", "Chief Engineer", "Second Engineer",
        "Second Officer", "Third Officer", "ETO", "Chief Cook",
    )
}

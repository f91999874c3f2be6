/*
 * A sealed result with exactly two cases: Intact carries an entry count and head; BrokenAt carries
 * a sequence number and reason.
 */
package com.dalrerio.mail.core.records

sealed class ChainCheck {
    data class Intact(val entries: Long, val head: String) : ChainCheck()
    data class BrokenAt(val seq: Long, val reason: String) : ChainCheck()
}

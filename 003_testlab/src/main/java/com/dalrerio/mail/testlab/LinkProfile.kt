package com.dalrerio.mail.testlab

/**
 * A link the simulator reshapes on the fly: a rate in bits per second
 * (0 = unlimited) and a one-way delay in milliseconds.
 */
data class LinkProfile(
    val name: String,
    val bitsPerSecond: Long,
    val oneWayDelayMs: Long,
) {
    companion object {
        /**
         * A rate of 0 adds no transmission time, so this profile adds neither rate cost nor delay.
         */
        val LAN = LinkProfile("Ship LAN", bitsPerSecond = 0, oneWayDelayMs = 0)
        val VSAT = LinkProfile("VSAT 64 kbps, 700 ms", bitsPerSecond = 64_000, oneWayDelayMs = 700)
        val HOTSPOT = LinkProfile("4G hotspot", bitsPerSecond = 2_000_000, oneWayDelayMs = 80)
    }
}

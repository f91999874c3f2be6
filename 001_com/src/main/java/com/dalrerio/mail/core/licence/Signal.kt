package com.dalrerio.mail.core.licence

/**
 * A device's licensing verdict: an overall [light], a [title], the individual checks
 * behind it, and whether the device is ready to sign.
 */
data class Signal(
    val light: Light,
    val title: String,
    val lines: List<Check>,
    /** True when this device can go onto the licensing server as it stands. */
    val readyToSign: Boolean,
)

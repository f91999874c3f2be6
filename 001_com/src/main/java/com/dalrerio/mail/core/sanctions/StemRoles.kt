package com.dalrerio.mail.core.sanctions

/**
 * The default roles of parties to screen, in a fixed order.
 */
object StemRoles {
    const val VESSEL = "Vessel"
    /**
     * VESSEL is reused here, so the list entry always equals the constant.
     */
    val DEFAULT = listOf(
        "Buyer",
        "Ultimate / beneficial owner",
        "Payer",
        VESSEL,
        "Registered owner",
        "Technical manager",
        "Commercial manager",
    )
}

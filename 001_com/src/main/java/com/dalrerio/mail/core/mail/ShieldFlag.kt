package com.dalrerio.mail.core.mail

import jakarta.mail.Flags

/**
 * User flags that mark a message's shield verdict. They are stored in `Flags.userFlags`
 * and read back by [fromFlags].
 */
object ShieldFlag {

    const val HELD = "Eagle_HELD"

    const val FRAUD = "Eagle_FRAUD"

    /**
     * The shield flag found among the user flags of [flags], FRAUD taking precedence over
     * HELD, or null when there is none.
     */
    fun fromFlags(flags: Flags?): String? {
        val user = flags?.userFlags ?: return null
        // List order sets precedence, so a message carrying both flags reports FRAUD rather than
        // HELD.
        return listOf(FRAUD, HELD).firstOrNull { it in user }
    }
}

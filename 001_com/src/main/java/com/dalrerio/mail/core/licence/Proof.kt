package com.dalrerio.mail.core.licence

import kotlinx.serialization.Serializable

/**
 * How strongly one piece of mail vouches for a licence.
 */
@Serializable
enum class Proof(val label: String) {
    /**
     * kotlinx.serialization encodes these by constant name, so renaming one breaks decoding
     * earlier output.
     */
    VERIFIED("Sent from the licensed domain, sender check passed"),
    SENDER_ONLY("Sent from the licensed domain, sender check not readable"),
    OTHER_SENDER("Sent from an address outside the licence"),
    NONE("No mail to judge by");
}

package com.dalrerio.mail.desktop

import com.dalrerio.mail.core.net.OutsideMail

/** Hands each outside mail to [Net.sendFromShipMailbox] on [receiver]. */
internal class SendFromShipMailboxFunction(
    private val receiver: Net,
) : (OutsideMail) -> Unit {
    /**
     * Lets the method be passed as a plain function, one call per mail.
     */
    override fun invoke(m: OutsideMail) {
        receiver.sendFromShipMailbox(m)
    }
}

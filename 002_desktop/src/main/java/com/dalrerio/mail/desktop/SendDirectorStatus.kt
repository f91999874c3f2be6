/*
 * Takes Director's current status payload, stamps it with this device's identity and the current
 * time, and mails it to the given address under a fixed subject.
 */
package com.dalrerio.mail.desktop

import com.dalrerio.mail.core.mail.Account
import com.dalrerio.mail.core.mail.MailEngine
import com.dalrerio.mail.core.net.DirectorLink

/** Mails this office's current status to the given address. */
suspend fun sendDirectorStatus(
    account: Account,
    pw: String,
    to: String,
) {
    MailEngine.send(
        account, pw, to,
        "Eagle Mail office status",
        DirectorLink.status(Director.statusPayload(), com.dalrerio.mail.desktop.Net.deviceIdentity, System.currentTimeMillis()),
    )
}

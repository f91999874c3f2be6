/*
 * Wraps the request in a DirectorLink body that carries this device's identity, then mails it with
 * a fixed subject through MailEngine.send.
 */
package com.dalrerio.mail.desktop

import com.dalrerio.mail.core.mail.Account
import com.dalrerio.mail.core.mail.MailEngine
import com.dalrerio.mail.core.net.DirectorLink

/** Mails a director request to the given address. */
suspend fun sendDirectorRequest(
    account: Account,
    pw: String,
    to: String,
    r: DirectorLink.Request,
) {
    MailEngine.send(
        account, pw, to,
        "Eagle Mail director request",
        DirectorLink.request(r, Net.deviceIdentity),
    )
}

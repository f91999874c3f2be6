/*
 * Builds a DirectorLink result body that carries this device's identity and mails it to the
 * director address stored in the given state.
 */
package com.dalrerio.mail.desktop

import com.dalrerio.mail.core.mail.Account
import com.dalrerio.mail.core.mail.MailEngine
import com.dalrerio.mail.core.net.DirectorLink

/** Mails a director result to the director's address. */
suspend fun sendDirectorResult(
    account: Account,
    pw: String,
    st: Director.State,
    res: DirectorLink.Result,
) {
    MailEngine.send(
        account, pw, st.directorEmail,
        "Eagle Mail director result",
        DirectorLink.result(res, Net.deviceIdentity),
    )
}

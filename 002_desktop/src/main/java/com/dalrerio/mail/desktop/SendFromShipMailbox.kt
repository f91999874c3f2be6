package com.dalrerio.mail.desktop

import com.dalrerio.mail.core.mail.Account
import com.dalrerio.mail.core.mail.MailEngine
import com.dalrerio.mail.core.mail.OutgoingAttachment
import com.dalrerio.mail.core.net.OutsideMail

/** Sends [m] through the ship's own mailbox [account], with [files] attached;
 *  everything else the engine takes stays at its default. */
internal suspend fun sendFromShipMailbox(
    account: Account,
    password: String,
    m: OutsideMail,
    files: List<OutgoingAttachment>,
) {
    // Named arguments keep to, cc and bcc matched whatever the engine's parameter order;
    // attachments come only from files.
    MailEngine.send(
        account, password, to = m.to, subject = m.subject, body = m.body,
        cc = m.cc, bcc = m.bcc, attachments = files,
    )
}

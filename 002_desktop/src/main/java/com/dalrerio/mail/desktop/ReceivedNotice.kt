package com.dalrerio.mail.desktop

import com.dalrerio.mail.core.mail.MessageSummary

/** Records a received mail in the net register. */
fun receivedNotice(kept: Net.Kept, message: MessageSummary) {
    // The sender goes through Net.addressOf before it is registered.
    NetRegister.received(kept.mail.ref, Net.addressOf(kept.mail.from), message.subject, kept.mail.id)
}

package com.dalrerio.mail.desktop

import com.dalrerio.mail.core.mail.MessageSummary
import com.dalrerio.mail.core.organise.MailIndex

/** A row's key for selection and lookups: account, folder and uid. */
fun keyOf(m: MessageSummary): String = MailIndex.keyOf(m)

/**
 * Function reference to keyOf, for places that take a (MessageSummary) -> String selector.
 */
internal val keyOfSelector: (MessageSummary) -> String = ::keyOf

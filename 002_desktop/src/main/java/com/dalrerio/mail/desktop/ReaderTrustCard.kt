package com.dalrerio.mail.desktop

import androidx.compose.runtime.MutableState

import com.dalrerio.mail.core.mail.MessageDetail
import com.dalrerio.mail.core.mail.MessageSummary
import com.dalrerio.mail.core.sanctions.Hit
import com.dalrerio.mail.core.security.SenderTrust

/** Trust Card for the opened mail: who the sender really is.
 *  The screening count is attached only when mail screening is on. */
internal fun readerTrustCard(
    m: MessageSummary,
    d: MessageDetail,
    hits: MutableState<List<Hit>>,
    shield: MutableState<Shield.Check?>,
): SenderTrust.Card? {
    // Without mail screening the hit count is unknown, so none is passed.
    val screened = if (Sanctions.screeningMail()) hits.value.size else null
    // A null shield check (for example, one that threw) or a missing verdict counts as no payment
    // request, so the flag is false.
    return Shield.trust(m, d, screened, shield.value?.verdict?.payment ?: false)
}

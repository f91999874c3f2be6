/*
 * Approves a pending mail through the hub on the IO dispatcher and reports the result as message
 * text.
 */
package com.dalrerio.mail.desktop

import androidx.compose.runtime.MutableState
import com.dalrerio.mail.core.net.Hub
import com.dalrerio.mail.core.net.PendingOutside
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun approveAndReport(p: PendingOutside, hub: Hub, message: MutableState<String?>) {
    val r = withContext(Dispatchers.IO) { hub.approve(p.mail.id) }
    // Any state other than "sent" shows the hub's note instead of the subject.
    message.value = if (r.state == "sent") "Sent: " + p.mail.subject else "Could not send: " + r.note
}

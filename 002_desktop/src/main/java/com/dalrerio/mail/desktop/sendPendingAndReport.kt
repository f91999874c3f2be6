/*
 * Retries a pending mail through the hub and reports every outcome as message text.
 */
package com.dalrerio.mail.desktop

import androidx.compose.runtime.MutableState
import com.dalrerio.mail.core.net.Hub
import com.dalrerio.mail.core.net.PendingOutside
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun sendPendingAndReport(hub: Hub, p: PendingOutside, message: MutableState<String?>) {
    // Exceptions give "Could not send"; any returned state but "sent" gives "Still not sent" plus
    // the hub's note.
    message.value = withContext(Dispatchers.IO) { runCatching { hub.retry(p.mail.id) } }
        .fold({ if (it.state == "sent") "Sent: " + p.mail.subject else "Still not sent: " + it.note }, { "Could not send: " + it.message })
}

package com.dalrerio.mail.desktop

import com.dalrerio.mail.core.net.AdminView
import kotlinx.coroutines.CoroutineScope

/** Fetches the hub's admin view, or fails when not connected to the hub. */
suspend fun CoroutineScope.fetchAdminView(): Result<AdminView> = runCatching {
    // A missing roaming session is reported as a failed Result.
    Net.roam?.adminView() ?: error("Not connected to the hub")
}

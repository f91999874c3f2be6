/*
 * Runs hub discovery on the IO dispatcher, then writes the outcome into the caller's Compose
 * states: clears the busy flag, keeps hubs of the requested kind, and either prefills the host or
 * sets a problem message.
 */
package com.dalrerio.mail.desktop

import androidx.compose.runtime.MutableState
import com.dalrerio.mail.core.net.Discovery
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun searchJoinHubs(
    kind: String,
    finding: MutableState<Boolean>,
    found: MutableState<List<Discovery.Found>>,
    problem: MutableState<String>,
    host: MutableState<String>,
) {
    val hubs = withContext(Dispatchers.IO) { Discovery.find() }
    finding.value = false
    // Hubs that don't state a kind are accepted for either kind
    found.value = hubs.filter { it.kind.isEmpty() || it.kind == kind }
    if (found.value.isEmpty()) {
        // An empty search gets the connection hint; hubs that answered but all declared the other
        // kind get the mismatch message.
        problem.value = if (hubs.isEmpty())
            "No ${AppData.profile.mainAdmin}'s PC answered. Check you are on the same Wi-Fi or LAN, or type the address."
        else "The hubs found are not ${if (kind == "ship") "ship" else "office"} networks."
    } else {
        // Prefills the address field as host:port from the first matching hub.
        host.value = "${found.value.first().host}:${found.value.first().port}"
    }
}

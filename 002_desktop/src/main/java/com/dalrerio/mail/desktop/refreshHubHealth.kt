package com.dalrerio.mail.desktop

import androidx.compose.runtime.MutableState

// Re-checks whether the hub's port is reachable and whether discovery works, and stores both answers.
internal suspend fun refreshHubHealth(port: MutableState<Boolean?>, discovery: MutableState<Boolean?>) {
    // Port is stored before discovery runs, so it updates first.
    port.value = Net.portReachable()
    discovery.value = Net.discoveryWorks()
}

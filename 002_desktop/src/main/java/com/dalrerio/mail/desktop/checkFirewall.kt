/*
 * Calls Net.allowThroughFirewall on the IO dispatcher and stores whatever text or null it returns.
 */
package com.dalrerio.mail.desktop

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun checkFirewall(firewall: MutableState<String?>) {
    firewall.value = withContext(Dispatchers.IO) { Net.allowThroughFirewall() }
}

/*
 * Runs an admin operation on the IO dispatcher and turns the outcome into state updates: busy is
 * cleared first, success sets done, clears ask and bumps tick, and a refused result or a thrown
 * error puts its message in why.
 */
package com.dalrerio.mail.desktop

import androidx.compose.runtime.MutableState
import com.dalrerio.mail.core.net.Wire
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun runRemoteAdminRequest(op: String, args: Map<String, String>, code: MutableState<String>, busy: MutableState<Boolean>, done: MutableState<String>, ask: MutableState<Triple<String, String, Map<String, String>>?>, tick: MutableState<Int>, why: MutableState<String?>) {
    val r = withContext(Dispatchers.IO) { runRemoteAdminCall(op, args, code) }
    busy.value = false
    r.onSuccess { res: Wire.AdminResult ->
        if (res.ok) {
            // Only the invite operation gets extra wording around the returned message.
            done.value = if (op == "invite") "Invitation (works once, for 60 minutes): ${res.message}" else res.message
            ask.value = null
            tick.value = tick.value + 1
        } else {
            why.value = res.message
        }
    }
    r.onFailure { why.value = it.message }
}

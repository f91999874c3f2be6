/*
 * Sends one admin operation with the code's current value to the hub; a missing connection or any
 * thrown error yields a failed Result.
 */
package com.dalrerio.mail.desktop

import androidx.compose.runtime.MutableState
import com.dalrerio.mail.core.net.Wire
import kotlinx.coroutines.CoroutineScope

suspend fun CoroutineScope.runRemoteAdminCall(op: String, args: Map<String, String>, code: MutableState<String>): Result<Wire.AdminResult> =
    runCatching {
        Net.roam?.admin(op, args, code.value) ?: error("Not connected to the hub")
    }

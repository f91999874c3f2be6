/*
 * Attempts sign-in with the current id and password; returns null on success, otherwise the
 * error's message or, lacking one, its string form.
 */
package com.dalrerio.mail.desktop

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

suspend fun CoroutineScope.signInAsCardCheck(id: MutableState<String>, password: MutableState<String>): String? =
    runCatching { Net.signInAs(id.value, password.value) }.fold(
        onSuccess = { null },                      // signed in
        onFailure = { it.message ?: it.toString() }, // the failure's message
    )

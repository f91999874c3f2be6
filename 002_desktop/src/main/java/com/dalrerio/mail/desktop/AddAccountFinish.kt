/*
 * Runs the browser sign-in on the IO dispatcher and writes its outcome into Compose state,
 * clearing the busy flag after success, failure and cancellation.
 */
package com.dalrerio.mail.desktop

import androidx.compose.runtime.MutableState
import com.dalrerio.mail.core.mail.OAuthProvider
import com.dalrerio.mail.core.mail.Provider
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun addAccountFinish(
    oauth: OAuthProvider,
    p: Provider,
    emailState: MutableState<String>,
    admin: AdminGate,
    onDone: () -> Unit,
    errorState: MutableState<String?>,
    busyState: MutableState<Boolean>,
) {
    val message = try {
        withContext(Dispatchers.IO) { addAccountSignIn(oauth, p, emailState, admin, onDone) }
    } catch (e: CancellationException) {
        // Cancellation clears the busy flag and is rethrown, so it still propagates.
        busyState.value = false
        throw e
    } catch (e: Exception) {
        e.message ?: e.toString()
    }
    // Null after a successful sign-in, which clears any earlier error.
    errorState.value = message
    busyState.value = false
}

/*
 * Checks the sign-in on the IO dispatcher, stores any error in problem, then clears busy and the
 * password; only success also clears id and closes the card.
 */
package com.dalrerio.mail.desktop

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun finishSignInAsCard(id: MutableState<String>, password: MutableState<String>, problem: MutableState<String?>, busy: MutableState<Boolean>, open: MutableState<Boolean>) {
    problem.value = withContext(Dispatchers.IO) { signInAsCardCheck(id, password) }
    busy.value = false
    password.value = ""
    if (problem.value == null) { id.value = ""; open.value = false }
}

/*
 * Runs the key test on the IO dispatcher, clears busy, and moves to step 3 only when the test
 * returns no message.
 */
package com.dalrerio.mail.desktop

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun aiSettingsKeyTestStep(
    message: MutableState<String?>,
    busy: MutableState<Boolean>,
    step: MutableState<Int>,
) {
    message.value = withContext(Dispatchers.IO) { aiSettingsKeyTest() }
    busy.value = false
    if (message.value == null) step.value = 3
}

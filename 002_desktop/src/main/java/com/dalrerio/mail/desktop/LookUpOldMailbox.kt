/*
 * Resolves the old mailbox's provider through its domain's MX lookup off the main thread, then
 * writes the result into shared UI states.
 */
package com.dalrerio.mail.desktop

import androidx.compose.runtime.MutableState
import com.dalrerio.mail.core.mail.AutoSetup
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Find who hosts the old mailbox from its domain's mail servers. */
private suspend fun lookUpOldMailbox(
    email: MutableState<String>,
    busy: MutableState<Boolean>,
    line: MutableState<String>,
    found: MutableState<AutoSetup.Found?>,
    error: MutableState<String>,
) {
    val said = withContext(Dispatchers.IO) { AutoSetup.find(email.value, DesktopDns::mx) }
    // Cleared whatever the outcome; a null result also sets an error prompting a manual choice.
    busy.value = false
    line.value = ""
    found.value = said
    if (said == null) error.value = "Couldn't tell who provided the old mailbox. Choose it below."
}

package com.dalrerio.mail.desktop

import androidx.compose.runtime.MutableState
import com.dalrerio.mail.core.mail.MailEngine
import com.dalrerio.mail.core.mail.OAuth
import com.dalrerio.mail.core.mail.OAuthProvider
import com.dalrerio.mail.core.mail.OAuthTokens
import java.awt.Desktop
import java.net.URI
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// Runs the interactive Microsoft sign-in on the IO dispatcher, opening the system browser for
// the sign-in page, then clears the busy state and stores either the tokens or an error message.
suspend fun loadMsTokens(
    msOauth: OAuthProvider,
    email: MutableState<String>,
    busy: MutableState<Boolean>,
    line: MutableState<String>,
    msTokens: MutableState<OAuthTokens?>,
    error: MutableState<String>,
) {
    val result = withContext(Dispatchers.IO) {
        // runCatching turns any exception from the sign-in into a failure result, so the state
        // updates below always run.
        runCatching {
            OAuth.signIn(msOauth, openBrowser = { openInBrowser(it) }, loginHint = email.value)
        }
    }
    // This runs after the IO block returns, on success and failure alike.
    busy.value = false
    line.value = ""
    // An exception with no message gets its error text from MailEngine.describe instead.
    result.fold(
        onSuccess = { msTokens.value = it },
        onFailure = { error.value = it.message ?: MailEngine.describe(it) },
    )
}

/** The system browser; where Java can't open it (Linux without GNOME), xdg-open does. */
internal fun openInBrowser(url: String) {
    if (Desktop.isDesktopSupported() && Desktop.getDesktop().isSupported(Desktop.Action.BROWSE)) Desktop.getDesktop().browse(URI(url))
    else ProcessBuilder("xdg-open", url).start()
}

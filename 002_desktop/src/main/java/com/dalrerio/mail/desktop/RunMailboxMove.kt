package com.dalrerio.mail.desktop

import androidx.compose.runtime.MutableState
import com.dalrerio.mail.core.mail.Account
import com.dalrerio.mail.core.mail.MailEngine
import com.dalrerio.mail.core.mail.MailboxMove
import com.dalrerio.mail.core.mail.OAuth
import com.dalrerio.mail.core.mail.OAuthProvider
import com.dalrerio.mail.core.mail.OAuthTokens
import com.dalrerio.mail.core.mail.SignIn
import com.dalrerio.mail.core.text.Words
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Do the move, then tidy up: forget the password again once it's all carried over. */
private suspend fun runMailboxMove(
    old: Account,
    msOauth: OAuthProvider?,
    target: Account,
    pw: String,
    start: MailboxMove.Progress,
    tokens: MutableState<OAuthTokens?>,
    password: MutableState<String>,
    line: MutableState<String>,
    result: MutableState<String>,
    busy: MutableState<Boolean>,
) {
    val message = withContext(Dispatchers.IO) {
        runCatching {
            // An OAuth sign-in uses a freshly refreshed access token in place
            // of the old mailbox's password.
            val oldPw = if (old.signIn == SignIn.OAUTH2 && msOauth != null) {
                // The refreshed tokens are written back so a later run starts from them; with no
                // tokens held, the !! throws and the message says the move stopped.
                OAuth.fresh(msOauth, tokens.value!!).also { tokens.value = it }.accessToken
            } else password.value
            // Resumes from start, hands each progress to MailboxMoves.store, and passes a check of
            // MailboxMoves.stopAsked.
            val progress = MailEngine.moveMailbox(
                old, oldPw,
                target, pw,
                start, MailboxMoves.store::put,
                { folder: String, done: Int, total: Int ->
                    line.value = "$folder: $done of $total"
                },
                { MailboxMoves.stopAsked },
            )
            // Skipped and failed counts appear only when above zero; a progress that isn't done is
            // reported as stopped.
            if (progress.isDone) {
                "Done: ${Words.n(progress.copied, "mail")} moved into ${target.email}" +
                    (if (progress.skipped > 0) ", ${progress.skipped} were already there" else "") +
                    (if (progress.failed > 0) ", ${progress.failed} could not be moved (see Troubleshooting)" else "") + "."
            } else "Stopped after ${Words.n(progress.copied, "mail")}. Start again to carry on."
        }.getOrElse {
            // Say what stopped the move; starting again carries on from where it stopped.
            "The move stopped: ${MailEngine.describe(it)} " +
                "Start again to carry on from where it stopped."
        }
    }
    // These run after the IO block returns, so busy and the progress line are cleared after
    // success and failure alike.
    result.value = message
    busy.value = false
    line.value = ""
    // Forget the credentials only once the move is done; a move that
    // stopped half way needs them again to carry on.
    MailboxMoves.store.get(old.email, target.email)?.takeIf { it.isDone }?.let {
        password.value = ""
        tokens.value = null
    }
}

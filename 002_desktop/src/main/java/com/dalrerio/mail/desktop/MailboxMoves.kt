package com.dalrerio.mail.desktop

import com.dalrerio.mail.core.mail.Account
import com.dalrerio.mail.core.mail.MailEngine
import com.dalrerio.mail.core.mail.MailboxMove
import com.dalrerio.mail.core.mail.MailboxMoveStore
import com.dalrerio.mail.core.mail.OAuth
import com.dalrerio.mail.core.mail.OAuthProvider
import com.dalrerio.mail.core.mail.OAuthTokens
import com.dalrerio.mail.core.mail.SignIn
import java.io.File
import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Shared encrypted mailbox-move ledger. */
object MailboxMoves {
    val store: MailboxMoveStore by lazy {
        val f = File(AppData.dir, "mailbox-moves.bin")
        MailboxMoveStore(
            {
                // A missing or unopenable file gives null, not an exception.
                if (f.exists()) runCatching { AppData.cipher.openFile(f.readBytes()) }.getOrNull() else null
            },
            { bytes ->
                runCatching {
                    val tmp = File(f.path + ".tmp")
                    tmp.writeBytes(AppData.cipher.sealFile(bytes))
                    // If renaming over f fails, f is deleted and the rename retried; errors are
                    // passed on to the caller.
                    if (!tmp.renameTo(f)) { f.delete(); if (!tmp.renameTo(f)) throw IOException("Could not replace ${f.name}") }
                }.getOrThrow()
            },
        )
    }

    @Volatile var stopAsked = false

    /** How a run ended: [done] when every folder is through, [firstError] about mails left behind. */
    class Result(val done: Boolean, val moved: Int, val firstError: String?)

    /**
     * Moves [old] into [target] from [progress] on, saving each step to [store] so a later run
     * carries on. An OAuth old mailbox signs in with a fresh access token from [tokens].
     */
    suspend fun move(
        old: Account,
        target: Account,
        targetPassword: String,
        oauth: OAuthProvider?,
        tokens: OAuthTokens?,
        oldPassword: String,
        progress: MailboxMove.Progress,
        onProgress: (String) -> Unit,
    ): Result = withContext(Dispatchers.IO) {
        val oldPw = if (old.signIn == SignIn.OAUTH2 && oauth != null) OAuth.fresh(oauth, tokens!!).accessToken else oldPassword
        val p = MailEngine.moveMailbox(
            old, oldPw, target, targetPassword, progress, store::put,
            { folder: String, done: Int, total: Int -> onProgress("$folder: $done of $total") },
            { stopAsked },
        )
        Result(p.isDone, p.copied, if (p.failed > 0) "${p.failed} mails could not be moved (see Troubleshooting)" else null)
    }
}

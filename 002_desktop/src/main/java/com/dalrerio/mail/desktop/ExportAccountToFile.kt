package com.dalrerio.mail.desktop

import androidx.compose.runtime.MutableState
import com.dalrerio.mail.core.mail.Account
import com.dalrerio.mail.core.mail.MailEngine
import com.dalrerio.mail.core.text.Words
import java.io.File
import kotlin.io.use

/**
 * The blocking writer behind the card, run off the UI. Writes to [target]; one whole mailbox
 * when [chosen] is null, one folder otherwise. On any failure the partial file is deleted.
 */
internal suspend fun exportAccountToFile(
    a: Account,
    target: File,
    chosen: String?,
    progressState: MutableState<String>,
): String {
    return try {
        // Thrown so that a missing password ends as an "Export stopped" message like any other
        // failure.
        val pw = Accounts.password(a.id)
            ?: throw IllegalStateException("The password for ${a.email} is not saved on this PC.")
        // The stream is closed before the success message is built, so a failed final flush still
        // counts as a failure.
        val total = target.outputStream().buffered().use { out ->
            if (chosen == null) {
                MailEngine.exportAccount(a, pw, out) { folder, done, of ->
                    progressState.value = "${FolderCache.nameOf(folder)}: $done of $of…"
                }
            } else {
                MailEngine.exportFolder(a, pw, chosen, out) { done, of ->
                    progressState.value = "$done of $of…"
                }
            }
        }
        "Done: ${Words.n(total, "mail")} saved to ${target.path}."
    } catch (e: Throwable) {
        // A failed delete must not replace the export error in the message.
        runCatching { target.delete() }
        "Export stopped: ${MailEngine.describe(e)}"
    }
}

/*
 * Looks up the account's saved password, reads the file through MailImport and passes both to
 * MailEngine.importMail, which reports running counts into the shared progress state. Every
 * outcome comes back as one summary string for the caller to show, and a thrown error becomes an
 * "Import stopped" message instead of propagating.
 */
package com.dalrerio.mail.desktop

import androidx.compose.runtime.MutableState
import com.dalrerio.mail.core.mail.Account
import com.dalrerio.mail.core.mail.MailEngine
import com.dalrerio.mail.core.mail.MailImport
import com.dalrerio.mail.core.text.Words
import java.io.File

internal class ImportMailIoBlock(
    private val account: Account,
    private val file: File,
    private val progress: MutableState<String>,
) {
    // Any failure, a missing password included, ends up as the returned message.
    suspend fun execute(): String = try {
        val pw = Accounts.password(account.id)
            ?: throw IllegalStateException("The password for ${account.email} is not saved on this PC.")
        // The callback gets running counts, so done 12 and skipped 3 show as "12 filed, 3 already
        // there…" until the import returns.
        val r = MailEngine.importMail(account, pw, MailImport.read(file)) { done, skipped ->
            progress.value = "$done filed, $skipped already there…"
        }
        "Done: ${Words.n(r.filed, "mail")} filed under Imported" +
            (if (r.skipped > 0) ", ${r.skipped} were already there" else "") +
            (if (r.failed > 0) ", ${r.failed} could not be read (see Troubleshooting)" else "") + "."
    } catch (t: Throwable) {
        "Import stopped: ${MailEngine.describe(t)}"
    }
}

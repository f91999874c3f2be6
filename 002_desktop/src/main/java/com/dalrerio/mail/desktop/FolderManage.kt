/*
 * Keeps one pending folder prompt as Compose state in FolderManage and sorts folders by name into
 * deleted, junk and user-owned ones. FolderDialogs draws an AlertDialog for that prompt. Its
 * title, detail text and button label are picked by the kind of prompt. On confirm, the server
 * call runs on the IO dispatcher with the account's saved password. On success it posts a note to
 * Outbox, reloads FolderCache and clears the prompt; on failure the dialog stays open with the
 * error. Setting FolderManage.asking is the only way a dialog opens.
 */
package com.dalrerio.mail.desktop

import androidx.compose.foundation.layout.Column
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import com.dalrerio.mail.core.mail.Account
import com.dalrerio.mail.core.mail.MailEngine
import com.dalrerio.mail.core.text.Words
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** Folder decisions — which special-use folders are protected from
 *  rename/delete — plus the currently open folder prompt. */
object FolderManage {
    /** Sealed prompt for any destructive or naming action on a folder. A
     *  single `asking` slot means only one prompt can be open at a time. */
    sealed class Ask {
        /**
         * A null parent makes a top-level folder; the title then reads just "New folder".
         */
        data class New(val account: Account, val parent: String?) : Ask()
        data class Rename(val account: Account, val full: String) : Ask()
        data class Delete(val account: Account, val full: String) : Ask()
        data class Empty(val account: Account, val full: String) : Ask()
        /**
         * Has no account: attribute is looked up in every account through
         * MailEngine.specialFolderName, and label is only shown in text.
         */
        data class EmptyAll(val attribute: String, val label: String) : Ask()
    }

    /**
     * Compose state, so assigning it recomposes FolderDialogs; null means no dialog is drawn.
     */
    var asking: Ask? by mutableStateOf(null)

    /**
     * Matches the name FolderCache.nameOf gives for the path, lowercased, so "Deleted Items" and
     * "deleted items" both count.
     */
    fun isDeleted(full: String): Boolean =
        setOf("trash", "deleted", "deleted items", "deleted messages", "bin")
            .contains(FolderCache.nameOf(full).lowercase())

    /** Junk / spam folder by common name. */
    fun isJunk(full: String): Boolean =
        setOf("junk", "spam", "junk e-mail", "junk email", "bulk mail")
            .contains(FolderCache.nameOf(full).lowercase())

    /** A user-owned folder (a custom label) — anything that isn't INBOX or one
     *  of the server-managed special folders. */
    fun isOwn(full: String): Boolean = !full.equals("INBOX", true) &&
        !isDeleted(full) && !isJunk(full) &&
        !setOf("sent", "sent mail", "sent items", "sent messages",
            "drafts", "archive", "all mail", "starred", "important")
            .contains(FolderCache.nameOf(full).lowercase())
}

/** Draws whichever folder dialog is waiting. */
@Composable
fun FolderDialogs() {
    // With no prompt waiting, nothing below runs and no dialog shows.
    val ask = FolderManage.asking ?: return
    val admin = LocalAdmin.current
    val scope = rememberCoroutineScope()
    // Keyed on ask, so each new prompt starts with fresh name, problem and busy values; Rename
    // starts with the current folder name filled in.
    val name = remember(ask) { mutableStateOf(if (ask is FolderManage.Ask.Rename) FolderCache.nameOf(ask.full) else "") }
    val problem = remember(ask) { mutableStateOf<String?>(null) }
    val busy = remember(ask) { mutableStateOf(false) }

    val text = when (ask) {
        is FolderManage.Ask.New -> if (ask.parent == null) "New folder"
            else "New folder inside ${FolderCache.nameOf(ask.parent)}"
        is FolderManage.Ask.Rename -> "Rename ${FolderCache.nameOf(ask.full)}"
        is FolderManage.Ask.Delete -> "Delete ${FolderCache.nameOf(ask.full)}?"
        is FolderManage.Ask.Empty -> "Empty ${FolderCache.nameOf(ask.full)}?"
        is FolderManage.Ask.EmptyAll -> "Empty ${ask.label} in every account?"
    }
    // New and Rename have no detail, so their dialog body holds only the name field.
    val detail = when (ask) {
        is FolderManage.Ask.Delete -> "Its mail moves to Deleted first, so nothing is lost by a slip. " +
            "The folder goes from the server and from every PC and tablet."
        is FolderManage.Ask.Empty -> "Every mail in it is removed from the server for good. This can't be undone."
        is FolderManage.Ask.EmptyAll -> "Every mail in ${ask.label} of each mail account on this PC is removed " +
            "from the server for good. This can't be undone."
        else -> null
    }
    val go = when (ask) {
        is FolderManage.Ask.New -> "Make folder"
        is FolderManage.Ask.Rename -> "Rename"
        is FolderManage.Ask.Delete -> "Delete folder"
        is FolderManage.Ask.Empty -> "Empty"
        is FolderManage.Ask.EmptyAll -> "Empty all"
    }

    /** Run the server call once, off the screen's way; then say so. */
    fun run(a: Account, work: suspend (String) -> String) {
        // Set before launching, so both buttons are disabled and outside clicks are ignored until
        // the call ends.
        busy.value = true
        problem.value = null
        scope.launch {
            val result = withContext(Dispatchers.IO) {
                // A missing password and any server error both end up in the Result instead of
                // escaping the coroutine.
                runCatching {
                    val pw = Accounts.password(a.id)
                        ?: throw IllegalStateException("The password for ${a.email} is not saved on this PC.")
                    work(pw)
                }
            }
            // Cleared on success and failure alike, so after an error the user can edit and press
            // the button again.
            busy.value = false
            result.onSuccess {
                Outbox.lastNote = it
                // The folder list is reloaded so a new, renamed or removed folder shows at once;
                // before the dialog closes, since closing it ends this scope.
                FolderCache.load(a)
                FolderManage.asking = null
            }
            // The dialog stays open; the message shows under the field and marks it as an error.
            result.onFailure { problem.value = MailEngine.describe(it) }
        }
    }

    AlertDialog(
        onDismissRequest = { if (!busy.value) FolderManage.asking = null },
        title = { Text(text) },
        text = {
            Column {
                detail?.let { Text(it, style = MaterialTheme.typography.bodyMedium) }
                // Only New and Rename need a name; typing clears any earlier error.
                if (ask is FolderManage.Ask.New || ask is FolderManage.Ask.Rename) {
                    OutlinedTextField(
                        value = name.value, onValueChange = {
                            name.value = it
                            problem.value = null
                        },
                        label = { Text("Name") },
                        isError = problem.value != null, singleLine = true)
                }
                problem.value?.let {
                    Text(it, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall)
                }
            }
        },
        confirmButton = {
            val needsName = name.value.isNotBlank() || ask is FolderManage.Ask.Delete ||
                ask is FolderManage.Ask.Empty || ask is FolderManage.Ask.EmptyAll
            Button(onClick = {
                when (ask) {
                    is FolderManage.Ask.New -> run(ask.account) {
                        // A blank name keeps the button disabled for New and Rename (needsName),
                        // but Delete, Empty and EmptyAll are always allowed.
                        MailEngine.createFolder(ask.account, it, name.value, ask.parent)
                        "Folder ${name.value.trim()} made."
                    }
                    is FolderManage.Ask.Rename -> run(ask.account) {
                        MailEngine.renameFolder(ask.account, it, ask.full, name.value)
                        "Renamed to ${name.value.trim()}."
                    }
                    is FolderManage.Ask.Delete -> run(ask.account) {
                        // The returned count picks the note: with 3 mails moved it adds where they
                        // went, with 0 it ends at "Folder deleted.".
                        val moved = MailEngine.deleteFolder(ask.account, it, ask.full)
                        "Folder deleted" + if (moved > 0) "; its ${Words.n(moved, "mail")} are in Deleted." else "."
                    }
                    is FolderManage.Ask.Empty -> admin.run("Emptying ${FolderCache.nameOf(ask.full)} on ${ask.account.email}") {
                        // Emptying runs inside admin.run with a description of what is emptied,
                        // then takes the same run path as the other actions.
                        run(ask.account) {
                            val n = MailEngine.emptyFolder(ask.account, it, ask.full)
                            "${Words.n(n, "mail")} removed for good."
                        }
                    }
                    is FolderManage.Ask.EmptyAll -> admin.run("Emptying ${ask.label} in every account") {
                        // Every account, one after the other — a row that says
                        // what became of each, so one that could not be reached
                        // says so instead of the run stopping short in silence.
                        busy.value = true
                        problem.value = null
                        // Does not use run, because run needs a single account and reloads only
                        // that account's folders.
                        scope.launch {
                            val notes = withContext(Dispatchers.IO) {
                                // Each account gives one note line, or none when it has no folder
                                // with the attribute. Per-account runCatching turns a failure into
                                // that account's line, and the rest still run.
                                Accounts.all().mapNotNull { a ->
                                    runCatching {
                                        val pw = Accounts.password(a.id)
                                            ?: throw IllegalStateException("the password is not saved on this PC")
                                        val folder = MailEngine.specialFolderName(a, pw, ask.attribute)
                                            ?: return@mapNotNull null        // nothing to empty — not a line
                                        val n = MailEngine.emptyFolder(a, pw, folder)
                                        "${a.email}: ${Words.n(n, "mail")} removed"
                                    }.getOrElse { "${a.email}: ${MailEngine.describe(it)}" }
                                }
                            }
                            busy.value = false
                            // With two accounts, one emptied and one unreachable, the note becomes
                            // two "email: …" parts joined by "; "; with no lines at all it reads
                            // "Nothing to empty.".
                            Outbox.lastNote = notes.joinToString("; ").ifEmpty { "Nothing to empty." }
                            // All accounts are reloaded, since any of them may have changed.
                            Accounts.all().forEach { FolderCache.load(it) }
                            FolderManage.asking = null
                        }
                    }
                }
            }, enabled = !busy.value && needsName) {
                // While the call runs, the label shows progress instead of the action name.
                Text(if (busy.value) "Working…" else go)
            }
        },
        dismissButton = {
            TextButton(onClick = { FolderManage.asking = null }, enabled = !busy.value) { Text("Cancel") }
        })
}

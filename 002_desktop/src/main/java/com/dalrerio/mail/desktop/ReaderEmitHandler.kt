/*
 * Turns the reader's shortcut events, collected from a flow, into actions on the opened mail,
 * working from shared Compose states that the reader fills in. Reply, reply-all and forward are
 * refused while the shield marks the mail as held. Forward also fetches the mail's files into
 * memory. Move opens the folder menu and loads the folders in the background.
 */
package com.dalrerio.mail.desktop

import androidx.compose.runtime.MutableState

import com.dalrerio.mail.core.mail.Account
import com.dalrerio.mail.core.mail.MailEngine
import com.dalrerio.mail.core.mail.MessageDetail
import com.dalrerio.mail.core.mail.MessageSummary
import com.dalrerio.mail.core.mail.OutgoingAttachment
import com.dalrerio.mail.core.ref.RefTracking
import com.dalrerio.mail.core.security.HoldStore

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.launch
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.URLConnection

/** Handles the reader's shortcuts: reply, reply-all, forward and move. */
internal class ReaderEmitHandler(private val onCompose: (Draft) -> Unit, private val m: MessageSummary, private val account: Account?, private val detailState: MutableState<MessageDetail?>, private val shieldState: MutableState<Shield.Check?>, private val errorState: MutableState<String?>, private val refState: MutableState<RefTracking.Found?>, private val scope: CoroutineScope, private val moveMenuState: MutableState<Boolean>) : FlowCollector<Shortcut> {
    override suspend fun emit(value: Shortcut) {
        // Shortcuts that arrive before the message detail has loaded are dropped.
        val d = detailState.value ?: return
        // The body falls back from plain text to the HTML turned into text, then to an empty
        // string.
        val body = d.text ?: d.html?.let { htmlAsText(it) } ?: ""
        // The mail counts as held only when the shield check named a hold and that hold's stored
        // state is HELD. No check or no hold means not held.
        val heldNow = shieldState.value?.held?.let { Shield.holds[it.key]?.state == HoldStore.State.HELD } ?: false
        when (value) {
            Shortcut.REPLY, Shortcut.REPLY_ALL, Shortcut.FORWARD -> {
                if (heldNow) {
                    errorState.value = Shield.held
                } else if (value == Shortcut.FORWARD) {
                    // The mail's files go along with the forward, each with its own type; one that
                    // cannot be fetched is named on the new mail.
                    val missed = mutableListOf<String>()
                    // Without an account or a stored password the forward carries no files and no
                    // note. A file's type comes from the detail, then a guess from its name, then
                    // application/octet-stream.
                    val files = account?.let { a ->
                        Accounts.password(a.id)?.let { pw ->
                            d.attachments.mapIndexedNotNull { i, name ->
                                runCatching { ByteArrayOutputStream().also { MailEngine.saveAttachmentResumable(a, pw, m.uid, m.folder, i, it, File(AppData.dir, "downloads")) } }
                                    .onFailure { missed += name }
                                    .getOrNull()?.let { OutgoingAttachment(name, d.attachmentTypes.getOrNull(i) ?: URLConnection.guessContentTypeFromName(name) ?: "application/octet-stream", it.toByteArray()) }
                            }
                        }
                    }.orEmpty()
                    // The ref token is an empty string when no ref was found.
                    onCompose(forwardDraft(m, d.from, body, refState.value?.ref ?: "").copy(files = files,
                        note = if (missed.isEmpty()) "" else "Not attached, could not be fetched: ${missed.joinToString()}"))
                } else {
                    // Only replies, not forwards, call the desk claim.
                    Desk.claimOnReply(m)
                    onCompose(replyDraft(m, d, body, replyAll = value == Shortcut.REPLY_ALL, token = refState.value?.ref ?: ""))
                }
            }
            // Without an account, MOVE does nothing.
            Shortcut.MOVE -> if (account != null) {
                moveMenuState.value = true
                // The menu opens at once. Folders are fetched only when the cache holds no entry
                // for this account.
                if (FolderCache.folders[account.id] == null) scope.launch { loadFoldersForAccount(account) }
            }
            else -> {}
        }
    }
}

package com.dalrerio.mail.desktop

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.dalrerio.mail.core.mail.MailEngine
import java.io.File
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.Serializable
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json

/**
 * Drafts parked out of the compose window, stored encrypted on disk via [AppData]'s cipher.
 */
object SavedDrafts {
    /**
     * An unsent message parked aside.
     */
    @Serializable
    data class Saved(
        val id: String, val accountId: String?,
        val to: String, val cc: String, val bcc: String,
        val subject: String, val body: String, val at: Long,
        val netForwardOf: String = "",
        /** Id of this draft's copy on the server (empty if none). Discarding a draft with a
         *  known serverId deletes that server copy too. */
        val serverId: String = "",
    )

    private val json = Json { ignoreUnknownKeys = true }
    private val file: File get() = File(AppData.dir, "drafts.json")

    var list by mutableStateOf(load())
        private set

    /** Stores [d], keeping an already known server id when [d] carries none; newest first. */
    @Synchronized
    fun save(d: Saved) {
        // A re-save without a server id keeps the known one, so the later Discard can still delete
        // that server copy. For example, an edit saved with serverId "" over a stored "42" keeps
        // "42".
        val keep = if (d.serverId.isBlank()) list.firstOrNull { it.id == d.id }?.serverId.orEmpty() else d.serverId
        list = (list.filterNot { it.id == d.id } + d.copy(serverId = keep)).sortedByDescending { it.at }
        write()
    }

    /**
     * Mirrors this draft into its account's server-side drafts and records the returned server
     * id, so Discard can delete that copy. Returns quietly when the draft, its account or the
     * account's password is unavailable, or the server gives back no id. See
     * [MailEngine.saveDraftToServer].
     */
    suspend fun sync(id: String) {
        val d = list.firstOrNull { it.id == id } ?: return
        val account = Accounts.all().firstOrNull { it.id == d.accountId } ?: return
        val pw = runCatching { Accounts.password(account.id) }.getOrNull() ?: return
        val newId = MailEngine.saveDraftToServer(
            account, pw, d.to, d.cc, d.bcc, d.subject, d.body, serverId = d.serverId,
        ) ?: return
        // The list may have changed while the server call was suspended, so it is checked again
        // under the same lock that save and remove use.
        synchronized(this) {
            if (list.any { it.id == id }) {
                list = list.map { if (it.id == id) it.copy(serverId = newId) else it }
                write()
            } else {
                // Discarded mid-push: this fresh copy would never be tracked for removal, so
                // undo it server-side instead of orphaning it.
                val thread = Thread(
                    {
                        // The delete runs on its own thread, so the lock is not held during the
                        // network call.
                        runBlocking { MailEngine.deleteServerDraft(account, pw, newId) }
                    },
                    "eagle-draft-sync",
                )
                // A daemon thread does not keep the app running while a request is pending.
                thread.isDaemon = true
                thread.start()
            }
        }
    }

    /**
     * Runs [sync] on a daemon thread, ignoring any failure; safe from a non-suspend caller.
     */
    fun syncLater(id: String) {
        val thread = Thread(
            { runBlocking { runCatching { sync(id) } } },
            "eagle-draft-sync",
        )
        thread.isDaemon = true
        thread.start()
    }

    /** Removes the draft locally, then best-effort deletes its server copy on a daemon
     *  thread — a failed delete only leaves an orphan copy on the server. */
    fun discard(id: String) {
        val d = list.firstOrNull { it.id == id }
        // Removing first means a sync still in flight finds the draft gone and deletes its own new
        // server copy.
        remove(id)
        if (d != null && d.serverId.isNotBlank()) {
            val account = Accounts.all().firstOrNull { it.id == d.accountId } ?: return
            val pw = runCatching { Accounts.password(account.id) }.getOrNull() ?: return
            val thread = Thread(
                { runBlocking { runCatching { MailEngine.deleteServerDraft(account, pw, d.serverId) } } },
                "eagle-draft-sync",
            )
            thread.isDaemon = true
            thread.start()
        }
    }

    @Synchronized
    fun remove(id: String) {
        list = list.filterNot { it.id == id }
        write()
    }

    /**
     * A failed write is returned as a Result rather than thrown, and the in-memory list still
     * holds the change.
     */
    private fun write(): Result<Unit> =
        runCatching { AppData.cipher.writeText(file, json.encodeToString(ListSerializer(Saved.serializer()), list)) }

    /**
     * A missing file, a null read or content that cannot be decoded all give an empty list.
     */
    private fun load(): List<Saved> = runCatching {
        json.decodeFromString(ListSerializer(Saved.serializer()), AppData.cipher.readText(file)!!)
    }.getOrElse { emptyList() }
}

package com.dalrerio.mail.desktop

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateList
import com.dalrerio.mail.core.mail.OutgoingAttachment
import com.dalrerio.mail.core.net.NetFile
import com.dalrerio.mail.core.net.NetFiles
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import kotlinx.serialization.Serializable
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json

/**
 * The delayed network outbox. Addresses inside the company go out on the network;
 * addresses outside the company are sent to the Master for approval.
 */
object NetOutbox {

    @Serializable
    data class Item(
        val id: String,
        val inside: List<String>,
        val outside: List<String>,
        val cc: String,
        val bcc: String,
        val subject: String,
        val body: String,
        val sendAt: Long,
        val forwardOf: String = "",
        val ref: String = "",
        val ack: String = "",
        val despiteHits: Boolean = false,
        val files: List<NetFile> = emptyList(),
        val importance: Int = 0,
        val insideCc: List<String> = emptyList(), // Cc to the company
        val insideBcc: List<String> = emptyList(),// Bcc to the company
        val outsideCc: List<String> = emptyList(),// external Cc — via Master
        val outsideBcc: List<String> = emptyList(),// external Bcc — via Master
        val asGroup: String = "",
        /** The sending identity this item belongs to. */
        val asId: String = "",
    ) {
        /** Everything inside the company — To + Cc + Bcc. */
        val allInside: List<String> get() = inside + insideCc + insideBcc

        /** Everything outside the company — goes by Master. */
        val allOutside: List<String> get() = outside + outsideCc + outsideBcc
    }

    /** The last queued item; cleared once it has been sent. */
    var justQueued by mutableStateOf<Item?>(null)

    val items = mutableStateListOf<Item>()

    /**
     * Unknown keys in the saved file are skipped, and defaults are written so every field is
     * stored.
     */
    private val json = Json { ignoreUnknownKeys = true; encodeDefaults = true }
    private val file get() = File(AppData.dir, "net-outbox.json")

    init {
        runCatching {
            // A null read or undecodable content is swallowed and leaves the outbox empty.
            items += json.decodeFromString(ListSerializer(Item.serializer()), AppData.cipher.readText(file)!!)
        }
    }

    /**
     * Write failures are swallowed; the in-memory list still holds the items.
     */
    private fun save() = runCatching {
        AppData.cipher.writeText(file, json.encodeToString(ListSerializer(Item.serializer()), items.toList()))
    }

    fun add(i: Item): Item {
        // Any id passed in is replaced, so callers must use the returned item's id for undo.
        val item = i.copy(
            id = "n" + System.nanoTime(),
            // Tagged with the current sending identity.
            asId = Net.roamingAs.value.orEmpty(),
        )
        items += item
        save()
        return item
    }

    /**
     * Sends the items of identity [id] that are due within the undo window right away,
     * without waiting for the countdown.
     */
    fun sendNowFor(id: String) {
        // The due window is the undo period plus one extra second. For example, with undoSeconds =
        // 5, items due within the next 6 s go out now.
        val deadline = System.currentTimeMillis() + MailPrefs.state.undoSeconds * 1000L + 1_000
        // Iterates a filtered copy, so removing from items inside the loop does not disturb the
        // iteration.
        for (i in items.filter { it.asId == id && it.sendAt <= deadline }) {
            // Taken out first, so watch() cannot send it too; an item already gone is skipped. A
            // failed delivery still removes the item; its error becomes the outbox note, and
            // there is no retry.
            if (!items.remove(i)) continue
            val note = runCatching { deliver(i) }
                .getOrElse { "Could not send \"${i.subject}\": ${it.message}" }
            Outbox.lastNote = note
            save()
            if (justQueued?.id == i.id) justQueued = null
        }
    }

    /** Takes the item with [id] back out of the outbox before it is sent. */
    fun undo(id: String): Item? {
        val it = items.firstOrNull { it.id == id } ?: return null
        items.remove(it)
        save()
        return it
    }

    /** Puts a draft back into the network compose to edit. */
    fun asDraft(i: Item): Draft = Draft(
        accountId = "ship-network",
        to = (i.inside + i.outside).joinToString(", ") {
            if (Net.isNetworkAddress(it)) Net.addressOf(it) else it
        },
        subject = i.subject, body = i.body, netForwardOf = i.forwardOf,
        cc = i.cc, bcc = i.bcc, ref = i.ref,
        // The files come back along with the draft.
        files = i.files.map { e ->
            OutgoingAttachment(e.name, e.mime, NetFiles.bytes(e))
        },
        netAsGroup = i.asGroup,
    )

    /** Fires due items off — for the addresses inside immediately, outside by approval. */
    suspend fun watch() {
        while (true) {
            val now = System.currentTimeMillis()
            val who = Net.roamingAs.value.orEmpty()
            // Only the current identity's items.
            val due = items.filter { it.sendAt <= now && it.asId == who }
            for (i in due) {
                // Taken out of the list before delivery so it cannot be undone or sent again
                // meanwhile; an item already gone is skipped.
                if (!items.remove(i)) continue
                // Only deliver runs on IO; the list change and save happen back on the caller's
                // context.
                val note = withContext(Dispatchers.IO) {
                    runCatching { deliver(i) }
                        .getOrElse { "Could not send \"${i.subject}\": ${it.message}" }
                }
                save()
                if (justQueued?.id == i.id) justQueued = null
                Outbox.lastNote = note
            }
            // Due items are checked once per second.
            delay(1_000)
        }
    }

    /** Sends one item and returns the note to show in the outbox. */
    private fun deliver(i: Item): String {
        // Only inside goes in To; with just Cc or Bcc inside, To is an empty string.
        if (i.allInside.isNotEmpty()) {
            Net.send(
                to = i.inside.joinToString(", "), subject = i.subject, body = i.body,
                forwardOf = i.forwardOf, ref = i.ref, ack = i.ack,
                despiteHits = i.despiteHits, files = i.files,
                importance = i.importance,
                cc = i.insideCc.joinToString(", "),
                bcc = i.insideBcc.joinToString(", "),
                asGroup = i.asGroup,
            )
        }
        // Registers the sent item for read receipts from all inside recipients.
        if (i.allInside.isNotEmpty() && i.ref.isNotEmpty()) {
            // Read receipts are expected from Bcc recipients too, since allInside includes them.
            NetRegister.out(
                i.ref, i.allInside.joinToString(", ") { Net.addressOf(it) },
                i.subject, i.id,
            )
        }
        // When there are outside addresses, the note names only them, even if inside delivery also
        // happened.
        if (i.allOutside.isNotEmpty()) {
            Net.askOutside(
                i.outside.joinToString(", "), i.outsideCc.joinToString(", "),
                i.subject, i.body, i.files, i.outsideBcc.joinToString(", "))
            return "Sent to the Master for approval. It goes out to " +
                i.allOutside.joinToString(", ") + " once approved."
        }
        return "Sent on the network to " + i.allInside.joinToString(", ") { Net.addressOf(it) }
    }
}

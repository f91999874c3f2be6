package com.dalrerio.mail.desktop

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.dalrerio.mail.core.mail.MessageSummary
import com.dalrerio.mail.core.organise.ClientFiles
import com.dalrerio.mail.core.organise.FileLink
import com.dalrerio.mail.core.organise.MailDigests
import com.dalrerio.mail.core.organise.MailIndex
import com.dalrerio.mail.core.plan.Feature
import com.dalrerio.mail.core.plan.PlanGate
import com.dalrerio.mail.core.security.OrgDomain
import java.io.File

/**
 * The CRM's view over the mail on this machine plus the ship network
 * messages copied down. Both stores are sealed with this machine's
 * cipher.
 */
object Files {

    /**
     * Bumped by [changed], so anything that depends on the store can
     * re-read it when it moves.
     */
    var version by mutableStateOf(0)
        private set

    /** Whether the plan allows client files; false when it can't be checked. */
    fun on() = runCatching {
        // Any failure reads as not allowed, which hides client files.
        PlanGate.allows(AppData.tier(), AppData.profile, Feature.CLIENT_FILES)
    }.getOrDefault(false)

    /** Whether the profile is a marine one; false when it can't be read. */
    fun shipping() = runCatching { AppData.profile.marine }.getOrDefault(false)

    /**
     * Organisation domains of our own accounts, handed to the store so
     * our own side is never read as a client's.
     */
    fun ownDomains(): Set<String> = Accounts.all().map { OrgDomain.of(it.email) }.toSet()

    val store: ClientFiles by lazy {
        val file = File(AppData.dir, "client-files.bin")
        // Own domains are handed over once, when the store is first built.
        ClientFiles(
            read = {
                if (file.exists()) runCatching {
                    // A file that cannot be opened reads as null, the same as no file, so the
                    // store starts empty.
                    AppData.cipher.openFile(file.readBytes())
                }.getOrNull() else null
            },
            write = { bytes ->
                runCatching {
                    val tmp = File(file.path + ".tmp")
                    tmp.writeBytes(AppData.cipher.sealFile(bytes))
                    // Some platforms refuse to rename over an existing file, so the old file is
                    // deleted and the rename tried again. Any error is swallowed and the store
                    // carries on.
                    if (!tmp.renameTo(file)) { file.delete(); tmp.renameTo(file) }
                }
                Unit
            },
        ).apply { setOwn(ownDomains()) }
    }

    /**
     * A message is ours when it sits in a Sent folder or was sent from
     * one of our own accounts or the organisation's role addresses.
     * Read on the sender address, never a display name.
     */
    fun isOurs(m: MessageSummary): Boolean {
        // Any folder with "Sent" anywhere in its name counts, whatever the case, before the sender
        // is looked at.
        if (m.folder.contains("Sent", ignoreCase = true)) return true
        val from = m.fromAddress.lowercase()
        return from in mine
    }

    /**
     * Rebuilt on every read, so accounts added later count as ours.
     */
    private val mine: Set<String>
        get() = Accounts.all().map { it.email.lowercase() }.toSet() +
            Org.roleAddresses().map { it.lowercase() }

    /** Everything on this machine, as the organiser keys it, with its text. */
    fun everything(): List<Pair<MessageSummary, String>> =
        digests.withText(Organiser.index.everything(), ::keyOf) + netMail()

    /** Client pages built from everything on this machine; empty on failure. */
    fun pages() = runCatching {
        store.pages(everything(), Files::keyOf, { Organiser.index.conversationKey(it) }, ::isOurs)
    }.getOrDefault(emptyMap())

    /**
     * The file links of one message, taking in those already found in
     * the rest of its thread; empty on failure.
     */
    fun linksOf(m: MessageSummary, text: String): List<FileLink> {
        return runCatching {
            val conv = Organiser.index.thread(m)
                .filter { Files.keyOf(it) != Files.keyOf(m) }
            val thread = conv
                .flatMap { store.linksOf(it, Files.keyOf(it), textOf(it)).map { f -> f.entryId } }
                .toSet()
            store.linksOf(m, Files.keyOf(m), text, thread)
        }.getOrDefault(emptyList())
    }

    fun changed() { version++ }

    /** Sealed digests of message text, kept beside the index. */
    val digests: MailDigests by lazy {
        val f = File(AppData.dir, "mail-digests.bin")
        MailDigests(
            read = {
                if (f.exists()) runCatching { AppData.cipher.openFile(f.readBytes()) }.getOrNull() else null
            },
            write = { bytes ->
                runCatching {
                    val tmp = File(f.path + ".tmp")
                    tmp.writeBytes(AppData.cipher.sealFile(bytes))
                    if (!tmp.renameTo(f)) { f.delete(); tmp.renameTo(f) }
                }
                Unit
            },
        )
    }

    /** The key the organiser files a message under. */
    fun keyOf(m: MessageSummary): String = MailIndex.keyOf(m)

    /** Incoming, not deleted ship network messages with their digests. */
    private fun netMail(): List<Pair<MessageSummary, String>> {
        return runCatching {
            Net.messages.value
                .filter { it.incoming && it.folder != "Deleted" }
                .map { netSummary(it, Net.address) to MailDigests.digest(it.mail.subject, it.mail.body) }
        }.getOrDefault(emptyList())
    }

    /** One message's words, whichever file holds them. */
    fun textOf(m: MessageSummary): String {
        if (m.accountId == "ship-network") {
            val n = Net.messages.value
                .firstOrNull { "net:${it.key}" == m.folder } ?: return ""
            return MailDigests.digest(n.mail.subject, n.mail.body)
        }
        val index = Organiser.index.snippet(keyOf(m))
        val kept = digests.get(keyOf(m))
        // A kept digest goes after the snippet on its own line, so snippet "Hi" and digest "abc"
        // give "Hi\nabc".
        return if (kept.isEmpty()) index else index + "\n" + kept
    }
}

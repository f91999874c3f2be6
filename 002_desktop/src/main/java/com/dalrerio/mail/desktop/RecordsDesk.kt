/*
 * Wires the records store into lazily built retention, approval, auditor and evidence services,
 * and tracks disposal requests that wait on org approval. askDisposal files a delete request with
 * the org and saves its record ids to an encrypted pending file. Once the request is approved,
 * completeDisposal disposes of those ids and removes the pending entry. Each change bumps version
 * so Compose pages recompose. Auditor sign-in checks a password hash held in the vault, and the
 * object also builds CSV and PDF exports and saves them through a file dialog.
 */
package com.dalrerio.mail.desktop

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.dalrerio.mail.core.org.DeleteRequest
import com.dalrerio.mail.core.records.Approvals
import com.dalrerio.mail.core.records.Auditors
import com.dalrerio.mail.core.records.ChainCheck
import com.dalrerio.mail.core.records.EvidencePack
import com.dalrerio.mail.core.records.PasswordHash
import com.dalrerio.mail.core.records.RecordEntry
import com.dalrerio.mail.core.records.Registers
import com.dalrerio.mail.core.records.Retention
import com.dalrerio.mail.core.records.SimplePdf
import com.dalrerio.mail.core.text.Words
import java.awt.FileDialog
import java.awt.Frame
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import kotlinx.serialization.KSerializer
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.builtins.MapSerializer
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.json.Json

/** Records page: retention and disposals, approvals, auditors, evidence pack. */
object RecordsDesk {
    /**
     * Ignoring unknown keys lets the pending file still decode if it holds fields this code does
     * not read.
     */
    private val json = Json { ignoreUnknownKeys = true }

    /** Holds come from the org state; none if that can't be read. */
    val retention by lazy { Retention(AppData.records, { runCatching { Org.org.state.holds }.getOrDefault(emptySet()) }) }
    val approvals by lazy { Approvals(AppData.records) }
    val auditors by lazy { Auditors(AppData.records) }
    /**
     * Shares the retention instance above, so that instance is built first when evidence is first
     * used.
     */
    val evidence by lazy { EvidencePack(AppData.records, retention) }

    /** Bumped whenever records change, so pages recompose. Read it in composables. */
    var version by mutableStateOf(0)
    fun touched() { version++ }

    // Auditor passwords are kept in the vault under "auditor-<id>".
    fun setAuditorPassword(id: String, password: CharArray) {
        Accounts.vault.put("auditor-$id", PasswordHash.make(password))
    }

    /**
     * Returns null for an unknown or inactive email (checked against the current time), a missing
     * or unreadable vault entry, or a wrong password. Only a successful sign-in is logged.
     */
    fun signInAuditor(email: String, password: CharArray): Auditors.Auditor? {
        val a = auditors.byEmail(email, System.currentTimeMillis()) ?: return null
        val stored = runCatching { Accounts.vault["auditor-${a.id}"] }.getOrNull() ?: return null
        val ok = PasswordHash.check(password, stored)
        if (ok) auditors.logView(a, "Signed in")
        return if (ok) a else null
    }

    // Disposal requests wait here, keyed by request id, until both approvals are in.

    private val pendingFile get() = File(AppData.dir, "disposals-pending.json")
    private val pendingSer: KSerializer<Map<String, List<String>>> = MapSerializer(String.serializer(), ListSerializer(String.serializer()))

    /**
     * A missing file makes the !! throw, and that, like a decryption or parse failure, yields an
     * empty map.
     */
    fun pending(): Map<String, List<String>> =
        runCatching { json.decodeFromString(pendingSer, AppData.cipher.readText(pendingFile)!!) }.getOrDefault(emptyMap())
    private fun savePending(m: Map<String, List<String>>) = AppData.cipher.writeText(pendingFile, json.encodeToString(pendingSer, m))

    /** Ask to dispose of the past-retention entries; returns the request id. */
    fun askDisposal(ids: List<String>): String {
        val me = Org.me ?: error("Name who uses this PC on the Departments page first")
        val r = Org.org.requestDelete(me.id,
            "Dispose of ${Words.n(ids.size, "record")} past their retention period (${ids.take(3).joinToString()}${if (ids.size > 3) "…" else ""})",
            null, true)
        // The whole map is read, extended and rewritten. An existing key equal to the new request
        // id would be replaced.
        savePending(pending() + (r.id to ids))
        touched()
        return r.id
    }

    /** Once the request is approved: dispose of its entries and drop it from the pending list. */
    fun completeDisposal(requestId: String) {
        val r = Org.org.state.deletions.firstOrNull { it.id == requestId } ?: error("No such request")
        if (r.state != DeleteRequest.State.APPROVED) error("Both approvals are needed first")
        // An approved request with no pending entry disposes of an empty list.
        val ids = pending()[requestId].orEmpty()
        // Approvers whose person lookup fails are left out. The rest are joined as "A <a@x> and B
        // <b@y>".
        val names = r.approvals.keys.mapNotNull { Org.org.person(it)?.let { p -> "${p.name} <${p.address}>" } }
        val asker = Org.org.person(r.requestedBy)?.let { "${it.name} <${it.address}>" } ?: r.requestedBy
        retention.dispose(ids, asker, names.joinToString(" and "), requestId, System.currentTimeMillis())
        // The entry is dropped only after dispose returns, so if dispose throws, the request stays
        // pending.
        savePending(pending() - requestId)
        touched()
    }

    // Exports

    fun csv(entries: List<RecordEntry>): String {
        val fmt = SimpleDateFormat("yyyy-MM-dd HH:mm")
        // Columns are the sorted union of every entry's data keys. Entries with keys {b} and {a,b}
        // give ID,Register,When,By,a,b,Fingerprint, and the first entry gets an empty a cell.
        val fields = entries.flatMap { it.data.keys }.distinct().sorted()
        val header = listOf("ID", "Register", "When", "By") + fields + "Fingerprint"
        return header.joinToString(",") + "\n" + entries.joinToString("\n") { e ->
            (listOf(e.id, e.register, fmt.format(Date(e.at)), e.by) + fields.map { e.data[it].orEmpty() } + e.hash)
                .joinToString(",") { it.csvQ() }
        }
    }

    fun registerPdf(code: String, entries: List<RecordEntry>, by: String): ByteArray {
        val fmt = SimpleDateFormat("d MMM yyyy HH:mm")
        // This verifies the whole records chain, not only the entries being printed.
        val chain = AppData.records.verify()
        val lines = buildList {
            add("# ${Registers.info(code).name} register ($code)")
            add("Printed by $by on ${fmt.format(Date())}")
            add(Words.n(entries.size, "entry", "entries").toString())
            add("")
            add("# Entries")
            for (e in entries) {
                add("${e.id}  ${fmt.format(Date(e.at))}  by ${e.by}")
                // Newlines become spaces so each value stays on one PDF line.
                for ((k, v) in e.data) add("    $k: ${v.replace('\n', ' ')}")
            }
            add("")
            add("# Chain status")
            add(when (chain) {
                is ChainCheck.Intact -> "Intact: ${Words.n(chain.entries, "entry", "entries")}, ending at ${chain.head}"
                is ChainCheck.BrokenAt -> "BROKEN at entry ${chain.seq}: ${chain.reason}"
            })
        }
        return SimplePdf.render(lines, "Eagle Mail · ${Registers.info(code).name} register · ${fmt.format(Date())}")
    }

    /** Save dialog. Returns the chosen name, or null if cancelled or if the write failed (then the reason is shown). */
    fun saveFile(title: String, name: String, bytes: ByteArray): String? {
        val dialog = FileDialog(null as Frame?, title, FileDialog.SAVE).also {
            it.file = name; it.isVisible = true
        }
        // A null file means the dialog was cancelled.
        val file = dialog.file ?: return null
        // On a failed write, the error is shown and null is returned.
        runCatching { File(dialog.directory, file).writeBytes(bytes) }.onFailure { javax.swing.JOptionPane.showMessageDialog(null, errorText(it)); return null }
        return file
    }

    /** Quote a CSV field, doubling inner quotes. */
    private fun String.csvQ() = "\"" + replace("\"", "\"\"") + "\""
}

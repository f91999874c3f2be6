package com.dalrerio.mail.core.records

import com.dalrerio.mail.core.errors.EagleError
import com.dalrerio.mail.core.security.DataCipher
import com.dalrerio.mail.core.time.Clock
import java.io.File
import java.io.FileOutputStream
import java.security.MessageDigest
import kotlinx.serialization.json.Json

/**
 * Append-only hash-chained entries. Entries are never edited, removed, or
 * renumbered; an amendment appends a new entry that references the one it
 * corrects. Each entry carries a SHA-256 over itself and the hash of the
 * entry before it.
 */
class RecordChain(
    private val file: File,
    private val clock: Clock = Clock.SYSTEM,
    private val cipher: DataCipher? = null,  // null keeps the lines in plain text
) {
    /**
     * Null means the file has not been read yet; loaded() fills it.
     */
    private var entries: MutableList<RecordEntry>? = null
    /** True when the last line was cut off. Folded into the next save so a
     * finished save can never hide a broken write behind it. */
    var interruptedTail: Boolean = false
        private set

    val head: String get() = synchronized(this) { loaded().lastOrNull()?.hash ?: GENESIS }

    @Synchronized fun all(): List<RecordEntry> = loaded().toList()

    fun register(code: String) = all().filter { it.register == code }
    /**
     * associateBy keeps the last entry per id, so an amendment, appended later under the same id,
     * replaces the entry it corrects.
     */
    fun current(code: String): Map<String, RecordEntry> = register(code).associateBy { it.id }

    @Synchronized fun append(register: String, by: String, data: Map<String, String>, firstNumber: Long = 1L): RecordEntry {
        val current = loaded()
            .filter { it.register == register }
            .map { it.id }
            .toHashSet()
        // The next number follows both the count and the highest number
        // already written in this register.
        val highest = current.mapNotNull { it.substringAfterLast('-').toLongOrNull() }.maxOrNull() ?: 0L
        // Three entries whose highest is AB-000005, firstNumber 1: max(3 + 1, 6) = 6, giving
        // AB-000006. An empty register with firstNumber 100 starts at 100.
        val next = maxOf(current.size + firstNumber.coerceAtLeast(1), highest + 1)
        // Padding only lengthens; numbers past six digits are kept whole.
        val id = "$register-${next.toString().padStart(6, '0')}"
        return appendWithId(register, id, by, data)
    }

    @Synchronized fun amend(existing: RecordEntry, by: String, data: Map<String, String>): RecordEntry =
        appendWithId(existing.register, existing.id, by, data + mapOf("amends" to existing.seq.toString()))

    private fun appendWithId(register: String, id: String, by: String, data: Map<String, String>): RecordEntry {
        require(register.matches(REGISTER)) { "Register codes are 2 to 3 capital letters" }
        val list = loaded()
        // The repair appends its own entry into this same list, so the hash and seq read next
        // follow that entry. The flag is cleared before the repair appends, so it runs once.
        if (interruptedTail) repairTail()
        val prevHash = list.lastOrNull()?.hash ?: GENESIS
        val unsigned = RecordEntry(
            seq = (list.lastOrNull()?.seq ?: 0L) + 1,
            at = clock.now(), register = register, id = id, by = by,
            data = data.toSortedMap(), prev = prevHash, hash = "",
        )
        val entry = unsigned.copy(hash = fingerprint(unsigned))
        // Flush and fsync before the entry joins the in-memory list: an entry
        // must never be acknowledged that a power cut can still lose.
        FileOutputStream(file, /*append*/ true).use { out ->
            val plain = json.encodeToString(RecordEntry.serializer(), entry)
            val line = cipher?.sealLine(plain) ?: plain  // sealed on disk when a cipher is set
            out.write((line + "\n").toByteArray())
            // Forces the bytes onto the device before returning, not just into the OS cache.
            out.fd.sync()
        }
        list.add(entry)
        return entry
    }

    /** Check the whole chain; a broken or missing segment is itself a finding. */
    @Synchronized fun verify(expectedHead: String? = null): ChainCheck {
        // Verify the records as they are on disk now, not earlier in memory.
        entries = null
        return try {
            val list = loaded()
            var prev = GENESIS
            list.forEachIndexed { i, e ->
                if (e.seq != i + 1L) return ChainCheck.BrokenAt(e.seq, "Entry ${i + 1} is missing")
                if (e.prev != prev) return ChainCheck.BrokenAt(e.seq, "Does not follow the entry before it")
                if (fingerprint(e.copy(hash = "")) != e.hash) return ChainCheck.BrokenAt(e.seq, "The entry was changed")
                prev = e.hash
            }
            // The office copy or backup remembers where the chain ended. If
            // the file now ends earlier, an honest chain is not enough. GENESIS, the head
            // seen while the chain was empty, is where every chain starts.
            if (expectedHead != null && expectedHead != GENESIS && expectedHead != prev && list.none { it.hash == expectedHead })
                return ChainCheck.BrokenAt(list.size + 1L, "The records end before the point the backup or office copy has seen")
            ChainCheck.Intact(list.size.toLong(), prev)
        } catch (e: EagleError) {
            // -1 marks an unreadable file rather than a position in the chain.
            ChainCheck.BrokenAt(-1, "The records file can't be read")
        }
    }

    /** A complete line that won't parse is real corruption and is NEVER
     * silently dropped -- a "verify then save" cycle must not turn damage into
     * a fresh chain. Only a final line cut off mid-write (no trailing newline)
     * is tolerated, because that is what an interrupted save leaves behind. */
    private fun loaded(): MutableList<RecordEntry> {
        entries?.let { return it }
        interruptedTail = false
        val list = mutableListOf<RecordEntry>()
        if (file.exists()) {
            val rawText = file.readText()
            val raw = rawText.split('\n')
            // split keeps an empty field after the last newline, so only a final
            // line without a newline after it lands on the last index.
            raw.forEachIndexed { i, line ->
                if (line.isBlank()) return@forEachIndexed
                val entry = runCatching {
                    json.decodeFromString(RecordEntry.serializer(), cipher?.openLine(line) ?: line)
                }.getOrNull()
                // A sealed line with no cipher to open it is reported as such, never taken for an
                // interrupted write.
                if (entry == null && line.startsWith("E1:") && cipher == null) throw EagleError("REC-002", "sealed records without the data key")
                if (entry != null) list.add(entry)
                // A bad final line is an interrupted write, not corruption.
                // It gets repaired, never kept.
                else if (i == raw.lastIndex) interruptedTail = true
                else throw EagleError("REC-002", "line ${i + 1} of ${file.name}")
            }
        }
        entries = list
        return list
    }

    /** Cut the broken final line off the file, then record that it happened,
     * so the repair itself stays visible in the chain. */
    private fun repairTail() {
        val text = file.readText()
        // With no newline at all, cut is -1 and the whole file is emptied.
        val cut = text.lastIndexOf('\n')
        file.writeText(text.substring(0, cut + 1))
        interruptedTail = false
        appendWithId(
            "SYS",
            "SYS-" + ((entries?.count { it.register == "SYS" } ?: 0) + 1).toString().padStart(6, '0'),
            "system",
            mapOf("event" to "An unfinished save was removed after an interruption"),
        )
    }

    companion object {
        const val GENESIS = "0000000000000000000000000000000000000000000000000000000000000000"
        private val REGISTER = Regex("[A-Z]{2,3}")
        internal val json = Json { encodeDefaults = true }

        /**
         * The SHA-256 over the entry itself: a canonical JSON line with hash ""
         * and the data keys sorted, so the bytes hashed are the bytes a reader
         * re-derives. Every verifier hashes through this one function.
         */
        fun fingerprint(e: RecordEntry): String {
            // Sorting again here lets entries built elsewhere hash the same as ones read back.
            val stripped = e.copy(data = e.data.toSortedMap(), hash = "")
            val text = json.encodeToString(RecordEntry.serializer(), stripped)
            val digest = MessageDigest.getInstance("SHA-256").digest(text.toByteArray())
            // Each byte becomes two hex digits, so 32 bytes give 64 characters.
            return digest.joinToString("") { "%02x".format(it) }
        }
    }
}

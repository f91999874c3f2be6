package com.dalrerio.mail.core.organise

import com.dalrerio.mail.core.mail.MessageSummary
import kotlinx.serialization.builtins.MapSerializer
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.json.Json

/**
 * Locally stored digests of mail text, keyed by message and persisted through [load] and [save].
 *
 * An empty or failed load behaves exactly like an empty store; a failed save is ignored.
 */
class MailDigests(
    private val load: () -> ByteArray? = { null },
    private val save: (ByteArray) -> Unit = {},
    private val saveDelayMs: Long = 5000L,
) {
    private val json = Json { ignoreUnknownKeys = true }
    private val ser = MapSerializer(String.serializer(), String.serializer())
    private val byKey = LinkedHashMap<String, String>()
    private var saving = false

    init {
        // Any failure to load or decode leaves the store empty rather than throwing from the
        // constructor.
        runCatching { load()?.let { json.decodeFromString(ser, it.decodeToString()) } }
            .getOrNull()?.let { byKey.putAll(it) }
    }

    /** Thread-safe read of one digest. */
    @Synchronized
    fun get(key: String): String = byKey[key].orEmpty()

    /** Number of stored digests. Thread-safe read. */
    val size: Int
        get() = synchronized(this) { byKey.size }

    /** Remember one digest. Returns true when it was stored. */
    @Synchronized
    fun note(key: String, subject: String, fullText: String): Boolean {
        val d = digest(subject, fullText)
        // A blank digest is never stored, and an unchanged one returns false without scheduling a
        // save.
        if (d.isBlank() || byKey[key] == d) return false
        byKey.remove(key)        // re-insert so LinkedHashMap order reflects recency, not first-seen
        byKey[key] = d
        // Forget the oldest digests past the cap.
        while (byKey.size > MAX) byKey.remove(byKey.keys.first())
        scheduleSave()
        return true
    }

    /**
     * Persist at most once per [saveDelayMs], from a background daemon thread. A delay of zero or
     * less writes immediately on the calling thread. Called with the lock held.
     */
    private fun scheduleSave() {
        if (saveDelayMs <= 0) { flush(); return }
        if (saving) return                  // a flush is already queued — it will carry this one
        saving = true
        Thread {
            // An interrupt only cuts the wait short; the write still happens.
            runCatching { Thread.sleep(saveDelayMs) }
            // The flag is cleared before the write, so a note made during the write queues a
            // further save instead of being dropped.
            synchronized(this) { saving = false }
            flush()
        }.apply { isDaemon = true }.start()
    }

    /** Write the bundle now. Safe to call often; costs one write per call. */
    fun flush() {
        // The map is encoded under the lock, but the write runs outside it so a slow save never
        // blocks readers.
        val text: String = synchronized(this) { json.encodeToString(ser, byKey.toMap()) }
        runCatching { save(text.encodeToByteArray()) }
    }

    /**
     * Attach each message's digest to its text, on a new line. A no-op when nothing is stored,
     * so the store-less path returns the input unchanged.
     */
    fun withText(
        all: List<Pair<MessageSummary, String>>,
        keyOf: (MessageSummary) -> String,
    ): List<Pair<MessageSummary, String>> {
        val snap: HashMap<String, String>
        synchronized(this) {
            if (byKey.isEmpty()) return all          // the zero-copy path
            // Snapshot so the mapping below runs without holding the lock.
            snap = HashMap(byKey)
        }
        return all.map { (m, sn) ->
            val d = snap[keyOf(m)]
            if (d.isNullOrEmpty()) m to sn else m to "$sn\n$d"
        }
    }

    companion object {
        /**
         * Characters per digest, while MAX counts stored digests.
         */
        private const val CAP = 2_000
        const val MAX = 3_000

        // A line matching any of these goes into the digest first.
        private val SIGNAL = Regex(
            "(?i)\\bIMO\\b|\\b[0-9]{7}\\b|\\bM/?[VTS]\\b" +
            "|\\b(?:vessel|ship|call sign)\\b|\\bETA\\b|\\bETB\\b|\\bETD\\b|\\bETS\\b" +
            "|\\barriv|\\bberth" +
            "|\\b(?:I|we)(?:'ll| will| shall| am going to| are going to)\\b" +
            "|\\b(?:please|pls|kindly)\\b[^\\n]{0,80}\\b(?:by|before|nlt)\\b" +
            "|\\bvoy(?:age)?\\b|\\bPO\\b|\\border\\b",
        )

        /**
         * The digest of one mail: its signal lines first (each cut to 220 characters, up to 1,200
         * characters in all), then as much of the other body lines as fits within [CAP].
         * Empty when the body has no non-blank lines.
         */
        fun digest(subject: String, fullText: String): String {
            // Drop the signature, the quoted original message and quoted lines.
            val body = fullText
                .substringBefore("\n-- \n")
                .substringBefore("-----Original Message-----")
                .lineSequence()
                .filterNot { it.trimStart().startsWith(">") }
                .map { it.trim() }
                .filter { it.isNotEmpty() }.toList()
            if (body.isEmpty()) return ""

            val signal = body.filter { SIGNAL.containsMatchIn(it) }.map { it.take(220) }
            val out = StringBuilder()
            for (line in signal) {
                // Stops at the first signal line that would pass 1,200, even if later ones are
                // shorter.
                if (out.length + line.length > 1_200) break
                out.append(line).append('\n')
            }
            for (line in body) {
                // Checked before appending, so the text can pass CAP by up to 221 characters; the
                // final take cuts it back.
                if (out.length >= CAP) break
                // A line equal to one of the first 40 signal entries is not written again.
                if (line.take(220) !in signal.take(40)) out.append(line.take(220)).append('\n')
            }
            return out.toString().trim().take(CAP)
        }
    }
}

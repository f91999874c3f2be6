package com.dalrerio.mail.core.sanctions

import com.dalrerio.mail.core.time.Clock
import java.io.File
import java.security.MessageDigest
import java.sql.Connection
import java.sql.DriverManager

/** Local SQLite store of the sanctions lists, with full-text, IMO and domain indexes. */
class ListStore(file: File, private val clock: Clock = Clock.SYSTEM) : ListIndex, AutoCloseable {

    private val db: Connection

    init {
        // parentFile is null for a bare file name; mkdirs lets SQLite create the file in a new
        // directory.
        file.parentFile?.mkdirs()
        db = DriverManager.getConnection("jdbc:sqlite:${file.absolutePath}")
        db.createStatement().use { s ->
            s.execute("PRAGMA journal_mode=WAL")
            s.execute("CREATE TABLE IF NOT EXISTS listed (k TEXT PRIMARY KEY, source TEXT, " +
                "id TEXT, type TEXT, name TEXT, aliases TEXT, programs TEXT, country TEXT, " +
                "imo TEXT, domains TEXT, remarks TEXT)")
            s.execute("CREATE INDEX IF NOT EXISTS listed_source ON listed(source)")
            // notindexed=k keeps the key out of the full-text index, so MATCH only searches norm.
            s.execute("CREATE VIRTUAL TABLE IF NOT EXISTS names USING fts4(k, norm, " +
                "notindexed=k, tokenize=simple)")
            // No uniqueness here: one key may have several rows, and one IMO may map to several
            // keys.
            s.execute("CREATE TABLE IF NOT EXISTS imo (imo TEXT, k TEXT)")
            s.execute("CREATE INDEX IF NOT EXISTS imo_imo ON imo(imo)")
            s.execute("CREATE TABLE IF NOT EXISTS dom (d TEXT, k TEXT)")
            s.execute("CREATE INDEX IF NOT EXISTS dom_d ON dom(d)")
            s.execute("CREATE TABLE IF NOT EXISTS meta (source TEXT PRIMARY KEY, " +
                "updated INTEGER, count INTEGER, etag TEXT, modified TEXT)")
        }
    }

    /** Swap in one source's listed parties that the fill lambda yields; one
     *  transaction per source, so a failed fill keeps the old data. True
     *  replace: old rows and their fts/imo/dom index rows go first.
     *
     *  [fill] streams Listed rows one by one, so a full list never has to sit
     *  in memory at once. ETag and Last-Modified are stored in meta together
     *  with the entry count. Returns the number of rows inserted. */
    @Synchronized
    fun replace(source: ListSource, etag: String, modified: String,
                fill: (put: (Listed) -> Unit) -> Unit): Int {
        // Counts only rows that were really inserted. A duplicate key ignored by OR IGNORE is not
        // counted, so meta's count matches the listed rows.
        var n = 0
        db.autoCommit = false
        try {
            // The index tables carry only k, not the source, so the old keys must be read from
            // listed before those rows are deleted.
            val old = db.prepareStatement("SELECT k FROM listed WHERE source = ?").use { q ->
                q.setString(1, source.name)
                q.executeQuery().use { r -> buildList { while (r.next()) add(r.getString(1)) } }
            }
            // <= 400 params per IN(...) keeps one statement below SQLite's
            // parameter cap.
            for (part in old.chunked(400)) {
                val ph = part.joinToString(",") { "?" }
                for (t in listOf("names", "imo", "dom"))
                    db.prepareStatement("DELETE FROM $t WHERE k IN ($ph)").use { q ->
                        part.forEachIndexed { i, k -> q.setString(i + 1, k) }
                        q.executeUpdate()
                    }
            }
            // Runs after the index deletes, because those depend on the keys still being in
            // listed.
            db.prepareStatement("DELETE FROM listed WHERE source = ?").use { q ->
                q.setString(1, source.name)
                q.executeUpdate()
            }
            val row = db.prepareStatement("INSERT OR IGNORE INTO listed VALUES (?,?,?,?,?,?,?,?,?,?,?)")
            val names = db.prepareStatement("INSERT INTO names (k, norm) VALUES (?, ?)")
            val imo = db.prepareStatement("INSERT INTO imo (imo, k) VALUES (?, ?)")
            val dom = db.prepareStatement("INSERT INTO dom (d, k) VALUES (?, ?)")
            try {
                fill { l ->
                    val k = l.key
                    // Order must match the listed columns. Example: up to 60 aliases, each cut to
                    // 300 characters, and up to 20 domains.
                    listOf(k, l.source.name, l.id, l.type.name, l.name.take(300),
                        l.aliases.take(60).joinToString(SEP) { it.take(300) },
                        l.programs.take(300), l.country.take(200), l.imo,
                        l.domains.take(20).joinToString(SEP), l.remarks)
                        .forEachIndexed { i, v -> row.setString(i + 1, v) }
                    // OR IGNORE drops the duplicate key - index rows only for
                    // what actually landed.
                    if (row.executeUpdate() == 0) return@fill
                    n++
                    // One fts row per distinct token sequence, not per distinct
                    // name: names that tokenize alike are indexed once.
                    // Each token also gets its phonetic code, prefixed with Q,
                    // beside it in the same row.
                    for (toks in l.allNames.map(Names::tokens)
                        .filter { it.isNotEmpty() }.distinctBy { it.joinToString(" ") }) {
                        val ph = toks.mapNotNull { w ->
                            Names.phonetic(w).takeIf { it.isNotEmpty() }?.let { "Q$it" } }
                        names.setString(1, k)
                        // The whole string is lowercased, so the Q prefix is stored as "q".
                        // byTokens lowercases its queries too, so a "Q..." query still matches.
                        names.setString(2, (toks + ph).joinToString(" ").lowercase())
                        names.executeUpdate()
                    }
                    if (l.imo.isNotEmpty()) imo.setString(1, l.imo).also { imo.setString(2, k) }.run { imo.executeUpdate() }
                    for (d in l.domains.distinct()) {
                        dom.setString(1, d); dom.setString(2, k); dom.executeUpdate()
                    }
                }
            } finally {
                row.close()
                names.close()
                imo.close()
                dom.close()
            }
            // Written in the same transaction, so count, ETag and Last-Modified change only
            // together with the rows.
            db.prepareStatement("INSERT OR REPLACE INTO meta VALUES (?,?,?,?,?)").use { q ->
                q.setString(1, source.name)
                q.setLong(2, clock.now())
                q.setInt(3, n)
                q.setString(4, etag)
                q.setString(5, modified)
                q.executeUpdate()
            }
            db.commit()
        } catch (e: Throwable) {
            db.rollback(); throw e
        } finally {
            // Restored on success and on failure, so later statements commit on their own again.
            db.autoCommit = true
        }
        return n
    }

    /** Updates the check time of a source without changing its rows. */
    @Synchronized
    fun touch(source: ListSource) {
        db.prepareStatement("UPDATE meta SET updated = ? WHERE source = ?").use { q ->
            q.setLong(1, clock.now()); q.setString(2, source.name); q.executeUpdate()
        }
    }

    /** Per-source metadata: update time, entry count, ETag and Last-Modified.
     *  Rows with an unknown source are skipped. */
    @Synchronized
    fun info(): List<ListInfo> {
        val out = mutableListOf<ListInfo>()
        db.createStatement().use { s ->
            s.executeQuery("SELECT source, updated, count, etag, modified FROM meta").use { r ->
                while (r.next()) {
                    // Rows whose source is not a current ListSource constant are skipped.
                    val src = runCatching { ListSource.valueOf(r.getString(1)) }.getOrNull() ?: continue
                    out += ListInfo(src, r.getLong(2), r.getInt(3), r.getString(4) ?: "", r.getString(5) ?: "")
                }
            }
        }
        return out
    }

    /**
     * Sources whose meta count is zero count as empty.
     */
    fun isEmpty(): Boolean = info().none { it.count > 0 }

    /** Short hash over sources, update times and entry counts of what is
     *  actually in the store; equal contents metadata give equal versions. */
    fun version(): String {
        // Sorting by ordinal makes the hash independent of the row order in meta. touch() changes
        // updated, and with it the version. Sixteen hex characters keep 64 bits.
        val canon = info().sortedBy { it.source.ordinal }
            .joinToString(";") { "${it.source.name}=${it.updated}:${it.count}" }
        return MessageDigest.getInstance("SHA-256")
            .digest(canon.toByteArray(Charsets.UTF_8))
            .joinToString("") { "%02x".format(it) }.take(16)
    }

    /** Consistent, compacted snapshot of the store into [file]. VACUUM INTO
     *  writes it through our own connection, without WAL leftovers. */
    @Synchronized
    fun exportTo(file: File) {
        // VACUUM INTO fails when the target file already exists.
        file.delete()
        db.createStatement().use { s ->
            s.execute("VACUUM INTO '${file.absolutePath.replace("'", "''")}'")
        }
    }

    /** Every entry of one source. */
    @Synchronized
    fun all(source: ListSource): List<Listed> {
        val keys = db.prepareStatement("SELECT k FROM listed WHERE source = ?").use { q ->
            q.setString(1, source.name)
            q.executeQuery().use { r -> buildList { while (r.next()) add(r.getString(1)) } }
        }
        return keys.chunked(400).flatMap { load(it) }
    }

    /** Copies every non-empty source of the store in [file] into this one.
     *  Each source is replaced as a whole with the donor's entries, ETag and
     *  Last-Modified. Returns the sources copied. */
    fun importFrom(file: File): List<ListSource> {
        // Opening the donor runs the same CREATE IF NOT EXISTS statements on its file.
        val donor = ListStore(file, clock)
        try {
        val merged = mutableListOf<ListSource>()
        for (info in donor.info().filter { it.count > 0 }) {
            val entries = donor.all(info.source)
            replace(info.source, info.etag, info.modified) { put -> entries.forEach(put) }
            merged += info.source
        }
        return merged
        } finally { donor.close() }
    }

    /** Deletes all rows from every table. */
    @Synchronized
    fun clear() {
        db.createStatement().use { s ->
            for (t in listOf("listed", "names", "imo", "dom", "meta")) s.execute("DELETE FROM $t")
        }
    }

    @Synchronized
    override fun byTokens(tokens: List<String>, limit: Int): List<Listed> {
        val keys = LinkedHashSet<String>()
        // At least 60 keys per token; more when few tokens share the limit.
        val per = maxOf(60, limit / maxOf(1, tokens.size))
        db.prepareStatement("SELECT k FROM names WHERE norm MATCH ? LIMIT $per").use { q ->
            for (t in tokens) {
                // MATCH values go through parameters; only letters, digits and
                // the '*' wildcard are kept.
                val query = t.lowercase().filter {
                    // Lowercasing also turns AND, OR and NOT into plain terms, since FTS4 treats
                    // only upper-case ones as operators.
                    it.isLetterOrDigit() || it == '*' }
                // Terms shorter than two characters without the wildcard are
                // skipped; they would match a large part of the table.
                if (query.trimEnd('*').length < 2) continue
                q.setString(1, query)
                // Keeps first-seen order and stores a key matched by several tokens only once.
                q.executeQuery().use { r -> while (r.next()) keys.add(r.getString(1)) }
            }
        }
        return load(keys.take(limit))
    }

    @Synchronized
    override fun byImo(imo: String): List<Listed> = keysWhere("SELECT k FROM imo WHERE imo = ?", imo)

    @Synchronized
    override fun byDomain(domain: String): List<Listed> {
        val d = domain.lowercase()
        // An address is looked up as a whole. A bare domain is also tried with
        // its parent domains down to the second level, so a subdomain matches
        // an entry for its parent; the top level alone is never searched.
        val dom = d.substringAfter('@')
        val parts = dom.split('.')
        // Example: "a.b.example.com" tries "a.b.example.com", "b.example.com" and "example.com". A
        // single label such as "localhost" is tried as is.
        val tries = if (d.contains('@')) listOf(d)
            else (0..maxOf(0, parts.size - 2)).map { parts.drop(it).joinToString(".") }
        // Without this, a party listed under both a subdomain and its parent would come back
        // twice.
        return tries.flatMap { keysWhere("SELECT k FROM dom WHERE d = ?", it) }.distinctBy { it.key }
    }

    /**
     * Null when the key is not in listed.
     */
    @Synchronized
    fun get(key: String): Listed? = load(listOf(key)).firstOrNull()

    private fun keysWhere(sql: String, arg: String): List<Listed> {
        val keys = db.prepareStatement(sql).use { q ->
            q.setString(1, arg)
            q.executeQuery().use { r -> buildList { while (r.next()) add(r.getString(1)) } }
        }
        return load(keys)
    }

    private fun load(keys: List<String>): List<Listed> {
        val out = ArrayList<Listed>(keys.size)
        for (part in keys.chunked(400)) {
            val ph = part.joinToString(",") { "?" }
            db.prepareStatement(
                "SELECT source, id, type, name, aliases, programs, country, imo, domains, remarks " +
                "FROM listed WHERE k IN ($ph)").use { q ->
                part.forEachIndexed { i, k -> q.setString(i + 1, k) }
                // Rows come back in the order SQLite yields them, not in the order of keys. Absent
                // keys simply yield nothing.
                q.executeQuery().use { r ->
                    while (r.next()) out.add(Listed(
                        source = runCatching { ListSource.valueOf(r.getString(1)) }.getOrDefault(ListSource.OFAC),
                        id = r.getString(2),
                        type = runCatching { PartyType.valueOf(r.getString(3)) }.getOrDefault(PartyType.UNKNOWN),
                        name = r.getString(4),
                        aliases = (r.getString(5) ?: "").split(SEP).filter { it.isNotEmpty() },
                        programs = r.getString(6) ?: "",
                        country = r.getString(7) ?: "",
                        imo = r.getString(8) ?: "",
                        domains = (r.getString(9) ?: "").split(SEP).filter { it.isNotEmpty() },
                        remarks = r.getString(10) ?: "",
                    ))
                }
            }
        }
        return out
    }

    override fun close() = db.close()

    /**
     * The unit separator joins aliases and domains in one column. A value containing it would
     * split apart on load.
     */
    private companion object { const val SEP = "\u001f" }
}

package com.dalrerio.mail.core.backup

import java.io.File
import java.util.zip.ZipEntry
import java.util.zip.ZipInputStream
import java.util.zip.ZipOutputStream

/**
 * Makes the restore points real: a zip per point under [dir],
 * listed newest-first, pruned per [RestorePoints], and rolled back from.
 */
class RestorePointStore(val dir: File) {

    data class Entry(
        val file: File,
        val point: RestorePoints.Point,
        val version: String,
        val bytes: Long,
    )

    /** Zip [roots] into a new restore point; a point that can't be written is never returned. */
    fun snapshot(
        roots: List<File>,
        kind: RestorePoints.Kind,
        version: String,
        note: String,
        now: Long = System.currentTimeMillis(),
        skip: (relPath: String) -> Boolean = { false },
    ): Entry {
        dir.mkdirs()
        // For example "pre/upgrade: v2!" becomes "preupgrade v2", capped at 40 characters.
        val safeNote = note.replace(Regex("[^A-Za-z0-9 ._-]"), "").trim().take(40)
        val name = "${kind.name.lowercase()}-$now-${version.ifBlank { "0" }}-${safeNote.ifBlank { "point" }}.zip"
        val out = File(dir, name)
        val tmp = File(dir, "$name.tmp")
        ZipOutputStream(tmp.outputStream().buffered()).use { zip ->
            for (root in roots) {
                if (!root.exists()) continue
                // Entries are taken relative to the root's parent, so each path starts with the
                // root's own name; for a root "/data/mail" a file becomes "mail/inbox/1.eml", and
                // rollBack finds the roots from that first segment.
                val base = root.parentFile ?: root
                root.walkTopDown()
                    .filter { it.isFile }
                    .forEach { f ->
                        val rel = f.relativeTo(base).invariantSeparatorsPath
                        // never snapshot our own snapshots, nor what the caller skips
                        if (f.path.startsWith(dir.path) || skip(rel)) return@forEach
                        zip.putNextEntry(ZipEntry(rel).apply { time = f.lastModified() })
                        f.inputStream().use { it.copyTo(zip) }
                        zip.closeEntry()
                    }
            }
        }
        // written to a temporary name first, then published under the final one
        if (!tmp.renameTo(out)) {
            // File.renameTo can return false depending on the platform; copying and then deleting
            // still publishes the file.
            tmp.copyTo(out, overwrite = true); tmp.delete()
        }
        return entry(out) ?: throw IllegalStateException("The restore point could not be written")
    }

    /** Restore points, newest first. */
    fun list(): List<Entry> = dir.listFiles().orEmpty()
        .filter { it.isFile && it.name.endsWith(".zip") }
        .mapNotNull { entry(it) }
        .sortedByDescending { it.point.at }

    /** Apply the [RestorePoints] retention. Returns how many were removed. */
    fun prune(now: Long = System.currentTimeMillis()): Int {
        val points = list()
        val keep = RestorePoints.keep(points.map { it.point }, now)
        val drop = points.filterNot { it.point in keep }
        drop.forEach { it.file.delete() }
        return drop.size
    }

    /**
     * Restore a point into [base], the working root.
     * Everything the point holds overwrites what's there; any other file within
     * the roots it holds is removed. [protect] names files a rebuild must leave alone
     * (the store itself is always excluded). The whole zip is staged before
     * anything is replaced, so a bad archive rolls back nothing.
     */
    fun rollBack(entry: Entry, base: File, protect: (relPath: String) -> Boolean = { false }) {
        // Staging lives inside dir, so the delete pass below skips it; it is emptied first to drop
        // anything left by an interrupted run.
        val staging = File(dir, "staging").apply { deleteRecursively(); mkdirs() }
        val restored = mutableSetOf<String>()
        ZipInputStream(entry.file.inputStream().buffered()).use { zip ->
            var e = zip.nextEntry
            while (e != null) {
                val name = e.name
                // zip-slip: an entry escaping the base is an invalid point
                if (name.startsWith("/") || name.split('/').any { it == ".." })
                    throw IllegalArgumentException("Bad entry in the restore point: $name")
                if (!e.isDirectory) {
                    val f = File(staging, name)
                    f.parentFile?.mkdirs()
                    // ZipInputStream stops reading at the end of the current entry, so this copies
                    // just that entry's bytes.
                    f.outputStream().use { zip.copyTo(it) }
                    restored += name
                }
                zip.closeEntry()
                e = zip.nextEntry
            }
        }
        // delete what the point doesn't hold, within the roots it holds
        val roots = restored.map { it.substringBefore('/') }.toSet()
        for (r in roots) {
            File(base, r).walkTopDown().filter { it.isFile }.forEach { f ->
                val rel = f.relativeTo(base).invariantSeparatorsPath
                if (rel !in restored && !f.path.startsWith(dir.path) && !protect(rel)) f.delete()
            }
        }
        // then lay the point down over the top
        for (rel in restored) {
            // A protected file is neither deleted above nor overwritten here.
            if (protect(rel)) continue
            val target = File(base, rel)
            target.parentFile?.mkdirs()
            File(staging, rel).copyTo(target, overwrite = true)
        }
        staging.deleteRecursively()
    }

    private fun entry(f: File): Entry? {
        // The limit of 4 keeps any '-' in the note inside the last part, so a note "pre-upgrade"
        // stays whole.
        val parts = f.name.removeSuffix(".zip").split('-', limit = 4)
        // A name with no note part still parses, and its note reads as "point".
        if (parts.size < 3) return null
        val kind = runCatching { RestorePoints.Kind.valueOf(parts[0].uppercase()) }.getOrNull() ?: return null
        val at = parts[1].toLongOrNull() ?: return null
        return Entry(f, RestorePoints.Point(parts.getOrElse(3) { "point" }, at, kind), parts[2], f.length())
    }
}

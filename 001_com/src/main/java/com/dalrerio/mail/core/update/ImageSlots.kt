package com.dalrerio.mail.core.update

import java.io.File
import java.security.PublicKey

/**
 * The full-update folders, each named by version, and a small pointer file naming the one the
 * launcher starts.
 *
 * Applying a new package writes it to a scratch folder, then swaps it in with a single rename and
 * only then moves the pointer. A crash before that leaves the pointer on the version it named
 * before, and [choose] tries again before moving a version's pointer to the one before it.
 */
class ImageSlots(val root: File, private val key: PublicKey? = null) {

    /** One full-update folder, ready to start. */
    data class Slot(val version: String, val dir: File, val launcher: File)

    /**
     * What the launcher should start.
     *
     * "Installed" means the version the installer put down: either there is no pointed-at slot, or
     * that slot has fallen behind an installer that has since run. [note], set by [choose], tells
     * the user why a different version than expected was started.
     */
    sealed class Choice {
        data class Run(val slot: Slot, val note: String? = null) : Choice()
        data class Installed(val note: String? = null) : Choice()
    }

    private val currentFile get() = File(root, CURRENT)
    private val previousFile get() = File(root, PREVIOUS)

    /**
     * Trimming drops a trailing newline, and a missing or blank file reads as no pointer.
     */
    private fun read(f: File): String? = f.takeIf { it.isFile }?.readText()?.trim()?.takeIf { it.isNotBlank() }

    /** A slot a version name names, or null when the name is bad or nothing opens there. */
    private fun slot(version: String?): Slot? {
        // A version name becomes a folder name, and the pointer files decide what the launcher
        // starts. Refuse anything that reaches outside [root] or that built() would not accept, so
        // such a name resolves to the installed image.
        if (version == null || !ImagePackage.safePath(version) || '/' in version) return null
        val dir = File(root, version)
        val m = ImagePackage.built(dir) ?: return null
        val exe = File(dir, m.launcher)
        // The manifest must name the same version as its folder, so a folder renamed by hand does
        // not resolve.
        return if (m.version == version && exe.isFile) Slot(version, dir, exe) else null
    }

    val current: Slot? get() = slot(read(currentFile))
    val previous: Slot? get() = slot(read(previousFile))

    /**
     * The version whose full-update folder is running right now, or null when an installed image
     * is. A version launched by hand from its folder, without the pointer, is recognised as well.
     */
    fun runningIn(javaHome: File): String? {
        val dir = runCatching { javaHome.canonicalFile.parentFile }.getOrNull() ?: return null
        val r = runCatching { root.canonicalFile }.getOrNull() ?: return null
        // For a javaHome of root/2.1.0/runtime, dir is root/2.1.0 and this returns "2.1.0". Both
        // sides are canonical so links and relative paths compare equal.
        return if (dir.parentFile == r && slot(dir.name) != null) dir.name else null
    }

    /**
     * Unpack and verify [zip], then make it current.
     */
    fun install(
        zip: File,
        key: PublicKey,
        running: String,
        base: String,
        source: File?,
    ): ImagePackage.Manifest {
        root.mkdirs()
        val part = File(root, PART)
        val m = ImagePackage.build(zip, key, running, base, source, part)

        val dest = File(root, m.version)
        // Any older folder of the same version has to be moved aside first, because renameTo into
        // an existing directory does not merge.
        val old = File(root, "$PART.old")
        old.deleteRecursively()
        if (dest.exists() && !dest.renameTo(old)) {
            // Something is still holding this folder open. Renaming over a folder that still has
            // files in it would leave both versions mixed together, so give up rather than make a mess.
            part.deleteRecursively()
            throw ImagePackage.Problem(
                "An older copy of ${m.version} is still in use. Restart Eagle Mail and try again.",
            )
        }
        if (!part.renameTo(dest)) {
            // Surface this as something Eagle Mail can say in plain words, the same as the checks
            // build() makes rather than the raw exception message.
            old.renameTo(dest)
            part.deleteRecursively()
            throw ImagePackage.Problem("The new version could not be put in place. Restart Eagle Mail and try again.")
        }
        old.deleteRecursively()

        // A fresh folder starts its count of start attempts at zero.
        File(dest, STARTS).writeText("0")

        // Only one step back is worth keeping, so the version this one replaces becomes previous.
        // A version that never opened earns no place in the rollback.
        val live = current
        // Otherwise previous keeps whatever it named before, so a reinstall or a version that
        // never opened does not push out a working fallback.
        if (live != null && live.version != m.version && File(live.dir, OK).isFile) {
            previousFile.writeText(live.version)
        }
        // The pointer moves last, after the folder is in place, so a crash at any earlier step
        // leaves it naming the version it named before.
        currentFile.writeText(m.version)
        return m
    }

    /**
     * Decide what to start, trying the pointed-at version again before swapping it out for the one
     * that was there before. Runs on every launch, so a version that fell behind an installer is
     * cleaned up here as well.
     */
    fun choose(installed: String): Choice {
        val cur = current

        if (cur == null) {
            // The pointer names nothing that can start; drop it and open the installed image.
            if (read(currentFile) != null) currentFile.delete()
            return Choice.Installed()
        }

        // An installer at least as new as this version has run since, so the full-update folders
        // are stale; clear them all.
        if (UpdateCheck.compare(cur.version, installed) <= 0) {
            clearAll()
            return Choice.Installed(
                "A newer installer ($installed) has run; the full-update folders were removed.",
            )
        }

        // Check the folder against its signed manifest before it runs. A changed one falls back to
        // a previous version that is newer than the installed one and intact itself, or to the
        // installed image.
        if (key != null && !ImagePackage.intact(cur.dir, key)) {
            val prev = previous?.takeIf {
                UpdateCheck.compare(it.version, installed) > 0 && ImagePackage.intact(it.dir, key)
            }
            // Previous is dropped on every fallback, so a second failure lands on the installed
            // image rather than looping between the two.
            previousFile.delete()
            val note = "Eagle Mail ${cur.version}'s folder was changed after it was built, so it was not started"
            return if (prev != null) {
                currentFile.writeText(prev.version)
                Choice.Run(prev, "$note; ${prev.version} opened instead.")
            } else {
                currentFile.delete()
                Choice.Installed("$note; the installed $installed opened instead.")
            }
        }

        // The attempt is counted here, before the version starts, so a crash during startup still
        // uses up one try.
        if (startAttempt(cur.dir)) return Choice.Run(cur)

        // It did not open within the attempts allowed; fall back to the previous version if it is
        // newer than the installed one.
        val prev = previous?.takeIf { UpdateCheck.compare(it.version, installed) > 0 }
        previousFile.delete()
        val note = "Eagle Mail ${cur.version} did not open in $MAX_STARTS tries"
        return if (prev != null) {
            currentFile.writeText(prev.version)
            Choice.Run(prev, "$note; back to ${prev.version}.")
        } else {
            currentFile.delete()
            Choice.Installed("$note; back to the installed $installed.")
        }
    }

    /** Record that [version] opened properly, so it is never asked again and can be kept as the fallback. */
    fun started(version: String) {
        slot(version)?.let {
            // A failed write is ignored, and the version then stays on its start count.
            runCatching { File(it.dir, OK).writeText("ok") }
        }
    }

    /**
     * Step back one version for a user who has just seen a new one break before the trial has
     * cleared it. Only a version that actually opened before may be the fallback, and only a
     * strictly newer one than [installed] may be soft-run; otherwise the installed version opens,
     * with nothing removed. Returns the version to start.
     */
    fun goBack(installed: String): String {
        val prev = previous?.takeIf { UpdateCheck.compare(it.version, installed) > 0 }
        previousFile.delete()
        return if (prev != null) {
            currentFile.writeText(prev.version)
            prev.version
        } else {
            currentFile.delete()
            installed
        }
    }

    /** Drop every version folder except what the two pointers and [running] still name. */
    fun tidy(running: String?) {
        // Any other folder, the leftover staging folder among them, is deleted. A folder that
        // cannot be removed is skipped without stopping the rest.
        val keep = setOfNotNull(read(currentFile), read(previousFile), running)
        root.listFiles()
            ?.filter { it.isDirectory && it.name !in keep }
            ?.forEach { runCatching { it.deleteRecursively() } }
    }

    /** Remove everything and both pointers, so a broken update stops being tried. */
    fun clearAll() {
        currentFile.delete()
        previousFile.delete()
        // The pointers are already gone, so nothing is kept and every folder under root is
        // removed, including the staging folder.
        tidy(running = null)
    }

    /**
     * Count this launch against the version's budget and say whether it may start.
     *
     * Checked before starting and counted as it runs, so a version that cannot even get going
     * falls back after [MAX_STARTS] tries and one that opens properly is marked and never asked again.
     */
    private fun startAttempt(dir: File): Boolean {
        // Once a version has marked itself good, its launches are no longer counted.
        if (File(dir, OK).isFile) return true
        val counter = File(dir, STARTS)
        // A missing, blank or unreadable count is taken as zero, so the version gets its full
        // budget again.
        val n = if (counter.isFile) counter.readText().trim().toIntOrNull() ?: 0 else 0
        // With MAX_STARTS at 3 the counter goes 0, 1, 2, 3 over three launches, and the fourth
        // launch returns false.
        if (n >= MAX_STARTS) return false
        counter.writeText((n + 1).toString())
        return true
    }

    companion object {
        private const val CURRENT = "current.txt"
        private const val PREVIOUS = "previous.txt"

        /** Staging folder a package is verified in before it becomes a version folder. */
        private const val PART = "next.part"

        /** Starts allowed for a version that never gets as far as marking itself good. */
        private const val MAX_STARTS = 3

        private const val STARTS = "starts.txt"
        private const val OK = "ok.txt"
    }
}

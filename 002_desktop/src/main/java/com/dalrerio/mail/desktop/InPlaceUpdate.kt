package com.dalrerio.mail.desktop

import com.dalrerio.mail.core.update.AppUpdatePackage
import com.dalrerio.mail.core.update.ImagePackage
import com.dalrerio.mail.core.update.ImageSlots
import com.dalrerio.mail.core.update.UpdateCheck
import java.io.File

/**
 * Full-image in-place updates on top of [ImageSlots]: the slot folder in the
 * local app data, and the facts of the running JVM. [runningIn] is the slot
 * the running copy runs from, or null when it runs from none.
 */
object InPlaceUpdate {

    private const val INSTALLED_ENV = "EAGLEMAIL_INSTALLED_DIR"

    /** Where the update slots live: `%LOCALAPPDATA%\EagleMail\app`, else
     *  `app-folders` in the app data. */
    val root: File
        get() {
            val localAppData = System.getenv("LOCALAPPDATA")
            // A blank LOCALAPPDATA counts as unset.
            return if (!localAppData.isNullOrBlank()) {
                File(File(localAppData, "EagleMail"), "app")
            } else {
                File(AppData.dir, "app-folders")
            }
        }

    val slots: ImageSlots
        get() = ImageSlots(root, StagedUpdate.publicKey)

    /** The running JVM's home. */
    private val javaHome: File get() = File(System.getProperty("java.home"))

    /** The running image's folder: the parent of the JVM home, if any. */
    val folder: File? get() = javaHome.parentFile

    /** The slot id the running copy runs from, or null when it runs from
     *  none or that can't be told. */
    val runningIn: String? by lazy { runCatching { slots.runningIn(javaHome) }.getOrNull() }

    /** The version updates are built against: the running slot's, else
     *  [StagedUpdate.base]. */
    val folderBase: String get() = runningIn ?: StagedUpdate.base

    /** True inside a Microsoft Store package: the Store updates those. */
    val storeCopy: Boolean
        get() = javaHome.path.contains("""\WindowsApps\""", ignoreCase = true)

    /** This build can take full updates: staged updates are supported and
     *  it isn't a store copy. */
    val supported: Boolean
        get() = StagedUpdate.supported && !storeCopy

    private val installedNote: File get() = File(root, "installed.txt")

    /**
     * The installed app folder: the running image's own when it runs from no
     * slot; otherwise the one the launching copy passed in [INSTALLED_ENV]
     * or noted in installed.txt.
     */
    val installedDir: File? get() {
        // Running from no slot, this copy's own folder is the installed one.
        if (runningIn == null) return folder
        // The launching copy's variable wins over installed.txt, which any later hand-off can
        // rewrite.
        System.getenv(INSTALLED_ENV)
            ?.takeIf { it.isNotBlank() }
            ?.let { return File(it) }
        val noted = runCatching { installedNote.readText().trim() }.getOrNull()
        return noted?.takeIf { it.isNotBlank() }?.let(::File)
    }

    /**
     * The `.exe` launcher in [dir], preferring one whose name starts with
     * "Eagle"; null when there is none.
     */
    fun launcherIn(dir: File?): File? =
        dir?.listFiles { f -> f.isFile && f.name.endsWith(".exe", ignoreCase = true) }
            ?.maxByOrNull { it.name.startsWith("Eagle") }

    /**
     * If the slot folder has a version to run, start it with these arguments
     * and report true, so the caller can exit. Only a copy that runs from no
     * slot, isn't a store copy and isn't a staged copy hands off. Any failure
     * keeps the installed version running.
     */
    fun handOff(args: Array<String>): Boolean {
        // Only a copy running from no slot hands off, so a copy started from a slot never starts
        // another one.
        if (runningIn != null || storeCopy) return false
        if (StagedUpdate.runningStaged != null) return false
        if (!File(root, "current.txt").isFile) return false
        return try {
            val here = folder ?: return false
            // Remember where the installed copy lives (see installedDir).
            runCatching { installedNote.writeText(here.absolutePath) }
            // Writing the note above is best-effort: the started copy also gets this path in
            // INSTALLED_ENV, which installedDir reads first.
            when (val c = slots.choose("1.6.0")) {
                is ImageSlots.Choice.Installed -> {
                    c.note?.let { AppLog.add(it); record("Full update set aside", mapOf("why" to it)) }
                    // False keeps this installed copy running; the note says why the slot was set
                    // aside.
                    false
                }
                is ImageSlots.Choice.Run -> {
                    c.note?.let { AppLog.add(it); record("Full update set aside", mapOf("why" to it)) }
                    ProcessBuilder(listOf(c.slot.launcher.absolutePath) + args.toList())
                        .directory(c.slot.dir)
                        .apply { environment()[INSTALLED_ENV] = here.absolutePath }
                        .start()
                    // True tells the caller to exit; the started process isn't waited on.
                    true
                }
            }
        } catch (t: Throwable) {
            AppLog.add("The full-update folder could not be started; " +
                "running the installed 1.6.0.", t)
            // Any Throwable, errors included, ends here, so the installed copy keeps running.
            false
        }
    }

    /** Tell the slots the running copy started, then tidy them; the tidy is
     *  best-effort. */
    fun started() {
        // Only a slot copy reports started; tidy runs either way, with the running id or null.
        runningIn?.let { slots.started(it) }
        runCatching { slots.tidy(runningIn) }
    }

    /**
     * Install a verified full-image package into the slots. Throws
     * [ImagePackage.Problem] when it can't: a store copy, no update key, or
     * not enough free disk space to unpack it.
     */
    fun install(zip: File): ImagePackage.Manifest {
        if (storeCopy) throw ImagePackage.Problem(
            "This copy of Eagle Mail is from the Microsoft Store, which updates it."
        )
        val pub = StagedUpdate.publicKey
            ?: throw ImagePackage.Problem(
                "This build has no update key, so full updates can't be checked. " +
                    "Use the installer."
            )
        // Free space is unknown when it can't be read; the check then passes.
        val free = runCatching { root.apply { mkdirs() }.usableSpace }.getOrDefault(Long.MAX_VALUE)
        // Verification runs before the space check, so a bad package fails first and the total
        // comes from the checked package.
        val probed = ImagePackage.verify(zip, pub, "1.6.0", folderBase)
        val margin = 50L * 1024 * 1024   // 50 MB to spare
        // The 50 MB margin is added to the unpacked total. With a 300 MB total, 340 MB free fails
        // because it is under 350 MB. The message rounds the total down to whole MB before adding
        // 50.
        if (free < probed.total + margin) throw ImagePackage.Problem(
            "The new version needs ${(probed.total / (1024 * 1024)) + 50} MB of free " +
                "disk space; this PC has ${free / (1024 * 1024)} MB. Free some space and " +
                "try again: the download is kept."
        )
        val manifest = slots.install(zip, pub, "1.6.0", folderBase, folder)
        // The staged download has been installed, so clear it.
        if (StagedUpdate.pending() != null) {
            // This runs only after slots.install returned; a failed clear is ignored since the
            // image is already in place.
            runCatching { AppUpdatePackage.clear(StagedUpdate.dir) }
        }
        record(
            "Full update ready",
            mapOf(
                "version" to manifest.version,
                "from" to manifest.base.ifBlank { "complete" },
                "files" to manifest.files.size.toString(),
            ),
        )
        AppLog.add(
            "Full update ${manifest.version} ready (${manifest.files.size} files); " +
                "it runs from the next start."
        )
        return manifest
    }

    /** The newer version the current slot holds when it isn't the running
     *  one, or null. */
    fun pending(): String? = runCatching {
        // A current slot that is already running isn't pending, nor is one that isn't newer than
        // 1.6.0; any failure reads as nothing pending.
        slots.current?.version
            ?.takeIf { it != runningIn && UpdateCheck.compare(it, "1.6.0") > 0 }
    }.getOrNull()

    /** The version a go-back would run: the previous slot when it differs
     *  from the current one and is newer than the installed version, else
     *  the installed version; null without a current slot. */
    fun goBackTarget(): String? {
        val s = slots
        val cur = s.current ?: return null
        val installed = installedVersion()
        s.previous
            ?.takeIf { it.version != cur.version }
            ?.takeIf { UpdateCheck.compare(it.version, installed) > 0 }
            ?.version?.let { return it }
        return installed
    }

    /** Go back to an earlier version (see [ImageSlots.goBack]) and record it. */
    fun goBack(): String {
        val restored = slots.goBack(installedVersion())
        record("Went back to an earlier version", mapOf("version" to restored))
        return restored
    }

    /** The version of the installed image. */
    fun installedVersion(): String {
        // With no slot running, this copy is the installed one, so its version is the base.
        if (runningIn == null) return StagedUpdate.base
        // The installed folder's jpackage cfg names its version.
        val cfg = installedDir?.let { dir ->
            File(dir, "app").listFiles { f -> f.name.endsWith(".cfg") }?.firstOrNull()
        }
        return cfg?.runCatching { readText() }
            ?.getOrNull()
            ?.let { Regex("""-Djpackage\.app-version=([0-9.]+)""").find(it)?.groupValues?.get(1) }
            ?: "the installed version"
    }

    private fun record(event: String, more: Map<String, String>) {
        // Record failures are dropped so they never stop an update step.
        runCatching {
            AppData.records.append("SU", AppData.user, mapOf("event" to event) + more)
        }
    }
}

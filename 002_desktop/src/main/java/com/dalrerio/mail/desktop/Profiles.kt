package com.dalrerio.mail.desktop

import kotlin.system.exitProcess

/**
 * Profiles: a folder switch between profiles on the same computer. The open profile lives in
 * the "EagleMail" folder; every other profile is parked next to it as "EagleMail.<Name>".
 * A switch writes a sealed request marker, relaunches and halts; the next start applies the
 * request by renaming the folders.
 */
object Profiles {

    /** "EagleMail" is the live folder; parked profiles are "EagleMail.<Name>". */
    private const val LIVE = "EagleMail"
    /**
     * The trailing dot keeps the live "EagleMail" folder out of the parked list.
     */
    private const val PREFIX = "EagleMail."

    /**
     * The folder that holds the profiles: the parent of the app's data folder, unless
     * overridden.
     */
    internal var rootOverride: java.io.File? = null
    internal val root: java.io.File
        get() = rootOverride ?: AppData.dir.absoluteFile.parentFile

    /** The switch request that survives the relaunch. */
    private val marker get() = java.io.File(root, "eaglemail-profile-switch.txt")

    /** The name the drawer shows: the registered vessel, else the company, else the profile label. */
    fun currentName(): String = try {
        val setup = AppData.setup.current()
        (setup["vessel"] ?: setup["name"])?.takeIf { it.isNotBlank() } ?: AppData.profile.label
    } catch (_: Throwable) { "Profile" }

    /** Names of the profiles that are NOT open right now — the ones a switch can bring back. */
    fun parked(): List<String> =
        root.listFiles()
            ?.filter { it.isDirectory && it.name.startsWith(PREFIX) }
            ?.map { it.name.removePrefix(PREFIX) }
            ?.sorted()
            ?: emptyList()

    /** A profile name becomes part of a folder name; strip path and reserved characters and cap its length. */
    private fun safe(name: String): String =
        name.trim().replace(Regex("""[\\/:*?"<>|]"""), "-").take(40).ifEmpty { "Profile" }

    /** Step away from the open profile, parked under [keepAs], and start a new one. */
    fun startAnother(keepAs: String) = leave(parkAs = safe(keepAs), open = null)

    /** Step away from the open profile, parked under [keepAs], and bring back [name]. */
    fun switchTo(name: String, keepAs: String) = leave(parkAs = safe(keepAs), open = safe(name))

    /**
     * Record where we are going, relaunch, then halt:
     *  1. [ProfileSeal.noteSwitch] with the park name and the folder to open;
     *  2. write the sealed marker with the profile names;
     *  3. [Updates.restart], failures ignored;
     *  4. [Net.shutDownForExit], failures ignored, then exit the process.
     */
    private fun leave(parkAs: String, open: String?) {
        // The folder to open, or `null` when starting a new profile.
        val openDir = open?.let { java.io.File(root, "$PREFIX$it") }
        ProfileSeal.noteSwitch(parkAs, openDir)
        marker.writeBytes(ProfileSeal.sealRequest("park=$parkAs\nopen=${open ?: ""}\n"))
        // Either step may fail without stopping the exit; the switch is applied from the marker on
        // the next start.
        try { Updates.restart() } catch (_: Throwable) { }
        try { Net.shutDownForExit() } catch (_: Throwable) { }
        exitProcess(0)
    }

    /**
     * Act on a pending switch request, if there is one. The marker is consumed on every path.
     * Returns a line for the caller to show, or `null` when there was nothing to report.
     */
    fun applyPending(): String? {
        val m = marker.takeIf { it.isFile } ?: return null
        val raw = try { ProfileSeal.openRequest(m.readBytes()) } catch (_: Throwable) { null }
        // Deleted before acting, so a request that fails is not retried on every later start.
        m.delete()
        if (raw == null) return "A profile-switch request that Eagle Mail did not write was found and ignored."
        // Each line splits at its first '=', so "open=A=B" gives "A=B". Lines without '=' are
        // dropped and a repeated key keeps its last value.
        val fields = raw.lines().filter { '=' in it }.associate { it.substringBefore('=') to it.substringAfter('=', "") }
        val live = java.io.File(root, LIVE)
        val park = fields["park"].orEmpty()
        val open = fields["open"].orEmpty()
        // Park the live folder under a free name ("<park>", then "<park> 2", "<park> 3", ...).
        if (park.isNotEmpty() && live.isDirectory) {
            var target = java.io.File(root, PREFIX + park)
            var n = 2
            // With "EagleMail.Ship" and "EagleMail.Ship 2" taken, the live folder goes to
            // "EagleMail.Ship 3".
            while (target.exists()) target = java.io.File(root, "$PREFIX$park ${n++}")
            // Stopping here keeps the live folder in place, so the requested profile is never
            // moved over it.
            if (!live.renameTo(target)) return "The profile folder could not be set aside; Eagle Mail opens the same profile."
        }
        // Bring the requested profile back as the live folder.
        if (open.isNotEmpty()) {
            val from = java.io.File(root, PREFIX + open)
            // After a successful park the live folder is gone, so a failed open here leaves no
            // live folder behind.
            if (!from.isDirectory || !from.renameTo(java.io.File(root, LIVE))) {
                return "The profile \"$open\" could not be opened; Eagle Mail starts a new one."
            }
        }
        return null
    }
}

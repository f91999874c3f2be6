package com.dalrerio.mail.desktop

import com.dalrerio.mail.core.update.AppOnly
import com.dalrerio.mail.core.update.AppUpdatePackage
import com.dalrerio.mail.core.update.Release
import com.dalrerio.mail.core.update.ResumableDownload
import com.dalrerio.mail.core.update.SharedUpdate
import com.dalrerio.mail.core.update.UpdateChannel
import com.dalrerio.mail.core.update.UpdateCheck
import com.dalrerio.mail.core.update.UpdateRoute
import com.dalrerio.mail.core.update.UpdateState
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.serialization.json.Json
import java.io.File
import java.security.MessageDigest

/**
 * The desktop app's updater: checks the feed, downloads and verifies small,
 * full and installer updates, and installs them.
 */
object Updates {

    private val json = Json {
        ignoreUnknownKeys = true
        encodeDefaults = true
    }

    const val DEFAULT_URL = "https://updates.example/eaglemail/latest.json"

    /** The feed address: the build's setting, else the hosted default. */
    private val baseUrl: String =
        System.getProperty("eaglemail.update.url", "").ifBlank { DEFAULT_URL }

    /** A feed set to this machine may be plain http, as the sanctions lists' local setting may. */
    private val localFeed: Boolean =
        runCatching { java.net.URI(baseUrl).host }.getOrNull().let { it == "127.0.0.1" || it == "localhost" }

    val progress = MutableStateFlow<Pair<Long, Long>?>(null)

    /**
     * Its presence turns on the early channel. It is read on every check,
     * so flipping it never asks for a relaunch.
     */
    private val earlyFile: File get() = File(AppData.dir, "early-updates")

    /** Whether this build takes early updates. */
    var early: Boolean
        get() = earlyFile.exists()
        set(v) { if (v) earlyFile.writeText("1") else earlyFile.delete() }

    /** The feed this build asks for: the main channel or, with the switch on, the early one. */
    private val feedUrl: String get() = UpdateChannel.url(baseUrl, early)

    /** Whether this build is wired to a feed at all. No feed, no updates. */
    val configured: Boolean get() = baseUrl.isNotBlank()

    private val stateFile: File get() = File(AppData.dir, "update-state.json")

    /** Checks the feed, saves the check's state when it changed, and refreshes
     *  the refused-keys list. */
    @Synchronized
    fun check(force: Boolean): UpdateCheck.Result {
        val state = runCatching {
            json.decodeFromString(UpdateState.serializer(), stateFile.readText())
        }.getOrElse { UpdateState() }
        val (result, newState) =
            UpdateCheck(feedUrl, "1.6.0", allowLoopbackHttp = localFeed).check(state, System.currentTimeMillis(), force)
        if (newState != state) {
            runCatching {
                stateFile.writeText(json.encodeToString(UpdateState.serializer(), newState))
            }
        }
        revokeList(force)
        return result
    }

    private val revokeStamp: File get() = File(AppData.dir, "revoke-list-checked.txt")

    /** The refused-keys list: fetched at most once a day unless forced. A failed
     *  fetch keeps what stands. */
    private fun revokeList(force: Boolean) {
        val last = runCatching { revokeStamp.readText().trim().toLong() }.getOrDefault(0L)
        if (!force && System.currentTimeMillis() - last < 86_400_000L) return
        runCatching {
            val client = java.net.http.HttpClient.newBuilder()
                .connectTimeout(java.time.Duration.ofSeconds(20))
                .followRedirects(java.net.http.HttpClient.Redirect.NORMAL)
                .build()
            val r = client.send(
                java.net.http.HttpRequest.newBuilder(java.net.URI("https://updates.example/eaglemail/revoked.txt"))
                    .timeout(java.time.Duration.ofSeconds(30)).GET().build(),
                java.net.http.HttpResponse.BodyHandlers.ofString(),
            )
            if (r.statusCode() == 200) LicenceState.takeRevokeList(
                r.body().take(200_000),
            )
            revokeStamp.writeText(System.currentTimeMillis().toString())
        }
    }

    /** Download to `part` with live progress and resume. Refuses an address
     *  that is not https and, when a checksum is given, a file that does not
     *  match it. */
    private fun fetchChecked(url: String, part: File, sha256: String, mismatch: String) {
        if (!url.startsWith("https://")) throw AppUpdatePackage.Problem("The update file points at an unsafe address.")
        try {
            ResumableDownload.fetch(url, part, { got, total -> progress.value = got to total })
        } catch (e: ResumableDownload.Stopped) {
            throw AppUpdatePackage.Problem(
                "The link dropped at ${e.have / (1024 * 1024)} MB. " +
                    "Tap Update now again when the link is back: it carries on from there.",
            )
        } catch (e: java.io.IOException) {
            throw AppUpdatePackage.Problem(e.message ?: "The download stopped. Try again: it carries on from where it stopped.")
        } finally { progress.value = null }
        val digest = MessageDigest.getInstance("SHA-256")
        part.inputStream().use { i ->
            val b = ByteArray(1 shl 16)
            while (true) { val n = i.read(b); if (n < 0) break; digest.update(b, 0, n) }
        }
        if (sha256.isNotBlank() && !digest.digest().joinToString("") { "%02x".format(it) }.equals(sha256, ignoreCase = true)) {
            part.delete()
            throw AppUpdatePackage.Problem(mismatch)
        }
    }

    /** Download, verify against the feed's sha256, and stage. */
    fun downloadAppOnly(a: AppOnly, version: String = ""): AppUpdatePackage.Manifest {
        val name = a.url.substringAfterLast('/').ifBlank { "app-only.zip" }
        val part = File(StagedUpdate.root, name + ".part").apply { parentFile.mkdirs() }
        fetchChecked(a.url, part, a.sha256, "The downloaded package does not match the update file. Try again later.")
        if (version.isNotBlank()) NetShare.offerOwn(
            SharedUpdate(name, "small", version, a.sha256, part.length(), a.base),
            part,
        )
        try { return StagedUpdate.install(part) } finally { part.delete() }
    }

    /** Download, verify against the feed's sha256, and install. Resumable. */
    fun downloadFull(route: UpdateRoute, version: String): com.dalrerio.mail.core.update.ImagePackage.Manifest {
        val name = route.url.substringAfterLast('/').ifBlank { "full-update.zip" }
        val part = File(StagedUpdate.root, name + ".part").apply { parentFile.mkdirs() }
        // Parts left by other full downloads are removed; this one's own part
        // is kept so the download can resume from it.
        StagedUpdate.root.listFiles { f -> f.name.contains("-full") && f.name.endsWith(".part") && f.name != part.name }
            ?.forEach { it.delete() }
        fetchChecked(route.url, part, route.sha256, "The downloaded update does not match the update file. Try again later.")
        if (version.isNotBlank()) NetShare.offerOwn(
            SharedUpdate(name, "full", version, route.sha256, part.length(), route.base),
            part,
        )
        return try {
            val m = InPlaceUpdate.install(part)
            part.delete()
            m
        } catch (e: com.dalrerio.mail.core.update.ImagePackage.Problem) {
            // Out of room is not the file's fault: its checksum held, so it
            // is kept for another try. Only a file that failed is thrown away.
            if (e.message?.contains("free disk space") != true) part.delete()
            throw e
        }
    }

    /** Installs a package fetched by hand: a full image when it carries
     *  image.json, else a small one. Returns the installed version. */
    fun installFile(f: File): String {
        val full = runCatching {
            java.util.zip.ZipFile(f).use { it.getEntry("image.json") != null }
        }.getOrDefault(false)
        return if (full) InPlaceUpdate.install(f).version
        else StagedUpdate.install(f).version
    }

    /**
     * Download the installer to the staging folder. The feed's checksum is
     * the only proof of it, so a release without one is not fetched at all.
     * Resumable: a connection that drops halfway leaves its part, and the
     * next attempt carries on from it.
     */
    fun downloadInstaller(r: Release): File {
        if (!r.url.startsWith("https://")) throw AppUpdatePackage.Problem("The update file points at an unsafe address.")
        if (r.sha256.isBlank()) throw AppUpdatePackage.Problem(
            "The update file gives no checksum for the installer, so it can't be checked. Use Download in the browser.",
        )
        val msi = File(StagedUpdate.root, "EagleMail-desktop-${r.version}.msi").apply { parentFile.mkdirs() }
        val part = File(msi.path + ".part")
        // Parts left by other installer downloads are removed; this one's own
        // part is kept so the download can resume from it.
        StagedUpdate.root.listFiles { f -> f.name.endsWith(".msi.part") && f.name != part.name }
            ?.forEach { it.delete() }
        fetchChecked(r.url, part, r.sha256, "The downloaded installer does not match the update file. Try again later.")
        msi.delete()
        part.renameTo(msi)
        NetShare.offerOwn(SharedUpdate(msi.name, "installer", r.version, r.sha256, msi.length()), msi)
        runCatching { AppData.records.append("SU", AppData.user, mapOf("event" to "Installer downloaded", "version" to r.version)) }
        return msi
    }

    /** Where the launcher is now: the installed place if there is one, else here. */
    private fun launcher(): File? =
        InPlaceUpdate.launcherIn(InPlaceUpdate.installedDir) ?: InPlaceUpdate.launcherIn(InPlaceUpdate.folder)

    /**
     * The hand-off: a short-lived script waits a few seconds for this process
     * to exit, runs [first], then opens the app again and deletes itself.
     */
    private fun closeAndReopen(first: String) {
        val exe = launcher() ?: throw AppUpdatePackage.Problem("Close and open Eagle Mail to use the update.")
        val script = File(StagedUpdate.root, "restart.cmd")
        script.writeText(
            buildString {
                append("@echo off\r\n")
                // ping gives a delay that works without a console; timeout needs console input.
                append("ping -n 4 127.0.0.1 >nul\r\n")
                append(first + "\r\n")
                append("start \"\" \"${exe.absolutePath}\"\r\n")
                append("del \"%~f0\"\r\n")
            },
        )
        ProcessBuilder("cmd.exe", "/c", script.absolutePath).start()
        // Close open connections before exiting; a failure here does not stop the exit.
        runCatching { Net.shutDownForExit() }
        Robot.exit()
    }

    /** Close now and open again from the installed files. */
    fun restart() = closeAndReopen("")

    /** Where the installer has been asked to write how it ended. */
    private val installerResult: File get() = File(StagedUpdate.root, "installer-result.txt")

    /**
     * Run the Windows installer once this app has closed, then open the app
     * again. /passive shows the installer's progress, /norestart keeps it
     * from rebooting the machine, its log goes beside the staged updates, and
     * its exit code is written to [installerResult].
     */
    fun runInstaller(msi: File) {
        val log = File(StagedUpdate.root, "installer.log")
        installerResult.runCatching { delete() }
        closeAndReopen(
            "start \"\" /wait msiexec /i \"${msi.absolutePath}\" /passive /norestart " +
                "/l*v \"${log.absolutePath}\"\r\n" +
                "echo %ERRORLEVEL% > \"${installerResult.absolutePath}\"",
        )
    }

    /**
     * How the last installer run ended, as a message, reported once: null
     * when there is no result to report.
     */
    fun installerOutcome(): String? {
        val code = installerResult.runCatching { readText().trim().toInt() }.getOrNull() ?: return null
        installerResult.runCatching { delete() }
        runCatching { AppData.records.append("SU", "system", mapOf("event" to "Installer finished", "code" to "$code")) }
        return installerMessage(code)
    }
}

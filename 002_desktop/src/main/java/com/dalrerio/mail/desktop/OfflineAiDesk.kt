package com.dalrerio.mail.desktop

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.dalrerio.mail.core.ai.AiException
import com.dalrerio.mail.core.ai.OfflineAi
import com.dalrerio.mail.core.plan.Feature
import com.dalrerio.mail.core.plan.PlanGate
import com.sun.jna.Library
import com.sun.jna.Native
import java.io.File
import java.io.FileOutputStream
import java.lang.management.ManagementFactory
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest
import java.util.zip.ZipFile
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Opt-in, fully-offline AI for the computer. The model and the engine
 * download or copy over on a USB stick and run on this computer.
 * The heavy work is pure ([OfflineAi]); this is the desk work: files
 * and the model server's life.
 */
object OfflineAiDesk {
    const val MANIFEST_URL = "https://downloads.mailapp.example/offline-ai/manifest.json"
    private const val MANIFEST = "manifest.json"

    /** What the panel is doing right now, for the owner to read. */
    var status by mutableStateOf("")
        internal set

    /** Download progress 0..1, or null when nothing is moving. */
    var progress by mutableStateOf<Float?>(null)
        internal set

    /** Bumped whenever the on-disk state changes, so the panel re-reads. */
    var version by mutableStateOf(0)
        internal set

    /**
     * Any failure while reading the plan counts as not allowed.
     */
    fun allowed(): Boolean = runCatching {
        PlanGate.allows(AppData.tier(), AppData.profile, Feature.OFFLINE_AI)
    }.getOrDefault(false)

    val dir: File get() = File(AppData.dir, "offline-ai")
    private val engineDir: File get() = File(dir, "engine")

    internal fun manifest(): OfflineAi.Manifest? = runCatching {
        OfflineAi.manifest(File(dir, MANIFEST).readText())
    }.getOrNull()

    fun ready(): Boolean {
        if (!allowed()) return false
        val m = manifest() ?: return false
        // Only byte lengths are compared here, because hashing a model on every check would be
        // slow.
        return m.files.all { File(dir, it.name).length() == it.bytes } && engineExe() != null
    }

    /**
     * The engine may sit in a subfolder of the archive. The Windows name is matched without regard
     * to case.
     */
    private fun engineExe(): File? = engineDir.takeIf { it.isDirectory }?.walkTopDown()
        ?.firstOrNull { it.isFile && (it.name.equals("llama-server.exe", true) || it.name == "llama-server") }

    private fun modelFile(): File? {
        val f = manifest()?.files?.firstOrNull { it.kind == "model" } ?: return null
        return File(dir, f.name).takeIf { it.isFile }
    }

    fun pcCheck(): OfflineAi.PcCheck {
        val ram = runCatching {
            (ManagementFactory.getOperatingSystemMXBean() as com.sun.management.OperatingSystemMXBean).totalMemorySize
        }.getOrDefault(0L)
        val windows = (System.getProperty("os.name") ?: "").startsWith("Windows")
        val windows64 = windows && (System.getProperty("os.arch") ?: "").contains("64")
        val free = runCatching { AppData.dir.usableSpace }.getOrDefault(-1L)
        return OfflineAi.check(
            ram,
            free + dir.walkTopDown().filter { it.isFile }.sumOf { it.length() },
            Runtime.getRuntime().availableProcessors(),
            avx2(),
            windows64,
        )
    }

    /** AVX2 via kernel32!IsProcessorFeaturePresent(40); null when it cannot be asked. */
    private fun avx2(): Boolean? = runCatching {
        // Off Windows, AVX2 is reported as unknown (null), not false.
        if (!(System.getProperty("os.name") ?: "").startsWith("Windows")) return null
        val lib = Native.load("kernel32", Kernel32Features::class.java)
        lib.IsProcessorFeaturePresent(40)
    }.getOrNull()

    private interface Kernel32Features : Library {
        fun IsProcessorFeaturePresent(feature: Int): Boolean
    }

    /**
     * Downloads what is missing, checks each file, unpacks the engine.
     * Returns an error message or null. Re-running resumes and skips
     * whatever already checks out.
     */
    suspend fun download(): String? = withContext(Dispatchers.IO) {
        runCatching {
            dir.mkdirs()
            status = "Getting the download list…"
            val mJson = URL(MANIFEST_URL).openStream().use { it.readBytes().decodeToString() }
            val m = OfflineAi.manifest(mJson)
            var done = 0L
            for (f in m.files) {
                val target = inside(dir, f.name)
                // Files that already match are skipped, but their bytes still count toward
                // progress.
                if (target.length() == f.bytes && sha256(target) == f.sha256) { done += f.bytes; continue }
                val tmp = inside(dir, f.name + ".part")
                fetch(f.url, tmp, f.bytes) { got ->
                    progress = ((done + got).toFloat() / m.totalBytes).coerceIn(0f, 1f)
                    status = "Downloading ${f.name}: %.0f of %.0f MB".format(got / 1e6, f.bytes / 1e6)
                }
                status = "Checking ${f.name}…"
                if (sha256(tmp) != f.sha256) {
                    tmp.delete(); throw IllegalStateException("${f.name} did not match its check; download it again.")
                }
                // The old target is deleted first because renameTo may not replace an existing
                // file on every platform.
                target.delete(); tmp.renameTo(target); done += f.bytes
            }
            // The manifest is written only after every file checks out, so manifest() never points
            // at files from an unfinished download.
            File(dir, MANIFEST).writeText(mJson)
            unpackEngine(m)
        }.fold({ null }, { it.message ?: "The download did not finish; try again, it carries on where it stopped." }).also {
            // This runs on success and on failure alike, so the panel always stops showing
            // progress and re-reads the disk.
            progress = null; status = ""; version++
        }
    }

    /** Streams [url] into [part], resuming if the file already has bytes. */
    internal fun fetch(url: String, part: File, total: Long, onProgress: (Long) -> Unit) {
        require(url.startsWith("https://")) { "The download list has a link that is not secure." }
        val have = if (part.exists()) part.length() else 0L
        // A part file already at or past the expected size is not fetched again. If it is
        // oversized or wrong, the hash check in download() deletes it.
        if (have >= total) return
        val conn = (URL(url).openConnection() as HttpURLConnection).apply {
            connectTimeout = 20_000; readTimeout = 60_000; instanceFollowRedirects = true
            if (have > 0) setRequestProperty("Range", "bytes=$have-")
        }
        try {
            // A server that ignores Range answers 200 with the whole file. In that case the part
            // file is rewritten from the start rather than appended, and the count restarts at 0.
            val resumed = have > 0 && conn.responseCode == HttpURLConnection.HTTP_PARTIAL
            check(conn.responseCode in listOf(200, 206)) { "The download site answered ${conn.responseCode}." }
            var got = if (resumed) have else 0L
            conn.inputStream.use { input ->
                FileOutputStream(part, resumed).use { out ->
                    val buf = ByteArray(64 * 1024); var lastReport = 0L
                    while (true) {
                        val n = input.read(buf); if (n < 0) break
                        out.write(buf, 0, n); got += n
                        // Progress is reported about every 4 MB so the state is not updated on
                        // every 64 KB read. The last stretch of a file is not reported here.
                        if (got - lastReport > 4_000_000) { onProgress(got); lastReport = got }
                    }
                }
            }
        } finally { conn.disconnect() }
    }

    /**
     * Loads everything from a folder someone copied over (a USB stick):
     * the folder carries its own manifest, so even the model file names
     * need no guess. Every file is checked before it lands.
     */
    suspend fun loadFrom(folder: File): String? = withContext(Dispatchers.IO) {
        runCatching {
            val text = File(folder, MANIFEST).takeIf { it.isFile }?.readText()
                ?: throw IllegalStateException("No $MANIFEST in that folder. Choose the folder made with Copy to USB.")
            val m = OfflineAi.manifest(text)
            dir.mkdirs()
            for (f in m.files) {
                val src = inside(folder, f.name)
                if (src.length() != f.bytes) throw IllegalStateException("${f.name} is missing or incomplete in that folder.")
                status = "Checking ${f.name}…"
                if (sha256(src) != f.sha256) throw IllegalStateException("${f.name} did not match its check; copy it again.")
                status = "Copying ${f.name}…"
                // A file that fails its check stops the load. Files copied before it stay, but the
                // manifest is not replaced.
                src.copyTo(inside(dir, f.name), overwrite = true)
            }
            File(dir, MANIFEST).writeText(text)
            unpackEngine(m)
        }.fold({ null }, { it.message ?: "Could not load offline AI from that folder." }).also {
            status = ""; version++
        }
    }

    /** Copies the current files and manifest into a folder (USB copy-button). */
    suspend fun copyTo(folder: File): String? = withContext(Dispatchers.IO) {
        runCatching {
            val m = manifest() ?: throw IllegalStateException("Set up offline AI on this PC first.")
            val free = folder.usableSpace
            // For example, a totalBytes of 4_500_000_000 gives "That drive needs 4.5 GB free."
            if (free >= 0 && free < m.totalBytes) throw IllegalStateException("That drive needs %.1f GB free.".format(m.totalBytes / 1e9))
            for (f in m.files) {
                status = "Copying ${f.name}…"
                inside(dir, f.name).copyTo(inside(folder, f.name), overwrite = true)
            }
            File(dir, MANIFEST).copyTo(File(folder, MANIFEST), overwrite = true)
        }.fold({ null }, { it.message ?: "Could not copy to that folder." }).also { status = "" }
    }

    internal fun unpackEngine(m: OfflineAi.Manifest) {
        val z = m.files.firstOrNull { it.kind == "engine" } ?: return
        val zip = File(dir, z.name)
        // The server is stopped before its folder is deleted, so the files in use are not removed
        // under it.
        stop()
        engineDir.deleteRecursively()
        engineDir.mkdirs()
        // The trailing separator stops a sibling such as "engine2" from passing the prefix check.
        val canon = engineDir.canonicalPath + File.separator
        ZipFile(zip).use { zf ->
            for (e in zf.entries()) {
                if (e.isDirectory) continue
                val out = File(engineDir, e.name)
                // Entries that resolve outside engineDir are skipped without an error.
                if (!out.canonicalPath.startsWith(canon)) continue // zip-slip guard
                out.parentFile.mkdirs()
                zf.getInputStream(e).use { inp -> out.outputStream().use { inp.copyTo(it) } }
            }
        }
    }

    /** Removes everything; the engine is stopped first. */
    fun remove() {
        stop()
        dir.deleteRecursively()
        version++
    }

    private fun inside(base: File, name: String): File {
        val f = File(base, name)
        // A filesystem root already ends with a separator, so only add one when it is missing.
        val root = base.canonicalPath.let { if (it.endsWith(File.separator)) it else it + File.separator }
        require(f.canonicalPath.startsWith(root)) { "The file name $name points outside its folder." }
        return f
    }

    internal fun sha256(f: File): String {
        val d = MessageDigest.getInstance("SHA-256")
        f.inputStream().use { i -> val b = ByteArray(64 * 1024); while (true) { val n = i.read(b); if (n < 0) break; d.update(b, 0, n) } }
        // Lowercase hex with 64 characters, compared exactly against the manifest's sha256.
        return d.digest().joinToString("") { "%02x".format(it) }
    }

    // ===== The model server's life =====

    @Volatile private var process: Process? = null
    private val local = OfflineAi.LocalEngine()

    /**
     * Synchronized so that two calls made at the same time cannot start two servers.
     */
    @Synchronized private fun ensureRunning() {
        if (process?.isAlive == true && healthy()) return
        val exe = engineExe() ?: throw AiException("Offline AI is not set up on this PC. Set it up in Settings › AI.")
        val model = modelFile() ?: throw AiException("The offline AI model is missing. Set it up again in Settings › AI.")
        // One core is left for the app, with a minimum of 1. For example, 8 cores give 7 threads
        // and 1 core gives 1.
        val threads = (Runtime.getRuntime().availableProcessors() - 1).coerceAtLeast(1)
        status = "Starting offline AI…"
        process = ProcessBuilder(OfflineAi.command(exe.absolutePath, model.absolutePath, threads))
            .directory(exe.parentFile)
            .redirectErrorStream(true)
            .redirectOutput(File(dir, "engine.log"))
            .start()
        // The server gets up to 180 s to load the model and is polled once a second. A process
        // that exits fails at once instead of waiting out the deadline.
        val deadline = System.currentTimeMillis() + 180_000
        while (System.currentTimeMillis() < deadline) {
            if (process?.isAlive != true) {
                status = ""
                throw AiException("Offline AI could not start on this PC. Check Settings › AI › Offline AI.")
            }
            if (healthy()) { status = ""; return }
            Thread.sleep(1000)
        }
        status = ""
        throw AiException("Offline AI is taking too long to start. Close other programs and try again.")
    }

    private fun healthy(): Boolean = runCatching {
        // Short timeouts make a server that is down or stuck read as unhealthy within about 3 s.
        val c = URL("http://127.0.0.1:7431/health").openConnection() as HttpURLConnection
        c.connectTimeout = 1000; c.readTimeout = 2000
        (c.responseCode == 200).also { c.disconnect() }
    }.getOrDefault(false)

    fun stop() {
        // The reference is cleared even if destroy throws.
        runCatching { process?.destroy() }
        process = null
    }

    init {
        // Quitting the app must not leave the engine running.
        Runtime.getRuntime().addShutdownHook(Thread { runCatching { process?.destroy() } })
    }

    fun running(): Boolean = process?.isAlive == true

    /** Null unless allowed and installed; otherwise talks only to the local server. */
    fun engine(): OfflineAi.Engine? = if (!ready()) null else
        OfflineAi.Engine { system, prompt, max -> ensureRunning(); local.complete(system, prompt, max) }
}

/*
 * Manages a local, offline AI setup kept under one folder, and shows a settings card that drives
 * it. Model and engine files listed in a manifest are fetched over HTTPS or copied from a folder,
 * then checked by byte length and SHA-256. The engine zip is unpacked, and a local server process
 * is started on demand and polled for health before each completion. The status, progress and
 * version fields are Compose state shared with the card, whose remembered checks are keyed on
 * version. The saved manifest is written only after every listed file has verified, so a readable
 * manifest marks a finished setup.
 */
package com.dalrerio.mail.desktop

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.Checkbox
import androidx.compose.material3.FilterChip
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.dalrerio.mail.core.ai.AiException
import com.dalrerio.mail.core.ai.AiSource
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
import javax.swing.JFileChooser
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Opt-in, fully-offline AI for the computer. The model and the engine
 * download or copy over on a USB stick and run on this computer.
 * The heavy work is pure ([OfflineAi]); this is the desk work: files
 * and the model server's life.
 */
object OfflineAiDesk {
    const val MANIFEST_URL = "https://downloads.mailapp.example/offline-ai/manifest.json"
    /**
     * The same file name is used under dir and in a copied folder, so a folder made by copyTo can
     * be read straight back by loadFrom.
     */
    private const val MANIFEST = "manifest.json"

    /** What the panel is doing right now, for the owner to read. */
    var status by mutableStateOf("")
        /**
         * An empty string means idle: the card shows status only when it is not empty, and each
         * long task clears it when it ends.
         */
        internal set

    /** Download progress 0..1, or null when nothing is moving. */
    var progress by mutableStateOf<Float?>(null)
        /**
         * Set only from fetch's progress callback during download, and reset to null when download
         * ends, whether it succeeds or fails.
         */
        internal set

    /** Bumped whenever the on-disk state changes, so the panel re-reads. */
    var version by mutableStateOf(0)
        /**
         * The card keys its remembered pcCheck and ready results on this value, so bumping it
         * after download, loadFrom or remove makes those checks run again.
         */
        internal set

    /**
     * Any exception from the plan lookup counts as not allowed, so a failed lookup hides the
     * feature instead of throwing into the UI.
     */
    fun allowed(): Boolean = runCatching {
        PlanGate.allows(AppData.tier(), AppData.profile, Feature.OFFLINE_AI)
    }.getOrDefault(false)

    /**
     * A getter, so the path is rebuilt from AppData.dir on each use rather than fixed at first
     * access.
     */
    val dir: File get() = File(AppData.dir, "offline-ai")
    private val engineDir: File get() = File(dir, "engine")

    /**
     * Null when the saved manifest is missing or cannot be parsed. Because it is saved last, null
     * also means no setup has finished.
     */
    internal fun manifest(): OfflineAi.Manifest? = runCatching {
        OfflineAi.manifest(File(dir, MANIFEST).readText())
    }.getOrNull()

    fun ready(): Boolean {
        if (!allowed()) return false
        val m = manifest() ?: return false
        // Only lengths are compared here, not hashes, so this check stays cheap. A missing file
        // has length 0 and so fails unless the manifest lists it as 0 bytes. Example: a file
        // listed at 100 bytes with 99 on disk makes this false.
        return m.files.all { File(dir, it.name).length() == it.bytes } && engineExe() != null
    }

    /**
     * Searches the whole engine tree, so the executable may sit in any subfolder of the zip. The
     * name match is case-insensitive for the .exe and exact for the bare name. If several match,
     * the first in walk order wins.
     */
    private fun engineExe(): File? = engineDir.takeIf { it.isDirectory }?.walkTopDown()
        ?.firstOrNull { it.isFile && (it.name.equals("llama-server.exe", true) || it.name == "llama-server") }

    private fun modelFile(): File? {
        // Takes the first manifest entry of kind "model". It is null when there is no such entry,
        // or when that file is not present as a regular file.
        val f = manifest()?.files?.firstOrNull { it.kind == "model" } ?: return null
        return File(dir, f.name).takeIf { it.isFile }
    }

    fun pcCheck(): OfflineAi.PcCheck {
        // Falls back to 0 when the operating system bean is not the com.sun type or the read
        // fails.
        val ram = runCatching {
            (ManagementFactory.getOperatingSystemMXBean() as com.sun.management.OperatingSystemMXBean).totalMemorySize
        }.getOrDefault(0L)
        val windows = (System.getProperty("os.name") ?: "").startsWith("Windows")
        // A 64-bit system is judged only on Windows, from os.arch containing "64".
        val windows64 = windows && (System.getProperty("os.arch") ?: "").contains("64")
        // Uses -1 when usable space cannot be read.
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
        // The return here leaves avx2 itself, because runCatching is inline. Non-Windows systems
        // therefore report unknown (null), not false.
        if (!(System.getProperty("os.name") ?: "").startsWith("Windows")) return null
        // If JNA cannot load the library or bind the function, the failure is caught and the
        // answer becomes null.
        val lib = Native.load("kernel32", Kernel32Features::class.java)
        lib.IsProcessorFeaturePresent(40)
    }.getOrNull()

    /**
     * JNA binds each interface method to the exported function of the same name, so this name must
     * match exactly.
     */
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
            // The manifest text is kept unchanged in mJson, so the copy saved later is
            // byte-for-byte what was parsed.
            val mJson = URL(MANIFEST_URL).openStream().use { it.readBytes().decodeToString() }
            val m = OfflineAi.manifest(mJson)
            // Holds the bytes of files already finished, so progress covers the whole set rather
            // than only the current file.
            var done = 0L
            for (f in m.files) {
                val target = inside(dir, f.name)
                // A file whose size and hash already match is skipped but still counted in done.
                // The hash check reads the whole file each time.
                if (target.length() == f.bytes && sha256(target) == f.sha256) { done += f.bytes; continue }
                // The .part file survives between runs, which is what lets fetch resume it.
                val tmp = inside(dir, f.name + ".part")
                fetch(f.url, tmp, f.bytes) { got ->
                    progress = ((done + got).toFloat() / m.totalBytes).coerceIn(0f, 1f)
                    status = "Downloading %s: %.0f of %.0f MB".format(f.name, got / 1e6, f.bytes / 1e6)
                }
                status = "Checking ${f.name}…"
                // A bad .part file is deleted so the next run fetches that file from zero instead
                // of resuming from corrupt bytes.
                if (sha256(tmp) != f.sha256) {
                    tmp.delete(); throw IllegalStateException("${f.name} did not match its check; download it again.")
                }
                // The old target is deleted first so the rename does not collide with an existing
                // file.
                target.delete(); tmp.renameTo(target); done += f.bytes
            }
            // Saving the manifest only now means ready() and manifest() ignore a setup that failed
            // partway.
            File(dir, MANIFEST).writeText(mJson)
            // Runs after the manifest is saved, and stops any running server before it replaces
            // the engine folder.
            unpackEngine(m)
        }.fold({ null }, { it.message ?: "The download did not finish; try again, it carries on where it stopped." }).also {
            // Runs on both outcomes, so the progress bar and status are always cleared and the
            // card re-reads the disk.
            progress = null; status = ""; version++
        }
    }

    /** Streams [url] into [part], resuming if the file already has bytes. */
    internal fun fetch(url: String, part: File, total: Long, onProgress: (Long) -> Unit) {
        // require throws an exception whose message download's runCatching passes on to the user
        // as the error text.
        require(url.startsWith("https://")) { "The download list has a link that is not secure." }
        val have = if (part.exists()) part.length() else 0L
        // A part at or beyond the expected size is left alone. The caller's hash check then
        // decides whether it is good.
        if (have >= total) return
        val conn = (URL(url).openConnection() as HttpURLConnection).apply {
            connectTimeout = 20_000; readTimeout = 60_000; instanceFollowRedirects = true
            // Asks only for the bytes from offset have onward.
            if (have > 0) setRequestProperty("Range", "bytes=$have-")
        }
        try {
            // Bytes are appended only when the server answers 206. A 200 carries the whole body,
            // so the file is rewritten from zero.
            val resumed = have > 0 && conn.responseCode == HttpURLConnection.HTTP_PARTIAL
            check(conn.responseCode in listOf(200, 206)) { "The download site answered ${conn.responseCode}." }
            // Counting starts at the bytes already on disk, so the reported progress includes
            // them.
            var got = if (resumed) have else 0L
            conn.inputStream.use { input ->
                FileOutputStream(part, resumed).use { out ->
                    val buf = ByteArray(64 * 1024); var lastReport = 0L
                    while (true) {
                        val n = input.read(buf); if (n < 0) break
                        out.write(buf, 0, n); got += n
                        // Reports at most once per roughly 4 MB, which limits how often Compose
                        // state is updated. Bytes after the last report are not announced.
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
            // The folder's own manifest decides which files to look for, and any problem fails
            // with a message about the folder.
            val text = File(folder, MANIFEST).takeIf { it.isFile }?.readText()
                ?: throw IllegalStateException("No $MANIFEST in that folder. Choose the folder made with Copy to USB.")
            val m = OfflineAi.manifest(text)
            dir.mkdirs()
            for (f in m.files) {
                val src = inside(folder, f.name)
                // A length check before hashing rejects missing or short files without reading
                // them.
                if (src.length() != f.bytes) throw IllegalStateException("${f.name} is missing or incomplete in that folder.")
                status = "Checking ${f.name}…"
                // Each source is hashed before it is copied. One bad file stops the load, though
                // files copied before it stay in dir.
                if (sha256(src) != f.sha256) throw IllegalStateException("${f.name} did not match its check; copy it again.")
                status = "Copying ${f.name}…"
                src.copyTo(inside(dir, f.name), overwrite = true)
            }
            // As in download, the manifest is saved only after every file is in place.
            File(dir, MANIFEST).writeText(text)
            unpackEngine(m)
        }.fold({ null }, { it.message ?: "Could not load offline AI from that folder." }).also {
            // progress is not touched here, because loadFrom never sets it.
            status = ""; version++
        }
    }

    /** Copies the current files and manifest into a folder (USB copy-button). */
    suspend fun copyTo(folder: File): String? = withContext(Dispatchers.IO) {
        runCatching {
            // Works only from a finished setup, because it needs the saved manifest.
            val m = manifest() ?: throw IllegalStateException("Set up offline AI on this PC first.")
            val free = folder.usableSpace
            // Skips the check when usable space reads as negative. Example: totalBytes of 2.6e9
            // gives "That drive needs 2.6 GB free."
            if (free >= 0 && free < m.totalBytes) throw IllegalStateException("That drive needs %.1f GB free.".format(m.totalBytes / 1e9))
            for (f in m.files) {
                status = "Copying ${f.name}…"
                // Files are copied without being hashed again.
                inside(dir, f.name).copyTo(inside(folder, f.name), overwrite = true)
            }
            // The manifest is copied last, so a folder holds it only once the files are there.
            File(dir, MANIFEST).copyTo(File(folder, MANIFEST), overwrite = true)
        }.fold({ null }, { it.message ?: "Could not copy to that folder." }).also { status = "" }
    }

    internal fun unpackEngine(m: OfflineAi.Manifest) {
        // A manifest with no entry of kind "engine" leaves the engine folder untouched.
        val z = m.files.firstOrNull { it.kind == "engine" } ?: return
        val zip = File(dir, z.name)
        // The server is stopped first so its files can be deleted and replaced.
        stop()
        // The folder is cleared fully because engineExe searches the whole tree, and files left
        // from an older zip could otherwise be found.
        engineDir.deleteRecursively()
        engineDir.mkdirs()
        // The trailing separator stops a sibling path such as an "engine2" folder from passing the
        // prefix test.
        val canon = engineDir.canonicalPath + File.separator
        ZipFile(zip).use { zf ->
            for (e in zf.entries()) {
                // Directory entries are skipped. Folders are created instead from each file's
                // parent path.
                if (e.isDirectory) continue
                val out = File(engineDir, e.name)
                // Entries that resolve outside are skipped silently rather than failing the
                // unpack.
                if (!out.canonicalPath.startsWith(canon)) continue // zip-slip guard
                out.parentFile.mkdirs()
                zf.getInputStream(e).use { inp -> out.outputStream().use { inp.copyTo(it) } }
            }
        }
    }

    /** Removes everything; the engine is stopped first. */
    fun remove() {
        // The server is stopped first so its files can be deleted while it is not using them.
        stop()
        dir.deleteRecursively()
        version++
    }

    /**
     * Resolves name against base and rejects it unless it stays under base after canonical
     * resolution. Example: base .../offline-ai with name "../x" resolves to .../x and fails.
     */
    private fun inside(base: File, name: String): File {
        val f = File(base, name)
        // The separator is added unless the path already ends with one, as a filesystem root does.
        val root = base.canonicalPath.let { if (it.endsWith(File.separator)) it else it + File.separator }
        require(f.canonicalPath.startsWith(root)) { "The file name $name points outside its folder." }
        return f
    }

    /**
     * Streams the file in 64 KB blocks and returns 64 lowercase hex characters. Callers compare
     * this with the manifest as plain strings, so case must match.
     */
    internal fun sha256(f: File): String {
        val d = MessageDigest.getInstance("SHA-256")
        f.inputStream().use { i -> val b = ByteArray(64 * 1024); while (true) { val n = i.read(b); if (n < 0) break; d.update(b, 0, n) } }
        return d.digest().joinToString("") { "%02x".format(it) }
    }

    // ===== The model server's life =====

    @Volatile private var process: Process? = null
    /**
     * Used by engine() for each completion once ensureRunning has returned.
     */
    private val local = OfflineAi.LocalEngine()

    /**
     * Synchronized so that concurrent completions cannot start two servers.
     */
    @Synchronized private fun ensureRunning() {
        // A live process is reused only if it also answers the health check; otherwise it is
        // stopped and started again.
        if (process?.isAlive == true && healthy()) return
        stop()
        val exe = engineExe() ?: throw AiException("Offline AI is not set up on this PC. Set it up in Settings › AI.")
        val model = modelFile() ?: throw AiException("The offline AI model is missing. Set it up again in Settings › AI.")
        // Leaves one core free, with a minimum of one thread. Example: 8 cores give 7 threads, and
        // 1 core gives 1.
        val threads = (Runtime.getRuntime().availableProcessors() - 1).coerceAtLeast(1)
        status = "Starting offline AI…"
        // Runs from the executable's folder, with stderr merged into stdout and written to
        // engine.log in dir. Each start replaces the previous log.
        process = ProcessBuilder(OfflineAi.command(exe.absolutePath, model.absolutePath, threads))
            .directory(exe.parentFile)
            .redirectErrorStream(true)
            .redirectOutput(File(dir, "engine.log"))
            .start()
        // Waits up to 180 seconds, polling about once a second.
        val deadline = System.currentTimeMillis() + 180_000
        while (System.currentTimeMillis() < deadline) {
            // Fails at once if the process has exited, rather than waiting out the deadline.
            if (process?.isAlive != true) {
                status = ""
                throw AiException("Offline AI could not start on this PC. Check Settings › AI › Offline AI.")
            }
            if (healthy()) { status = ""; return }
            Thread.sleep(1000)
        }
        status = ""
        // Stops the server on timeout so a half-started process is not left behind.
        stop()
        throw AiException("Offline AI is taking too long to start. Close other programs and try again.")
    }

    private fun healthy(): Boolean = runCatching {
        // Only an HTTP 200 from the loopback health endpoint counts as healthy. Any error,
        // including a refused connection, is false.
        val c = URL("http://127.0.0.1:${OfflineAi.PORT}/health").openConnection() as HttpURLConnection
        c.connectTimeout = 1000; c.readTimeout = 2000
        (c.responseCode == 200).also { c.disconnect() }
    }.getOrDefault(false)

    /**
     * Errors while destroying the process are ignored, and the reference is always cleared.
     */
    fun stop() {
        runCatching { process?.destroy() }
        process = null
    }

    /**
     * Runs when the object is first used, so the hook is registered once.
     */
    init {
        // Quitting the app must not leave the engine running.
        Runtime.getRuntime().addShutdownHook(Thread { runCatching { process?.destroy() } })
    }

    /**
     * Reports only whether the process is alive, not whether it answers.
     */
    fun running(): Boolean = process?.isAlive == true

    /** Null unless allowed and installed; otherwise talks only to the local server. */
    fun engine(): OfflineAi.Engine? = if (!ready()) null else
        OfflineAi.Engine { system, prompt, max -> ensureRunning(); local.complete(system, prompt, max) }
}

@Composable
fun OfflineAiCard() {
    val admin = LocalAdmin.current
    // Reading version here subscribes the card, and it keys the remember calls below.
    val version = OfflineAiDesk.version // drive re-reads off the engine's state
    // The State holders are kept so they can be handed to the helper functions. prefs is a
    // snapshot that changes only through the explicit assignments after each update.
    val prefsState = remember { mutableStateOf(Ai.prefs) }
    var prefs by prefsState
    val messageState = remember { mutableStateOf<String?>(null) }
    var message by messageState
    val busyState = remember { mutableStateOf(false) }
    var busy by busyState
    val scope = rememberCoroutineScope()
    // pcCheck walks the setup folder and may call native code, so it is cached until version
    // changes.
    val check = remember(version) { OfflineAiDesk.pcCheck() }
    val ready = remember(version) { OfflineAiDesk.ready() }

    Card(modifier = Modifier.fillMaxWidth().padding(top = 12.dp)) {
        Column(
            modifier = Modifier.padding(20.dp),
            verticalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            Text("Offline AI on this PC",
                style = MaterialTheme.typography.titleMedium)
            // The chosen source needs offline AI, but it is not ready here.
            if (!ready && prefs.source != AiSource.CLAUDE) {
                Text("AI work is set to " +
                    "\"" + prefs.source.label + "\", but offline AI is " +
                    "not ready on this PC, so " + (if (prefs.source ==
                        AiSource.OFFLINE) "AI is off: nothing is sent " +
                        "to Claude" else "Claude does the work") + ".",
                    color = MaterialTheme.colorScheme.error,
                    style = MaterialTheme.typography.bodySmall)
                // The switch to Claude is offered only when Ai.hasKey is true.
                if (Ai.hasKey) OutlinedButton(
                    onClick = {
                        admin.run("Changing where AI work is done") {
                            Ai.update { it.copy(source = AiSource.CLAUDE) }
                            prefs = Ai.prefs
                        }
                    },
                ) { Text("Use Claude instead") }
            }
            if (!OfflineAiDesk.allowed()) {
                Text("Offline AI comes with the Enterprise plan.",
                    style = MaterialTheme.typography.bodySmall)
            } else {
                Text("Runs on this PC: mail never leaves it and there is " +
                    "no cost per use. One download of about 2.6 GB (or a " +
                    "copy from a USB stick). Needs Windows 10 or 11 " +
                    "(64-bit), 8 GB of memory (16 GB recommended), a " +
                    "processor with AVX2 and 5 GB of free disk. Answers " +
                    "are slower and simpler than Claude's, so they are " +
                    "marked " + "\"" + "Offline AI: check before use" +
                    "\".", style = MaterialTheme.typography.bodySmall)
                // Problems that block offline AI on this PC, then warnings.
                for (problem in check.problems) Text(problem,
                    color = MaterialTheme.colorScheme.error,
                    style = MaterialTheme.typography.bodySmall)
                for (warning in check.warnings) Text(warning,
                    color = MaterialTheme.colorScheme.tertiary,
                    style = MaterialTheme.typography.bodySmall)
                if (OfflineAiDesk.status.isNotEmpty())
                    Text(OfflineAiDesk.status,
                        style = MaterialTheme.typography.labelMedium)
                OfflineAiDesk.progress?.let { p ->
                    val fraction = remember(p) { { p } }
                    LinearProgressIndicator(
                        progress = fraction,
                        modifier = Modifier.fillMaxWidth())
                }
                if (!ready) {
                    Row(horizontalArrangement =
                        Arrangement.spacedBy(8.dp)) {
                        // Enabled only when the PC passes check.ok and no task is running. busy is
                        // set before launch, and the helper receives the State holders, not their
                        // values.
                        Button(
                            onClick = {
                                admin.run("Setting up offline AI") {
                                    busy = true
                                    scope.launch {
                                        runDownload(messageState, busyState)
                                    }
                                }
                            },
                            enabled = check.ok && !busy,
                        ) { Text("Download and set up (about 2.6 GB)") }
                        // The folder is picked before admin.run, so cancelling the dialog does
                        // nothing.
                        OutlinedButton(
                            onClick = {
                                val folder = pickFolder(
                                    "Choose the offline AI folder on the USB stick"
                                )
                                if (folder != null) {
                                    admin.run(
                                            "Setting up offline AI from a folder") {
                                        busy = true
                                        scope.launch {
                                            runLoadFrom(folder, messageState, busyState)
                                        }
                                    }
                                }
                            }, enabled = check.ok && !busy,
                        ) { Text("Set up from a USB stick folder") }
                    }
                } else {
                    Text("Offline AI is set up.",
                        style = MaterialTheme.typography.bodyMedium)

                    // Which engine does the work.
                    Text("Where AI work is done",
                        style = MaterialTheme.typography.titleSmall)
                    FlowRow(
                        horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                        // One chip per AiSource entry. The Claude chip is disabled without a key.
                        for (s in AiSource.entries) FilterChip(
                            selected = prefs.source == s,
                            onClick = {
                                admin.run(
                                        "Changing where AI work is done") {
                                    Ai.update {
                                        it.copy(source = s)
                                    }
                                    prefs = Ai.prefs
                                }
                            },
                            label = { Text(s.label) },
                            // Claude can only be picked with a key.
                            enabled = s != AiSource.CLAUDE
                                || Ai.hasKey,
                        )
                    }
                    // Per-account switches are shown only without a key.
                    if (!Ai.hasKey) {
                    Text("AI on these accounts",
                        style = MaterialTheme.typography.titleSmall)
                    for (acc in Accounts.all()) Row(
                        verticalAlignment = Alignment.CenterVertically) {
                        // checked reads the prefs snapshot, which is refreshed after each update.
                        Checkbox(
                            checked = acc.id in prefs.accounts,
                            onCheckedChange = { on: Boolean ->
                                admin.run(
                                    "${if (on) "Turning on" else "Turning off"}" +
                                        " offline AI for ${acc.email}") {
                                    // Adds or removes this account's id in the accounts set.
                                    Ai.update { it.copy(accounts =
                                    if (on) it.accounts + acc.id else
                                    it.accounts - acc.id) }
                                    prefs = Ai.prefs
                                }
                            },
                            modifier = Modifier.labelled(
                                "Offline AI for ${acc.email}"),
                        )
                        Text(acc.email)
                    }
                    }
                    Row(horizontalArrangement =
                        Arrangement.spacedBy(8.dp)) {
                        OutlinedButton(
                            onClick = {
                                busy = true
                                scope.launch {
                                    // askOfflineAi runs off the UI thread, and its result replaces
                                    // any earlier message.
                                    message = withContext(Dispatchers.IO) { askOfflineAi() }
                                    busy = false
                                }
                            },
                            enabled = !busy,
                        ) { Text("Check it works") }
                        // Unlike the setup buttons, this is not wrapped in admin.run.
                        OutlinedButton(
                            onClick = {
                                val folder = pickFolder(
                                    "Choose a folder on the USB stick")
                                if (folder != null) {
                                    busy = true
                                    scope.launch {
                                        runCopyTo(folder, messageState, busyState)
                                    }
                                }
                            },
                            enabled = !busy,
                        ) { Text("Copy to USB") }
                        OutlinedButton(
                            onClick = {
                                admin.run("Removing offline AI") {
                                    // remove() bumps version, so ready is recomputed and the card
                                    // switches back to the setup buttons.
                                    OfflineAiDesk.remove()
                                    // Without a key, fall back to Claude as the source.
                                    if (!Ai.hasKey)
                                        Ai.update { it.copy(
                                            source = AiSource.CLAUDE) }
                                    prefs = Ai.prefs
                                }
                            },
                            enabled = !busy,
                        ) { Text("Remove") }
                    }
                }
                // The message stays on screen until a later action replaces it.
                message?.let {
                    CueOn(it)
                    Text(it, color = MaterialTheme.colorScheme.primary,
                        style = MaterialTheme.typography.labelMedium)
                }
            }
        }
    }
}

// Asks for a folder; null when cancelled or on failure.
private fun pickFolder(title: String): File? = runCatching {
    val chooser = JFileChooser()
    chooser.dialogTitle = title
    chooser.fileSelectionMode = JFileChooser.DIRECTORIES_ONLY
    if (chooser.showOpenDialog(null) == JFileChooser.APPROVE_OPTION)
        chooser.selectedFile else null
}.getOrNull()

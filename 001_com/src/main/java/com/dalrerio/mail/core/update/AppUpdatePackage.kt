package com.dalrerio.mail.core.update

import java.io.File
import java.security.MessageDigest
import java.security.PrivateKey
import java.security.PublicKey
import java.security.Signature
import java.util.zip.ZipEntry
import java.util.zip.ZipFile
import java.util.zip.ZipOutputStream
import kotlinx.serialization.Serializable
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

/**
 * A small **auto-update** package: just the new app `.jar`s and a manifest
 * signed with Eagle Mail's update key.
 *
 * A package is staged into a *separate* folder and run from there. A staged
 * version that has failed to start [MAX_FAILED_STARTS] times is not run again.
 */
object AppUpdatePackage {

    @Serializable
    data class Entry(val name: String, val sha256: String, val size: Long)

    /**
     * @property base the full build this patch builds on.
     * @property version the version it brings the app to.
     */
    @Serializable
    data class Manifest(
        val app: String = APP,
        val version: String,
        val base: String,
        val files: List<Entry>,
        /** Notes about the update. */
        val notes: String = "",
        val made: Long = 0,
    )

    /** Why a package was refused. The message is words a person understands. */
    class Problem(message: String) : Exception(message)

    const val APP = "eaglemail-desktop"
    const val MANIFEST = "update.json"
    const val SIGNATURE = "update.sig"

    /** The scheme the manifest is signed with. */
    const val ALGORITHM = "SHA256withRSA"

    /** File inside a staged version, holding how many times it has failed to start. */
    private const val STARTS = "starts.txt"

    /** File inside a staged version, present once it has started properly. */
    private const val OK = "ok.txt"

    /**
     * A staged version that has not started properly this many times is set
     * aside. Once it has started properly, its starts are no longer counted.
     */
    const val MAX_FAILED_STARTS = 3

    /**
     * Unknown keys are ignored, so manifests with extra fields still parse. With defaults encoded,
     * the signed bytes always carry app, notes and made.
     */
    private val json = Json { ignoreUnknownKeys = true; encodeDefaults = true }

    /**
     * Check everything that can be checked without running anything.
     *
     * @param installed the version this PC was installed from.
     * @return the manifest, when — and only when — the update is one this app
     *   should run.
     * @throws Problem, whose message is the report a person gets.
     */
    fun verify(zip: File, publicKey: PublicKey, installed: String): Manifest {
        if (!zip.isFile) throw Problem("The update file is missing.")

        ZipFile(zip).use { updateZip ->
            val manifestEntry = updateZip.getEntry(MANIFEST)
                ?: throw Problem("This is not an Eagle Mail update: no $MANIFEST inside.")
            // These exact bytes are both verified and parsed, so the manifest that is used is
            // always the one that was signed.
            val manifestBytes = updateZip.getInputStream(manifestEntry).readBytes()
            val signature = updateZip.getEntry(SIGNATURE)
                ?: throw Problem("The update is not signed.")
            val signatureBytes = updateZip.getInputStream(signature).readBytes()

            // Before the manifest is believed at all.
            val signed = runCatching {
                // The signature covers the raw manifest bytes, and it is checked before they are
                // parsed. A wrong key type, a malformed signature or a bad key throws inside
                // runCatching and becomes false, so each of these is refused the same way as a
                // mismatch.
                Signature.getInstance(ALGORITHM).run {
                    initVerify(publicKey)
                    update(manifestBytes)
                    verify(signatureBytes)
                }
            }.getOrDefault(false)
            if (!signed)
                throw Problem("The update's signature does not match Eagle Mail's update key. Do not install it.")

            val manifest = runCatching {
                json.decodeFromString<Manifest>(manifestBytes.decodeToString())
            }.getOrNull() ?: throw Problem("The update's manifest can't be read.")

            if (manifest.app != APP)
                throw Problem("This update is for another app (${manifest.app}).")
            if (manifest.files.isEmpty())
                throw Problem("The update carries no files.")

            // It has to be built on what this PC actually runs, or swapping its
            // jars over what is here leaves a mix nothing tested.
            if (UpdateCheck.compare(manifest.base, installed) != 0)
                throw Problem(
                    "This small update is for a PC installed from ${manifest.base}. " +
                        "This PC was installed from $installed (small updates since then do not " +
                        "change that), so use the file named \"from $installed\", or Update now, " +
                        "which picks it by itself.",
                )

            // A patch that changes nothing is not an update, and one that goes
            // *down* would undo the newer jars it just replaced.
            if (UpdateCheck.compare(manifest.version, installed) <= 0)
                throw Problem(
                    "This update (${manifest.version}) is not newer than what is installed " +
                        "($installed).",
                )

            // Every file in the zip, so that files the signed manifest does not
            // list can be refused below.
            val entries = updateZip.entries().asSequence().map { it.name }.toSet()
            for (file in manifest.files) {
                // Only jars are shipped.
                if (!file.name.endsWith(".jar")) throw Problem("The update lists a file it must not: ${file.name}.")
                // `..`, a path — anything with a separator escapes or is not
                // the jar we asked for.
                if (file.name.contains('/') || file.name.contains('\\') || file.name.startsWith("."))
                    throw Problem("The update lists a file it must not: ${file.name}.")

                val bytes = updateZip.getInputStream(
                    updateZip.getEntry(file.name)
                        ?: throw Problem("The update is missing ${file.name}."),
                ).readBytes()
                // Length first: it rejects without hashing.
                if (bytes.size.toLong() != file.size ||
                    sha256(bytes) != file.sha256.lowercase()
                ) {
                    throw Problem("${file.name} in the update is damaged or altered.")
                }
            }

            // Anything in the zip besides the listed jars, the manifest and the signature is
            // refused, directory entries included.
            val unlisted = entries - manifest.files.map { it.name }.toSet() -
                setOf(MANIFEST, SIGNATURE)
            if (unlisted.isNotEmpty())
                throw Problem("The update carries files its manifest does not list: ${unlisted.sorted().joinToString()}.")

            return manifest
        }
    }

    /**
     * Verify and unpack into [into], ready to run on the next start.
     *
     * [into] is cleared and written only *after* [verify] passes.
     */
    fun stage(zip: File, publicKey: PublicKey, installed: String, into: File): Manifest {
        val manifest = verify(zip, publicKey, installed)
        // Clearing comes only after verify has passed, so a refused package leaves the version
        // already staged in place. It also removes an old OK file, so the new version's starts are
        // counted.
        clear(into)
        into.mkdirs()
        ZipFile(zip).use { updateZip ->
            for (file in manifest.files) {
                val entry = updateZip.getEntry(file.name)
                File(into, file.name).writeBytes(updateZip.getInputStream(entry).readBytes())
            }
            // The manifest travels with the jars it describes.
            val description = updateZip.getEntry(MANIFEST)
            // The manifest is written after every jar. If unpacking is cut short, the folder has
            // no manifest, and staged() reports nothing staged instead of a partial version.
            File(into, MANIFEST).writeBytes(updateZip.getInputStream(description).readBytes())
        }
        File(into, STARTS).writeText("0")
        return manifest
    }

    /** The manifest a staged folder holds, or null if it holds no complete version. */
    fun staged(dir: File): Manifest? {
        val description = File(dir, MANIFEST)
        if (!description.isFile) return null
        val manifest = runCatching {
            json.decodeFromString<Manifest>(description.readText())
        }.getOrNull() ?: return null
        // Every file it says is there must be there.
        if (!manifest.files.all { File(dir, it.name).isFile }) return null
        return manifest
    }

    /**
     * The classpath a version effectively runs: its own new jars, on top of the
     * install's jars that it left alone — so the app stays whole after the swap.
     */
    fun classpath(
        staged: File,
        m: Manifest,
        installed: List<File>,
    ): List<File> {
        val fromUpdate = m.files.map { File(staged, it.name) }
        val replaced = m.files.map { it.name }.toSet()
        // Update jars come first, so they come first on the classpath. Matching is by file name
        // only. For example, files [a.jar] with installed [a.jar, b.jar] gives [staged/a.jar,
        // b.jar].
        return fromUpdate + installed.filter { it.name !in replaced }
    }

    /**
     * Whether this staged version may run again, counting this start.
     *
     * The start is **counted before it is known to have succeeded**: a start
     * that completes calls [started], and one that dies first never does, so it
     * stays counted as a failure.
     */
    fun startAttempt(dir: File): Boolean {
        // It has started properly before, so this start is not counted.
        if (File(dir, OK).isFile) return true
        // A missing, empty or non-numeric count reads as 0. With MAX_FAILED_STARTS = 3, the count
        // goes 0→1→2→3, and the fourth start is refused.
        val previous = File(dir, STARTS).takeIf { it.isFile }?.readText()?.trim()
            ?.toIntOrNull() ?: 0
        if (previous >= MAX_FAILED_STARTS) return false
        // The count is written before the app runs, so a crash during this start still leaves it
        // counted.
        File(dir, STARTS).writeText((previous + 1).toString())
        return true
    }

    /** Record that the start this [startAttempt] allowed has completed. */
    fun started(dir: File) {
        // A failure to write is ignored. The version then keeps counting starts as failures.
        runCatching { File(dir, OK).writeText("ok") }
    }

    /** Whether this version has ever started properly. */
    fun hasStarted(dir: File): Boolean = File(dir, OK).isFile

    /** Failed starts of [dir], for the fallback's report. */
    fun failedStarts(dir: File): Int {
        // Once it has started properly, no start counts as failed.
        if (File(dir, OK).isFile) return 0
        return File(dir, STARTS).takeIf { it.isFile }?.readText()?.trim()?.toIntOrNull() ?: 0
    }

    /** Discard a staged version. */
    fun clear(dir: File) {
        if (dir.exists()) dir.deleteRecursively()
    }

    /**
     * Two lowercase hex digits per byte, 64 characters in all.
     */
    fun sha256(bytes: ByteArray): String =
        MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }

    /** Build a signed update package of [jars] into [out]. */
    fun write(
        out: File,
        version: String,
        base: String,
        jars: List<File>,
        privateKey: PrivateKey,
        notes: String = "",
        now: Long = System.currentTimeMillis(),
    ) {
        // Entries are named after each file's own name. Two jars with the same name would make
        // putNextEntry throw for a duplicate entry.
        val files = jars.map {
            val bytes = it.readBytes()
            Entry(it.name, sha256(bytes), bytes.size.toLong())
        }
        val manifest = json.encodeToString(
            Manifest(version = version, base = base, files = files, notes = notes, made = now),
        ).encodeToByteArray()
        // The signature is made over the same bytes that are stored as the manifest, which is
        // exactly what verify checks.
        val signature = Signature.getInstance(ALGORITHM).run {
            initSign(privateKey)
            update(manifest)
            sign()
        }
        ZipOutputStream(out.outputStream()).use { stream ->
            stream.putEntry(MANIFEST, manifest)
            stream.putEntry(SIGNATURE, signature)
            for (jar in jars) stream.putEntry(jar.name, jar.readBytes())
        }
    }

    private fun java.util.zip.ZipOutputStream.putEntry(name: String, bytes: ByteArray) {
        putNextEntry(ZipEntry(name)); write(bytes); closeEntry()
    }
}

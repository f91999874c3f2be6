package com.dalrerio.mail.core.update

import java.io.File
import java.io.InputStream
import java.security.MessageDigest
import java.security.PrivateKey
import java.security.PublicKey
import java.util.zip.ZipEntry
import java.util.zip.ZipFile
import java.util.zip.ZipOutputStream
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json

/**
 * A signed, verifiable **full update image**: the complete new version of
 * the desktop app, packed into one file with a manifest of SHA-256 hashes
 * and an RSA signature.
 *
 * **Complete** (`base` empty) carries *every* file — it installs on any
 * older version and does not need the running version's app folder.
 * **Delta** (`base` = exact source version) carries only changed/new files;
 * unchanged files are copied from the running install by hash.
 *
 * Integrity chain: signature → manifest (hashes for every file) → carried
 * files (verified on read) → staged files (verified during copying). The
 * signed manifest and its signature are stored beside the unpacked files.
 */
object ImagePackage {
    const val MANIFEST = "image.json"
    const val SIGNATURE = "image.sig"
    const val APP = "eaglemail-desktop-image"
    const val ALGORITHM = "SHA256withRSA"

    @Serializable
    data class Entry(
        val path: String,
        val sha256: String,
        val size: Long,
        /** "package" = carried inside the archive; "base" = copy from the running install — the file must match [sha256]/[size] on this PC. */
        val from: String = IN_PACKAGE,
    ) {
        companion object {
            /** Carried inside the archive; every update's default. */
            const val IN_PACKAGE = "package"

            /** Copied unchanged from the running install; only deltas use it. */
            const val FROM_BASE = "base"
        }
    }

    @Serializable
    data class Manifest(
        val app: String = APP,
        val version: String,
        /** Exact source version a delta patches; empty = complete image. */
        val base: String = "",
        /** Launcher file name (top level) relative to the app folder. */
        val launcher: String,
        val files: List<Entry>,
        val notes: String = "",
        val made: Long = 0,
    ) {
        /**
         * A whitespace-only base also counts as complete.
         */
        val complete: Boolean get() = base.isBlank()

        /** Bytes in the archive (what is actually downloaded). */
        val carried: Long get() = files.filter { it.from == Entry.IN_PACKAGE }.sumOf { it.size }

        /** Bytes of the installed image (carried + reused from the running install). */
        val total: Long get() = files.sumOf { it.size }
    }

    /** The package was not accepted; [message] is user-facing. */
    class Problem(message: String, val needsComplete: Boolean = false) : Exception(message)

    /**
     * ignoreUnknownKeys lets a manifest with extra fields still decode; the signature is checked
     * on the bytes, not on the decoded fields.
     */
    private val json = Json {
        ignoreUnknownKeys = true
        encodeDefaults = true
    }

    /**
     * Check an archive before it is put anywhere and return its verified
     * manifest:
     * 1. the manifest's RSA signature is valid for [publicKey];
     * 2. the archive is for this app and newer than [running];
     * 3. a **delta** patches exactly the running [base], every entry is
     *    safe and unique, and every entry *carried in the archive* is
     *    present and digest-matching. (Differences for reused files are
     *    caught while staging, in [build].)
     * Throws a user-facing [Problem] otherwise.
     */
    fun verify(zip: File, publicKey: PublicKey, running: String, base: String): Manifest {
        if (!zip.isFile) throw Problem("The update file is missing.")
        ZipFile(zip).use { arc ->
            val manifestEntry = arc.getEntry(MANIFEST)
                ?: throw Problem("This is not an Eagle Mail full update: no image.json inside.")
            // Kept as raw bytes: the signature covers these exact bytes, so they are verified
            // first and only then decoded.
            val manifestBytes = arc.getInputStream(manifestEntry).use { it.readBytes() }
            val signatureEntry = arc.getEntry(SIGNATURE)
                ?: throw Problem("The update is not signed.")
            val signature = arc.getInputStream(signatureEntry).use { it.readBytes() }
            // Signature is checked over the raw manifest bytes before any parsing. runCatching
            // turns a bad key or malformed signature into a plain rejection rather than a crash.
            val signedOk = runCatching {
                java.security.Signature.getInstance(ALGORITHM)
                    .apply { initVerify(publicKey); update(manifestBytes) }
                    .verify(signature)
            }.getOrDefault(false)
            if (!signedOk) {
                throw Problem("The update's signature does not match Eagle Mail's update key. Do not install it.")
            }
            val manifest = runCatching {
                json.decodeFromString<Manifest>(manifestBytes.toString(Charsets.UTF_8))
            }.getOrNull() ?: throw Problem("The update's manifest can't be read.")
            if (manifest.app != APP) {
                throw Problem("This update is for another app (${manifest.app}).")
            }
            if (manifest.files.isEmpty()) throw Problem("The update carries no files.")
            // Strictly newer: an equal version is rejected as well as an older one.
            if (UpdateCheck.compare(manifest.version, running) <= 0) {
                throw Problem("This update (${manifest.version}) is not newer than what runs here ($running).")
            }
            // A delta must patch exactly this PC's version. needsComplete tells the caller to
            // fetch the complete image instead.
            if (!manifest.complete && UpdateCheck.compare(manifest.base, base) != 0) {
                throw Problem(
                    "This full update is for a PC on ${manifest.base}; this PC's app folder is $base. The complete update fits any version.",
                    needsComplete = true,
                )
            }
            if (manifest.complete && manifest.files.any { it.from != Entry.IN_PACKAGE }) {
                throw Problem("The complete update must carry every file.")
            }
            val seen = HashSet<String>()
            for (entry in manifest.files) {
                // Duplicates are compared lowercased, so two paths differing only in case are
                // rejected; on a case-insensitive file system one would overwrite the other.
                if (!safePath(entry.path) || !seen.add(entry.path.lowercase())) {
                    throw Problem("The update lists a file it must not: ${entry.path}.")
                }
                if (entry.from != Entry.IN_PACKAGE && entry.from != Entry.FROM_BASE) {
                    throw Problem("The update lists ${entry.path} from an unknown place.")
                }
                // 64 is the hex length of a SHA-256 digest (32 bytes × 2 characters). Uppercase
                // hex passes here and is lowercased at comparison.
                if (entry.sha256.length != 64 || entry.size < 0) {
                    throw Problem("The update lists ${entry.path} without a proper checksum.")
                }
            }
            // The launcher must be a listed top-level file; a name containing '/' never matches.
            if (manifest.files.none { it.path == manifest.launcher && !it.path.contains('/') }) {
                throw Problem("The update has no launcher.")
            }
            for (entry in manifest.files.filter { it.from == Entry.IN_PACKAGE }) {
                val part = arc.getEntry(entry.path)
                    ?: throw Problem("The update is missing ${entry.path}.")
                val (size, hex) = arc.getInputStream(part).use { digest(it, null) }
                // digest() yields lowercase hex, so the manifest's value is lowercased before
                // comparing.
                if (size != entry.size || hex != entry.sha256.lowercase()) {
                    throw Problem("${entry.path} in the update is damaged or altered.")
                }
            }
            // Any non-directory archive entry outside the carried files and the receipt is
            // refused, so the archive holds nothing the signature does not cover.
            val declared = manifest.files.filter { it.from == Entry.IN_PACKAGE }
                .mapTo(HashSet()) { it.path } + MANIFEST + SIGNATURE
            val extra = arc.entries().asSequence()
                .filterNot { it.isDirectory }
                .map { it.name }.filterNot { it in declared }
                .toList()
            if (extra.isNotEmpty()) {
                throw Problem(
                    "The update carries files its manifest does not list: " +
                        extra.sorted().take(5).joinToString() + ".",
                )
            }
            return manifest
        }
    }

    /**
     * Unpack and verify [zip] into [into] (deleted first if present; the
     * whole tree is deleted on any failure, so no half-image is left
     * behind): carried files by digest, reused files by digest against
     * [source]. A reused file missing from [source], or no [source] at all,
     * needs the complete update. The manifest and signature land beside
     * the files as the installed receipt. Returns the manifest.
     */
    fun build(
        zip: File,
        publicKey: PublicKey,
        running: String,
        base: String,
        source: File?,
        into: File,
    ): Manifest {
        val manifest = verify(zip, publicKey, running, base)
        // Cleared first so files left from an earlier attempt or version cannot mix into the new
        // image.
        if (into.exists()) into.deleteRecursively()
        try {
            into.mkdirs()
            ZipFile(zip).use { arc ->
                for (entry in manifest.files) {
                    val target = File(into, entry.path)
                    target.parentFile.mkdirs()
                    val (size, hex) = if (entry.from == Entry.IN_PACKAGE) {
                        // verify() has already confirmed this entry exists, so getEntry is not
                        // null here.
                        arc.getInputStream(arc.getEntry(entry.path))
                            .use { digest(it, target) }
                    } else {
                        val origin = source?.let { File(it, entry.path) }
                        if (origin == null || !origin.isFile) {
                            throw Problem(
                                "This PC's app folder has no ${entry.path}, which the update keeps from ${manifest.base}. The complete update is needed.",
                                needsComplete = true,
                            )
                        }
                        origin.inputStream().use { digest(it, target) }
                    }
                    // Reused files are first hashed here, while they are copied; verify() could
                    // not see them. A mismatch on a reused file asks for the complete update.
                    if (size != entry.size || hex != entry.sha256.lowercase()) {
                        throw Problem(
                            if (entry.from == Entry.FROM_BASE)
                                "${entry.path} on this PC differs from ${manifest.base} (changed by hand, or by a security program). The complete update is needed."
                            else "${entry.path} was damaged while unpacking. Try again.",
                            needsComplete = entry.from == Entry.FROM_BASE,
                        )
                    }
                }
            }
            // The receipt: the signed manifest and its signature, checked again by [intact].
            ZipFile(zip).use { arc ->
                File(into, MANIFEST).writeBytes(arc.getInputStream(arc.getEntry(MANIFEST)).use { it.readBytes() })
                File(into, SIGNATURE).writeBytes(arc.getInputStream(arc.getEntry(SIGNATURE)).use { it.readBytes() })
            }
            return manifest
        } catch (t: Throwable) {
            into.deleteRecursively()
            if (t is Problem) throw t
            throw Problem(
                "The new version could not be unpacked: ${t.message ?: t::class.java.simpleName}. " +
                    "Nothing was changed. Check the free disk space and try again.",
            )
        }
    }

    /**
     * Re-check of an installed image directory: the receipt's signature
     * is valid and the launcher and all `.cfg` files still match the
     * signed manifest. False on any failure, or when the manifest lists
     * none of these files.
     */
    fun intact(dir: File, publicKey: PublicKey): Boolean = runCatching {
        val manifestBytes = File(dir, MANIFEST).readBytes()
        val signed = java.security.Signature.getInstance(ALGORITHM)
            .apply { initVerify(publicKey); update(manifestBytes) }
            .verify(File(dir, SIGNATURE).readBytes())
        val manifest = json.decodeFromString<Manifest>(manifestBytes.toString(Charsets.UTF_8))
        // Only the launcher and .cfg files are re-hashed here, not the whole image. A manifest
        // listing none of them counts as not intact.
        signed && manifest.files
            .filter { it.path == manifest.launcher || it.path.endsWith(".cfg") }
            .let { rules ->
                rules.isNotEmpty() && rules.all { entry ->
                    val file = File(dir, entry.path)
                    file.isFile && file.length() == entry.size && sha256(file) == entry.sha256.lowercase()
                }
            }
    }.getOrDefault(false)

    /** The manifest stored in an installed image directory, or null if absent or unreadable. */
    fun built(dir: File): Manifest? {
        val receipt = File(dir, MANIFEST).takeIf { it.isFile } ?: return null
        // Reads without checking the signature; intact() is the signed check.
        return runCatching { json.decodeFromString<Manifest>(receipt.readText()) }.getOrNull()
    }

    /** Copy [input] into [out] (when given) and return its size and SHA-256 in one pass. */
    private fun digest(input: InputStream, out: File?): Pair<Long, String> {
        val md = MessageDigest.getInstance("SHA-256")
        var size = 0L
        // With no out, sink is null and the stream is only hashed. The file is written and hashed
        // in the same pass, so what lands on disk is what was digested.
        out?.outputStream().use { sink ->
            val buffer = ByteArray(64 * 1024)
            while (true) {
                val n = input.read(buffer)
                if (n < 0) break
                md.update(buffer, 0, n)
                sink?.write(buffer, 0, n)
                size += n
            }
        }
        // Two lowercase hex digits per byte, e.g. byte 0x0a gives "0a"; 32 bytes give 64
        // characters.
        return size to md.digest().joinToString("") { "%02x".format(it) }
    }

    fun sha256(file: File): String = file.inputStream().use { digest(it, null).second }

    /**
     * Pack an existing installed [image] directory into a signed archive
     * at [out]. Files identical to [baseImage] become version [base]
     * deltas; with no [baseImage] the image is packed whole.
     */
    fun write(
        out: File,
        version: String,
        base: String,
        launcher: String,
        image: File,
        baseImage: File?,
        privateKey: PrivateKey,
        notes: String = "",
        now: Long = System.currentTimeMillis(),
    ): Manifest {
        // Sorted so the manifest lists files in a stable order for the same image.
        // invariantSeparatorsPath gives '/' separators as safePath requires.
        val paths = image.walkTopDown()
            .filter { it.isFile }
            .map { it.relativeTo(image).invariantSeparatorsPath }
            .filterNot { it == MANIFEST || it == SIGNATURE }
            .sorted()
            .toList()
        val entries = paths.map { path ->
            val file = File(image, path)
            val hash = sha256(file)
            val reusable = baseImage?.let { base ->
                val other = File(base, path)
                // Length is compared before hashing, so files that differ in size are never hashed
                // twice.
                other.isFile && other.length() == file.length() && sha256(other) == hash
            } ?: false
            Entry(
                path = path,
                sha256 = hash,
                size = file.length(),
                from = if (reusable) Entry.FROM_BASE else Entry.IN_PACKAGE,
            )
        }
        val manifest = Manifest(
            version = version,
            base = if (baseImage == null) "" else base,
            launcher = launcher,
            files = entries,
            notes = notes,
            made = now,
        )
        // These exact bytes are signed and stored. encodeDefaults keeps app and the other
        // defaulted fields inside the signed text.
        val manifestBytes = json.encodeToString(manifest).toByteArray()
        val signature = java.security.Signature.getInstance(ALGORITHM)
            .apply { initSign(privateKey); update(manifestBytes) }.sign()
        ZipOutputStream(out.outputStream()).use { arc ->
            fun putEntry(name: String, bytes: ByteArray) {
                arc.putNextEntry(ZipEntry(name)); arc.write(bytes); arc.closeEntry()
            }
            // The receipt goes in first, then only carried files; reused files are never packed.
            putEntry(MANIFEST, manifestBytes)
            putEntry(SIGNATURE, signature)
            for (entry in entries.filter { it.from == Entry.IN_PACKAGE }) {
                arc.putNextEntry(ZipEntry(entry.path))
                File(image, entry.path).inputStream().use { it.copyTo(arc) }
                arc.closeEntry()
            }
        }
        return manifest
    }

    fun safePath(path: String): Boolean {
        // Blank or over-long paths are refused. 260 matches a common path-length limit.
        if (path.isBlank() || path.length > 260) return false
        // Rejects absolute paths, backslash separators, drive or stream colons and NUL, any of
        // which could point outside the target folder.
        if (path.startsWith("/") || path.contains('\\') || path.contains(':') || path.contains('\u0000')) return false
        // Empty segments catch "a//b" and a trailing '/'. "." and ".." block escaping the folder.
        // The receipt names are reserved so no entry can overwrite the manifest or signature.
        return path.split('/').all { it.isNotEmpty() && it != "." && it != ".." } &&
            path != MANIFEST && path != SIGNATURE
    }
}

package com.dalrerio.mail.desktop

import com.dalrerio.mail.core.update.AppUpdatePackage
import com.dalrerio.mail.core.update.Release
import com.dalrerio.mail.core.update.ResumableDownload
import com.dalrerio.mail.core.update.SharedFetch
import com.dalrerio.mail.core.update.SharedUpdate
import com.dalrerio.mail.core.update.UpdateCheck
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json
import java.io.File
import java.security.MessageDigest

/**
 * The desktop's shelf of updates it carries and offers to the network,
 * checked by sha-256. A shelf copy older than a newly added one is
 * dropped from the offer.
 */
object NetShare {

    private val json = Json { ignoreUnknownKeys = true; encodeDefaults = true }
    val offers: MutableStateFlow<List<SharedUpdate>> = MutableStateFlow(emptyList())
    // Bytes pulled from the Master on the LAN, (done, total), null between.
    val copying: MutableStateFlow<Pair<Long, Long>?> = MutableStateFlow(null)
    /**
     * Written by the copying thread and read by the Member loop.
     */
    @Volatile private var fetch: SharedFetch? = null

    val dir: File get() = File(StagedUpdate.root, "share")
    private val index: File get() = File(dir, "share.json")

    /** Every shelf file with a matching offer and whole bytes on disk. */
    fun offered(): List<Pair<SharedUpdate, File>> {
        val all: List<SharedUpdate> = try {
            json.decodeFromString(ListSerializer(SharedUpdate.serializer()), index.readText())
        } catch (_: Throwable) { emptyList() }
        return all.mapNotNull { u ->
            val f = File(dir, u.name)
            // A size mismatch keeps a half-copied or truncated file out of the offer.
            if (f.isFile && f.length() == u.size) u to f else null
        }
    }

    /** Put a file on the shelf and announce it to the fleet. */
    @Synchronized
    fun add(u: SharedUpdate, file: File) {
        if (!SharedUpdate.safeName(u.name)) return
        dir.mkdirs()
        val f = File(dir, u.name)
        // Copying a file onto itself with overwrite would delete the target first, and with it the
        // only copy.
        if (f.absolutePath != file.absolutePath) file.copyTo(f, overwrite = true)
        // Entries with the same name as u are replaced, and any older than u are dropped; equal or
        // newer versions stay.
        val kept = offered().map { it.first }
            .filter { it.name != u.name && UpdateCheck.compare(it.version, u.version) >= 0 }
        val all = kept + u
        index.writeText(json.encodeToString(ListSerializer(SharedUpdate.serializer()), all))
        // Evict bytes no longer promised: the shelf holds what it offers.
        dir.listFiles()
            ?.filter { it.name != "share.json" && !it.name.endsWith(".part") && all.none { s -> s.name == it.name } }
            ?.forEach { it.delete() }
        runCatching {
            AppData.records.append("SU", AppData.user, mapOf(
                "event" to "Update offered to the network",
                "file" to u.name, "version" to u.version))
        }
        Net.hub?.pushUpdates()
    }

    /** Every file of a release that carries a checksum, with its link. */
    fun choices(r: Release): List<Pair<SharedUpdate, String>> = buildList {
        if (r.sha256.isNotBlank()) add(SharedUpdate(
            r.url.substringAfterLast('/'), "installer", r.version, r.sha256,
            r.sizeMb * 1048576L) to r.url)
        r.appOnlyFrom.filter { it.sha256.isNotBlank() }.forEach { p ->
            add(SharedUpdate(p.url.substringAfterLast('/'), "small", r.version,
                p.sha256, p.sizeMb * 1048576L, base = p.base) to p.url)
        }
        r.fullFrom.filter { it.sha256.isNotBlank() }.forEach { p ->
            add(SharedUpdate(p.url.substringAfterLast('/'), "full", r.version,
                p.sha256, p.sizeMb * 1048576L, base = p.base) to p.url)
        }
        // The release's own full file, when it carries a checksum.
        r.full?.takeIf { it.sha256.isNotBlank() }?.let { p ->
            add(SharedUpdate(p.url.substringAfterLast('/'), "full", r.version,
                p.sha256, p.sizeMb * 1048576L) to p.url)
        }
        r.android?.takeIf { it.sha256.isNotBlank() }?.let { a ->
            add(SharedUpdate(a.url.substringAfterLast('/'), "apk", a.version,
                a.sha256, a.sizeMb * 1048576L, build = a.build) to a.url)
        }
    }

    /** Whole download from a publish link, resumable, checked, offered. */
    fun download(u: SharedUpdate, url: String) {
        dir.mkdirs()
        val part = File(dir, "${u.name}.part")
        try {
            ResumableDownload.fetch(url, part, progress = { d, t ->
                Updates.progress.value = d to t
            })
        } catch (s: ResumableDownload.Stopped) {
            throw AppUpdatePackage.Problem(
                "The link dropped at ${s.have/1024/1024} MB. Tap again when the link is back: it carries on from there.")
        } finally { Updates.progress.value = null }
        // The bad part file is deleted so the next try starts fresh instead of resuming corrupt
        // bytes.
        if (!sha256(part).equals(u.sha256, ignoreCase = true)) {
            part.delete(); throw AppUpdatePackage.Problem("The download does not match the update file. Try again later.")
        }
        // Deleting first matters because renameTo can fail where the target already exists.
        val f = File(dir, u.name); f.delete(); part.renameTo(f)
        // The size from choices() is an estimate in whole megabytes, and offered() needs the exact
        // length to keep this file.
        add(u.copy(size = f.length()), f)
    }

    /** Master PC staging its own update into the network's store. */
    fun offerOwn(u: SharedUpdate, file: File) {
        if (Net.mode != Net.Mode.MASTER) return
        // Size and checksum are taken from the file itself, not from u.
        runCatching { add(u.copy(size = file.length(), sha256 = sha256(file)), file) }
    }

    fun sha256(f: File): String {
        val md = MessageDigest.getInstance("SHA-256")
        f.inputStream().use { i ->
            val b = ByteArray(64 * 1024); while (true) { val n = i.read(b); if (n < 0) break; md.update(b, 0, n) }
        }
        // Lowercase hex, 64 characters; download() compares it ignoring case.
        return md.digest().joinToString("") { "%02x".format(it) }
    }

    // ---- Member PC side: copying from the Master on the LAN ------------

    /** The offer that fits this PC; only a Member looks for one. */
    fun forMe(): SharedUpdate? {
        if (Net.mode != Net.Mode.MEMBER) return null
        return SharedUpdate.forPc(offers.value, "1.6.0", StagedUpdate.base,
            if (InPlaceUpdate.supported) InPlaceUpdate.folderBase else null)
    }

    /** The Member loop hands each arriving update chunk here. */
    fun arrived(name: String, offset: Long, total: Long, data: String) {
        // When no copy is running, arriving chunks are dropped.
        fetch?.arrived(name, offset, total, data)
    }

    /** Copy from the Master over the wire. Blocks: call off the UI. */
    fun copyFromMaster(u: SharedUpdate): File {
        val c = (Net.member ?: throw AppUpdatePackage.Problem(
            "This PC is not connected to the Master's PC."))
        // The part file sits outside the share folder, so the eviction in add() never touches it.
        val part = java.io.File(StagedUpdate.root, "${u.name}.part").also { it.parentFile.mkdirs() }
        val f = SharedFetch(u, part) { o, n -> c.askUpdate(u.name, o, n) }
        // Set before run() so that chunks handed to arrived() reach this fetch.
        fetch = f
        try {
            f.run(progress = { d, t -> copying.value = d to t })
        } catch (e: java.io.IOException) {
            throw AppUpdatePackage.Problem(e.message
                ?: "The copy from the Master's PC stopped. Try again: it carries on from where it stopped.")
        } finally {
            fetch = null
            copying.value = null
        }
        // Record that this PC took the update from the Master.
        runCatching {
            AppData.records.append("SU", AppData.user, mapOf(
                "event" to "Update copied from the Master's PC",
                "file" to u.name, "version" to u.version))
        }
        return part
    }
}

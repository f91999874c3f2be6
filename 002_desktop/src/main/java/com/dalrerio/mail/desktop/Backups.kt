package com.dalrerio.mail.desktop

import com.dalrerio.mail.core.backup.Backup
import com.dalrerio.mail.core.backup.BackupCare
import com.dalrerio.mail.core.backup.RestorePoints
import com.dalrerio.mail.core.records.ChainCheck
import com.dalrerio.mail.core.records.RecordChain
import com.dalrerio.mail.core.text.Words
import java.io.File
import java.nio.file.Files
import java.security.SecureRandom
import java.util.Base64

/**
 * Backups you hold (encrypted files you export), the app's own restore
 * points, restore drills, backup reminders and the staged restore.
 */
object Backups {
  const val APP_VERSION = "1.6.0"

  /** Files and folders that belong to this computer and never travel in a backup. */
  private val LOCAL =
    setOf(
      "restore-points",
      "restore-pending",
      "previous",
      "downloads",
      "secrets",
      "vault.key",
      "device-code.txt",
      "sanctions.db",
      "sanctions.db-wal",
      "sanctions.db-shm",
      "last-version.txt",
      "data.key",
      "dev-sealer.key",
      "login.json",
      "hello.txt",
      "net-device.cert",
    )

  /** Reference numbering files: a restore never replaces ones already present. */
  private val NUMBERING = setOf("ref-issuer.json", "ref-numberer.json")

  /**
   * Only the first path segment is tested, so everything under a listed folder is left out too.
   */
  fun skip(rel: String): Boolean = rel.substringBefore('/') in LOCAL

  /**
   * The key is created once and kept in the vault. Later calls return the stored value, so every
   * restore point shares one passphrase.
   */
  private fun pointKey(): CharArray {
    val vault = Accounts.vault
    val known = vault.get("restore-point-key")
    if (known != null) return known.toCharArray()
    val fresh = ByteArray(32).also { SecureRandom().nextBytes(it) }
    val encoded = Base64.getEncoder().encodeToString(fresh)
    vault.put("restore-point-key", encoded)
    return encoded.toCharArray()
  }

  private val pointsDir: File get() = File(AppData.dir, "restore-points")
  private val pendingDir: File get() = File(AppData.dir, "restore-pending")
  private val previousDir: File get() = File(AppData.dir, "previous")
  private val versionFile: File get() = File(AppData.dir, "last-version.txt")

  data class PointFile(val file: File, val point: RestorePoints.Point, val header: Backup.Header?)

  fun points(): List<PointFile> =
    (pointsDir.listFiles { f -> f.name.endsWith(".eaglebak") } ?: emptyArray()).mapNotNull {
      // Names look like "123-DAILY.eaglebak". The limit of 2 keeps everything after the first '-'
      // as the kind. Names that don't parse are ignored, but an unreadable header only leaves
      // header null.
      val parts = it.name.removeSuffix(".eaglebak").split('-', limit = 2)
      val at = parts.getOrNull(0)?.toLongOrNull() ?: return@mapNotNull null
      val kind = runCatching { RestorePoints.Kind.valueOf(parts.getOrNull(1) ?: "") }.getOrNull()
        ?: return@mapNotNull null
      PointFile(it, RestorePoints.Point(it.name, at, kind), runCatching { Backup.header(it.readBytes()) }.getOrNull())
    }.sortedByDescending { it.point.at }

  @Synchronized
  fun makePoint(kind: RestorePoints.Kind, note: String): File {
    pointsDir.mkdirs()
    val at = System.currentTimeMillis()
    val bytes = Backup.create(
      AppData.dir,
      pointKey(),
      Backup.Header(at, APP_VERSION, AppData.records.head, note),
      skip = ::skip,
      read = AppData.cipher::plainFile,
    )
    val name = "$at-${kind.name}.eaglebak"
    val out = File(pointsDir, name)
    // The bytes are written under a .tmp name first, so points() never lists a half-written file.
    val tmp = File(pointsDir, "$name.tmp")
    tmp.writeBytes(bytes)
    // If the rename fails, the file is copied into place and the temporary one is removed.
    if (!tmp.renameTo(out)) { tmp.copyTo(out, overwrite = true); tmp.delete() }
    // Pruning runs after the write, so the new point is counted when choosing what to keep.
    prune(at)
    // A failed alert never undoes the saving that already happened.
    if (!Robot.quiet && Net.mode == Net.Mode.MEMBER && !Net.roaming) {
      runCatching {
        Net.send(
          "master",
          "Backup made: records chain head",
          "Backup $kind on ${Net.address} at $at.\nRecords chain head: ${AppData.records.head}\nApp $APP_VERSION.",
        )
      }
    }
    return out
  }

  private fun prune(now: Long) {
    val all = points()
    val keep = RestorePoints.keep(all.map { it.point }, now)
    all.filter { it.point !in keep }.forEach { it.file.delete() }
  }

  /** The automatic rule: one point after an update, one per day. */
  fun routine() {
    if (!AppData.isSetUp()) return
    // Any failure here is swallowed. The version file is written only after the update point, so a
    // failed point is retried on the next run.
    runCatching {
      // On the first run there is no version file, so no update point is made.
      val previous = versionFile.takeIf { it.exists() }?.readText()?.trim()
      if (previous != null && previous != APP_VERSION) {
        makePoint(RestorePoints.Kind.BEFORE_UPDATE, "Before update from $previous")
      }
      versionFile.writeText(APP_VERSION)
      // Integer division buckets times by UTC day. For example, 90,000,000 and 170,000,000 both
      // give 1, so they count as the same day.
      val day = 86_400_000L
      val now = System.currentTimeMillis()
      val needDaily =
        points().none { it.point.kind == RestorePoints.Kind.DAILY && it.point.at / day == now / day }
      if (needDaily) makePoint(RestorePoints.Kind.DAILY, "Daily")
    }
  }

  // ---- Backups you hold --------------------------------------------------------------------

  fun export(target: File, passphrase: CharArray, note: String) {
    val bytes = Backup.create(
      AppData.dir, passphrase,
      Backup.Header(System.currentTimeMillis(), APP_VERSION, AppData.records.head, note),
      skip = ::skip, read = AppData.cipher::plainFile,
    )
    target.writeBytes(bytes)
    // Recorded only once the file exists.
    runCatching {
      AppData.records.append(
        "BK", AppData.user,
        mapOf("event" to "Backup saved", "file" to target.name, "size" to "${bytes.size}",
          "recordsHead" to AppData.records.head),
      )
    }
  }

  /** When a backup was last saved from here, or 0 if never. */
  fun lastExportAt(): Long =
    AppData.records.register("BK").lastOrNull { it.data["event"] == "Backup saved" }?.at ?: 0L

  /**
   * Only passed drills count. It is 0 if none has passed.
   */
  fun lastDrillAt(): Long =
    AppData.records.register("BK").lastOrNull {
      it.data["event"] == "Restore drill" && it.data["result"] == "passed"
    }?.at ?: 0L

  /**
   * A master is reminded after 1 day, any other mode after 3.
   */
  val backupDays: Int get() = if (Net.mode == Net.Mode.MASTER) 1 else 3

  /** The backup reminder, or null when none is due or the app is not set up. */
  fun reminder(now: Long = System.currentTimeMillis()): String? =
    if (!AppData.isSetUp()) null
    else BackupCare.reminder(now, lastExportAt(), lastDrillAt(), backupDays, "PC")

  /** Test-restores the backup into a temporary folder and checks its records chain. */
  fun drill(backup: File, passphrase: CharArray): String {
    val scratch = Files.createTempDirectory("eagle-drill").toFile()
    // The scratch folder is removed even when the restore throws. In that case no drill is
    // recorded.
    try {
      val header = Backup.restore(backup.readBytes(), passphrase, scratch)
      val chainFile = File(scratch, "records.jsonl")
      val result =
        if (chainFile.exists()) {
          // The chain is checked against the head stored in the backup's header. A missing records
          // file counts as a failed drill.
          RecordChain(chainFile, cipher = AppData.cipher).verify(header.recordsHead)
        } else null
      val intact = result is ChainCheck.Intact
      val files = scratch.walkTopDown().count { it.isFile }
      AppData.records.append(
        "BK", AppData.user,
        mapOf(
          "event" to "Restore drill",
          "file" to backup.name,
          "result" to if (intact) "passed" else "failed",
          "backupMade" to "${header.createdAt}",
          "files" to "$files",
        ),
      )
      return if (intact) {
        "Drill passed: ${backup.name} opens, ${Words.n(files, "file")}, records intact " +
          "(${result.entries} entries). Nothing was changed."
      } else {
        "Drill FAILED: ${backup.name} opened, but its records did not check out " +
          "(${result ?: "no records file"}). Make a new backup now."
      }
    } finally {
      scratch.deleteRecursively()
    }
  }

  // ---- Guided restore of what you hold ----------------------------------------------------

  /** What a staged backup holds, as (file name, plain part). */
  fun stagedParts(): List<Pair<String, String>> =
    (pendingDir.listFiles() ?: emptyArray()).filter { it.name != ".selective" }
      .map { it.name to partName(it.name) }
      .sortedBy { it.second }

  fun partName(file: String): String =
    when {
      file == "records.jsonl" -> "Records and registers"
      file.startsWith("org") -> "Company structure"
      file.startsWith("ack") -> "Acknowledgement rules and taps"
      file.startsWith("outbox") || file.startsWith("drafts") || file.startsWith("net-mail") ->
        "Outbox, drafts and network messages"
      file.startsWith("sanctions") || file.startsWith("lists") -> "Sanctions lists"
      file.startsWith("templates") || file.startsWith("gallery") -> "Templates"
      file.startsWith("accounts") -> "Mail accounts (without passwords)"
      file.startsWith("contacts") -> "Contacts"
      else -> "Settings: $file"
    }

  /** Keep only the chosen files of the staged backup and mark the restore as selective. */
  fun keepOnly(keep: Set<String>) {
    (pendingDir.listFiles() ?: emptyArray())
      .filter { it.name != ".selective" && it.name !in keep }
      .forEach { it.deleteRecursively() }
    // This marker makes applyPending replace only the kept parts.
    File(pendingDir, ".selective").writeText("1")
  }

  fun stage(backup: ByteArray, passphrase: CharArray?): Backup.Header {
    // Anything staged earlier is discarded, so only one restore is staged at a time.
    pendingDir.deleteRecursively()
    // A null passphrase means a restore point, opened with the point key.
    return Backup.restore(backup, passphrase ?: pointKey(), pendingDir)
  }

  fun stagePoint(p: PointFile): Backup.Header =
    stage(p.file.readBytes(), passphrase = null)

  val hasPending get() = pendingDir.isDirectory
  fun cancelPending() {
    pendingDir.deleteRecursively()
  }

  /**
   * Put the staged restore in place.  The replaced files move to previous/ first,
   * so they can always be brought back by hand.  Local files and existing
   * numbering files are not replaced.
   */
  fun applyPending() {
    val pending = pendingDir
    if (!pending.isDirectory) return
    // The folder is named by milliseconds, so each restore keeps its replaced files apart.
    val keep = File(previousDir, System.currentTimeMillis().toString())
    keep.mkdirs()
    // A selective restore replaces, and moves aside, only the chosen parts.
    val selective = File(pending, ".selective").exists()
    val chosen = pending.listFiles().orEmpty().map { it.name }.toSet()
    (AppData.dir.listFiles() ?: emptyArray())
      .filterNot { it.name in LOCAL || it.name in NUMBERING }
      .filter { !selective || it.name in chosen }
      .forEach { it.renameTo(File(keep, it.name)) }
    // The marker is removed before the move, so it never lands in the data folder.
    File(pending, ".selective").delete()
    pending.listFiles().orEmpty().forEach { file ->
      if (file.name in LOCAL) return@forEach
      val target = File(AppData.dir, file.name)
      // Numbering files already here win over the backup's copy.
      if (file.name in NUMBERING && target.exists()) return@forEach
      file.renameTo(target)
    }
    // This clears whatever was not moved, such as skipped numbering files.
    pending.deleteRecursively()
    runCatching {
      AppData.records.append(
        "SYS", "Eagle Mail",
        mapOf("event" to "Restored from a backup", "replacedKeptIn" to "previous/${keep.name}"),
      )
    }
  }
}

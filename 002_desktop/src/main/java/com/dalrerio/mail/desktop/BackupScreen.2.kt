package com.dalrerio.mail.desktop

import androidx.compose.runtime.MutableState
import java.io.File
import kotlin.Pair
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

// Helpers of the backup screen: small accessors that read and write the screen's observable
// state, plus the routine that runs a backup job off the main thread and then refreshes that state.

/** The restore points. */
private var MutableState<List<Backups.PointFile>>.points: List<Backups.PointFile>
    get() = value
    set(v) { value = v }

/** True while a staged restore is pending. */
private var MutableState<Boolean>.pending: Boolean
    get() = value
    set(v) { value = v }

/** The restore point awaiting the user's go-ahead, if any. */
private var MutableState<Backups.PointFile?>.confirm: Backups.PointFile?
    get() = value
    set(v) { value = v }

/** A small status line shown after an action. */
private var MutableState<String?>.message: String?
    get() = value
    set(v) { value = v }

/** True while a backup job is running off the main thread. */
private var MutableState<Boolean>.busy: Boolean
    get() = value
    set(v) { value = v }

/** The backup passphrase. */
private var MutableState<String>.passphrase: String
    get() = value
    set(v) { value = v }

/** The second passphrase field. */
private var MutableState<String>.passphrase2: String
    get() = value
    set(v) { value = v }

/** The file the user chose to import. */
private var MutableState<File?>.importFile: File?
    get() = value
    set(v) { value = v }

/** The staged parts of a pending restore. */
private var MutableState<List<Pair<String, String>>>.parts: List<Pair<String, String>>
    get() = value
    set(v) { value = v }

/** The part names the user has chosen to keep. */
private var MutableState<Set<String>>.keep: Set<String>
    get() = value
    set(v) { value = v }

/** The exported file chosen for a test restore, if any. */
private var MutableState<File?>.drillFile: File?
    get() = value
    set(v) { value = v }

/** The passphrase entered for the test restore. */
private var MutableState<String>.drillPass: String
    get() = value
    set(v) { value = v }

/** Run a backup job off the main thread and report its result, then reload the restore points,
 *  the pending flag and the staged parts. */
private fun act(
    scope: CoroutineScope,
    busy: MutableState<Boolean>,
    message: MutableState<String?>,
    points: MutableState<List<Backups.PointFile>>,
    pending: MutableState<Boolean>,
    parts: MutableState<List<Pair<String, String>>>,
    keep: MutableState<Set<String>>,
    work: () -> String,
) {
    // This is set before launching so the screen shows busy at once, before the job starts.
    busy.busy = true
    // The old status is cleared so it doesn't linger while the new job runs.
    message.message = null
    scope.launch {
        // Only the job itself runs on the IO dispatcher; the state updates below run back in the
        // launching scope.
        val result = withContext(Dispatchers.IO) {
            work()
        }
        message.message = result
        points.points = Backups.points()
        // This is read after the job so it reflects what the job staged or cleared, and the parts
        // reload depends on it.
        pending.pending = Backups.hasPending
        busy.busy = false
        // Staged parts are only fetched while a restore is pending, so a finished or cancelled
        // restore leaves an empty list.
        parts.parts = if (pending.pending) Backups.stagedParts() else emptyList()
        // Every staged part starts out kept, and this must follow the line above because it reads
        // the list just stored. For example, parts ("a","x") and ("b","y") give keep {"a","b"},
        // and duplicate names collapse into one entry.
        keep.keep = parts.value.map { it.first }.toSet()
    }
}

package com.dalrerio.mail.desktop

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.dalrerio.mail.core.organise.SavedChecks
import java.io.File

/**
 * The one saved store behind the desktop sanctions screens: every view reads
 * the same encrypted file through [SavedChecks].
 */
object SavedDesk {

    /**
     * Lazy, so the file and cipher are first touched on first use. The read side yields null when
     * the file is absent or fails to open.
     */
    val store: SavedChecks by lazy {
        val file = File(AppData.dir, "saved-checks.bin")
        SavedChecks(
            load = {
                file.takeIf { it.exists() }
                    ?.let { runCatching { AppData.cipher.openFile(it.readBytes()) }.getOrNull() }
            },
            save = { bytes ->
                // Write to a temp file, then rename the finished file over the old one,
                // so an interrupted write leaves either the previous store or the new one.
                runCatching {
                    val temp = File(file.path + ".tmp")
                    temp.writeBytes(AppData.cipher.sealFile(bytes))
                    // renameTo can fail while the target exists. In that case the old store is
                    // deleted and the rename retried, and until then only the temp file holds the
                    // data.
                    if (!temp.renameTo(file)) {
                        file.delete()
                        temp.renameTo(file)
                    }
                }
            }
        )
    }

    /**
     * A snapshot-state counter rather than a listener: Compose screens that read
     * [version] are recomposed when it is incremented after a write.
     */
    var version by mutableStateOf(0)

    /**
     * Call after every write so screens reading version recompose.
     */
    fun changed() { version++ }
}

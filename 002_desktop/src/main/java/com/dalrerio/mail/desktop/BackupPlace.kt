package com.dalrerio.mail.desktop

import java.io.File

import javax.swing.JFileChooser

/** Remembers the folder this device writes its backup to. */
object BackupPlace {
    /**
     * A getter, so the path follows AppData.dir on every read.
     */
    private val file get() = File(AppData.dir, "backup-place.txt")

    /** The folder this device keeps its backup in, or "" until one is chosen. */
    var folder: String
        get() = runCatching { AppData.cipher.readText(file) }.getOrNull()?.trim() ?: ""
        set(v) = AppData.cipher.writeText(file, v.trim())

    /** True when the chosen folder exists and this device can write to it. */
    fun writable(path: String): Boolean = path.isNotBlank() && File(path).let { it.isDirectory && it.canWrite() }

    /**
     * Asks the device for a folder with Swing's `JFileChooser`, starting in the current folder if one is set.
     * Returns the chosen folder, or null if you cancelled.
     */
    fun choose(title: String): String? {
        // A blank folder gives null, so the chooser opens in its default folder.
        val chooser = JFileChooser(folder.takeIf { it.isNotBlank() })
        chooser.dialogTitle = title
        chooser.fileSelectionMode = JFileChooser.DIRECTORIES_ONLY
        // Cancel and a dialog error both return null.
        return if (chooser.showOpenDialog(null) == JFileChooser.APPROVE_OPTION) {
            chooser.selectedFile.absolutePath
        } else null
    }
}

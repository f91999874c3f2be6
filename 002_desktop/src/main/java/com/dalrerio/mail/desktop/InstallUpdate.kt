package com.dalrerio.mail.desktop

import com.dalrerio.mail.core.update.SharedUpdate
import java.io.File

// Copies an update from the master and installs it: small and full updates are
// applied and the app restarts; any other kind is launched as an installer.
// Returns the error message, or null on success.
suspend fun installUpdate(mine: SharedUpdate): String? = runCatching {
    val f = NetShare.copyFromMaster(mine)
    when (mine.kind) {
        "small" -> { try { StagedUpdate.install(f) } finally { f.delete() }; Updates.restart() }
        "full" -> { try { InPlaceUpdate.install(f) } finally { f.delete() }; Updates.restart() }
        else -> {
            require(mine.name.isNotEmpty() && mine.name != "." && mine.name != ".." &&
                File(mine.name).name == mine.name) { "Invalid update name: ${mine.name}" }
            val msi = File(StagedUpdate.root, mine.name)
            msi.delete(); f.renameTo(msi)
            Updates.runInstaller(msi)
        }
    }
}.exceptionOrNull()?.let { it.message ?: it.toString() }

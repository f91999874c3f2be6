package com.dalrerio.mail.desktop

import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.snapshots.SnapshotStateMap

/**
 * The actions currently available, keyed by [Cmd]. Being a snapshot map, readers
 * recompose when actions are registered or removed.
 */
object MailCommands {
    /**
     * Registering under an existing Cmd replaces its action; each Cmd holds one action.
     */
    val live: SnapshotStateMap<Cmd, () -> Unit> = mutableStateMapOf()
}

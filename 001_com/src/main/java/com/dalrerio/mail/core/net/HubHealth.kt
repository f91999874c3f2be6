package com.dalrerio.mail.core.net

import com.dalrerio.mail.core.text.Words

/**
 * A plain-language picture of the hub, for the admin: a short list of things
 * that need doing, built from the hub's members and its save and standby state.
 */
data class HubHealth(
    val network: String,
    val port: Int,
    val members: List<DeviceHealth>,
    val queued: Int,
    val waitingOutside: Int,
    /** A plain reason the state cannot be saved, or null when it can. */
    val saveProblem: String?,
    /** The standby, if one is set. */
    val standby: String?,
    /** The last time the standby was sent a copy, or 0 if it never has been. */
    val lastSnapshotAt: Long,
    val legacyDevices: Int,
) {
    /** Devices currently connected. */
    val online: Int get() = members.count { it.online }

    /** Everything that needs attention, as plain sentences the admin can act on. */
    fun problems(now: Long): List<String> = buildList {
        saveProblem?.let {
            add("The hub can't save its state ($it). Free space on this PC's disk or close the program holding the file; the network keeps working from memory until then.")
        }
        // At most one standby message is added; a copy never sent skips the age check.
        if (standby == null) {
            add("No standby Master is set. In Login IDs, mark one PC as the standby so the network survives this PC failing.")
        } else if (lastSnapshotAt == 0L) {
            add("The standby PC has not received a copy yet. It is sent when that PC is online; check it is connected.")
        } else if (now - lastSnapshotAt > 48 * 60 * 60 * 1000L) {
            // Whole days, rounded down: a copy 71 hours old reads as 2 days, so this message never
            // shows fewer than 2.
            val days = (now - lastSnapshotAt) / (24 * 60 * 60 * 1000L)
            add("The standby's copy is ${Words.n(days, "day")} old. Check the standby PC is online.")
        }
        members.filter { it.locked }.forEach {
            add("${it.loginId} is locked after wrong passwords. Unlock it in Login IDs if that was the right person.")
        }
        // Only offline members with queued messages; a locked member can also appear here.
        members.filter { !it.online && it.queued > 0 }.forEach {
            add("${it.queued} message${if (it.queued == 1) "" else "s"} waiting for ${it.loginId}, who is offline.")
        }
    }
}

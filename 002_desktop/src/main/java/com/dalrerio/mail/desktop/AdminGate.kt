package com.dalrerio.mail.desktop

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/**
 * Gate for admin actions. While the admin window is open an action runs
 * right away; otherwise it is held as pending until it is confirmed.
 */
class AdminGate {
    // The action waiting for confirmation, with what it does.
    internal var pending: Pair<String, () -> Unit>? by mutableStateOf(null)

    // Set when the pending action must be confirmed afresh, even if the
    // admin window is already open.
    internal var fresh: Boolean by mutableStateOf(false)

    /** Runs the action directly if the admin window is open, otherwise holds it for confirmation. */
    fun run(what: String, action: () -> Unit) {
        // A non-null adminOpenUntil means the admin window is open.
        if (Security.login.adminOpenUntil != null) {
            // Inside the admin window: no per-action questions.
            Security.admin(what, action)
        } else {
            // Only one action is held at a time; a newer request replaces an unconfirmed one.
            pending = what to action
        }
    }

    /** Always holds the action for a fresh confirmation, even if the
     *  admin window is already open. */
    fun runFresh(what: String, action: () -> Unit) {
        // Fresh is set before pending, so anything reacting to pending already sees it.
        fresh = true
        pending = what to action
    }
}

package com.dalrerio.mail.desktop

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/**
 * Lets code outside the Accounts destination send it somewhere specific: adding
 * a new account or editing an existing one. The counter changes on every ask, so
 * asking twice still registers as a change.
 */
object AccountsJump {
    /**
     * Only this counter is observed state. Set add and editId before bumping it, so readers see
     * them.
     */
    var asked by mutableStateOf(0)
        private set
    var add = false
    var editId: String? = null

    fun add() { add = true; editId = null; asked += 1 }
    fun edit(id: String) { add = false; editId = id; asked += 1 }
}

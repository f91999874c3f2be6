package com.dalrerio.mail.desktop

import kotlinx.coroutines.flow.MutableStateFlow

/**
 * The new messages collected for the user, newest first, clickable.
 * Cleared, or opened one by one.
 */
object NewMail {

    data class Item(val from: String, val subject: String, val at: Long, val go: Alerts.Go)

    val items = MutableStateFlow<List<Item>>(emptyList())

    // Newest first, capped at 30 entries.
    fun add(from: String, subject: String, go: Alerts.Go) {
        /**
         * A blank subject is stored as "(no subject)". take(30) drops the oldest entries.
         */
        items.value = (listOf(Item(from, subject.ifBlank { "(no subject)" }, System.currentTimeMillis(), go))
            + items.value).take(30)
    }

    fun clear() { items.value = emptyList() }

    // Open the item's target and strike it off the list.
    fun open(i: Item) {
        // Removal uses data-class equality, so only the first item with identical fields goes.
        items.value = items.value - i
        Alerts.clicked.value = i.go
    }
}

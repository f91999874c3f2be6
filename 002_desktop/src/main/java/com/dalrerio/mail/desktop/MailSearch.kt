package com.dalrerio.mail.desktop

import kotlinx.coroutines.flow.MutableStateFlow

/** A search query handed to the mail search from elsewhere; null when there is none. */
object MailSearch {
    /**
     * Starts as null, so no query is preset until something sets one.
     */
    val preset = MutableStateFlow<String?>(null)
}

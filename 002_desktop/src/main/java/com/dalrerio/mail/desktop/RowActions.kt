package com.dalrerio.mail.desktop

import com.dalrerio.mail.core.organise.QuickStep

/** Row-level actions passed to the list. */
class RowActions(
    val pin: (Boolean) -> Unit, val category: (String, Boolean) -> Unit, val snooze: (Long) -> Unit,
    val focused: (Boolean) -> Unit, val ignore: (Boolean) -> Unit, val block: () -> Unit, val sweep: () -> Unit,
    val quickStep: (QuickStep) -> Unit, val phishing: () -> Unit,
    val task: () -> Unit, val note: () -> Unit,
    // Optional actions; null when not offered for the row.
    val junk: (() -> Unit)? = null, val notJunk: (() -> Unit)? = null,
    val forwardAsAttachment: (() -> Unit)? = null, val editAsNew: (() -> Unit)? = null,
    val original: (() -> Unit)? = null,
    val archive: (() -> Unit)? = null, val delete: (() -> Unit)? = null,
)

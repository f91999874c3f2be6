package com.dalrerio.mail.desktop

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

import com.dalrerio.mail.core.ai.NoonRow
import com.dalrerio.mail.core.mail.MessageSummary

/** One item in the batch queue. The editable state starts from the values it was made with. */
internal class BatchItem(
    val mail: MessageSummary,
    val source: String,
    val kind: Int,
    val noon: NoonRow?,
    val events: List<SofEv>,
    val vessel: String,
    val port: String,
    val why: String,
    ticked: Boolean,
) {
    /**
     * The constructor values only seed this state. Edits change these fields, while noon, events,
     * vessel and port keep their first values.
     */
    var ticked by mutableStateOf(ticked)
    var row by mutableStateOf(noon)
    var ev by mutableStateOf(events)
    var ves by mutableStateOf(vessel)
    var prt by mutableStateOf(port)
}

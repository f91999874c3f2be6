package com.dalrerio.mail.core.licence

import com.dalrerio.mail.core.records.RecordEntry

/**
 * One application in the ledger. [app] may be null, in which case the title falls back to the
 * source and the id.
 */
data class ApplicationEntry(
    val id: String,
    val app: LicenceApplication?,
    val status: AppStatus,
    val source: AppSource,             // the message this application came from
    val summary: String,
    val summaryByAi: Boolean,
    val seen: Set<String>,
    val licences: List<String>,
    val note: String,
    val mail: String,
    val changed: Long,
    val history: List<RecordEntry>
) {
    /** Display title - the application's name if set, else the original sender, else the sender, else the id. */
    val title: String
        get() = app?.name?.takeIf { it.isNotBlank() }
            ?: source.originalFrom.ifBlank { source.from }.ifBlank { id }

    /** Still being worked on - not yet sent nor declined. */
    val open: Boolean get() = status != AppStatus.SENT && status != AppStatus.DECLINED
}

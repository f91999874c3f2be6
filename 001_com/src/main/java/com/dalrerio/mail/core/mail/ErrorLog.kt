package com.dalrerio.mail.core.mail

import com.dalrerio.mail.core.errors.Redact

/**
 * Observability hook. Callers record caught throwables here; whoever needs them
 * wires [sink]. By default records are discarded.
 */
object ErrorLog {
    /**
     * Receives a label scrubbed through [Redact.text] plus the throwable as it was
     * caught.
     */
    @Volatile
    var sink: (shown: String, cause: Throwable) -> Unit = { _, _ -> }

    /** Record [e] under [shown]. Never throws, so it's safe inside an error handler. */
    fun record(shown: String, e: Throwable) {
        // runCatching swallows anything that Redact or the sink throws, so recording cannot break
        // the caller's error path.
        runCatching { sink(Redact.text(shown), e) }
    }
}

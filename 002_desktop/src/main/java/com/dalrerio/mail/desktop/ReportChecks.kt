package com.dalrerio.mail.desktop

import com.dalrerio.mail.core.errors.CheckResult

/** Run a few diagnostics checks and hand back their results — `Diagnostics.run`
 *  pointed at just these ids, in order. */
internal class ReportChecks(private val checkIds: List<String>) {
    /**
     * Runs one at a time, in the order given.
     */
    suspend fun run(): List<CheckResult> = checkIds.map { Diagnostics.run(it) }
}

/*
 * Gathers one report per configured vessel, turns the vessels that have none into check flags and
 * screens the rest on the IO dispatcher. The outcome reaches the caller only through the shared
 * Compose states. On success, result and a summary message are set. On failure, only message
 * changes. In both cases busy is reset to false.
 */
package com.dalrerio.mail.desktop

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap

import com.dalrerio.mail.core.ai.FleetReader
import com.dalrerio.mail.core.plan.SetupPages
import com.dalrerio.mail.core.plan.Terms
import com.dalrerio.mail.vessel.FleetResult
import com.dalrerio.mail.vessel.ReportKind
import com.dalrerio.mail.vessel.ScreenFlag
import com.dalrerio.mail.vessel.ScreenSeverity

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Collects each vessel's pasted or latest mailed report, flags the silent ones,
 * screens the rest and posts the outcome to the screen's state.
 */
class FleetScreeningRunner(
    private val vessels: List<SetupPages.VesselLine>,
    private val terms: Terms,
    private val pasted: SnapshotStateMap<String, String>,
    private val senders: SnapshotStateMap<String, String>,
    private val kind: MutableState<ReportKind>,
    private val result: MutableState<FleetResult?>,
    private val message: MutableState<String>,
    private val busy: MutableState<Boolean>,
) {
    suspend operator fun invoke(scope: CoroutineScope) {
        scope.runCatching {
            val silent = mutableListOf<String>()
            val reports = mutableListOf<FleetReader.Report>()
            for (v in vessels) {
                // Pasted text wins over mail, but a blank paste falls through. Mail is fetched
                // only when the stored sender contains '@', and the 3L window matches the 3 days
                // named in the messages.
                val text = pasted[v.imo]?.takeIf { it.isNotBlank() }
                    ?: senders[v.imo]?.takeIf { it.contains('@') }?.let { FleetScreening.latest(it, 3L) }
                if (text == null) silent += v.name else reports += FleetReader.Report(v.name, text)
            }
            // When no vessel yielded text, this throws IllegalStateException, which runCatching
            // turns into the failure message shown to the user.
            check(reports.isNotEmpty()) {
                "No reports found from your ${if (terms.shipping) "vessels" else "branches"} in the last 3 days, and none pasted."
            }
            val extra = silent.map {
                ScreenFlag(
                    ScreenSeverity.CHECK, it, "No recent report",
                    "Nothing from this ${if (terms.shipping) "vessel" else "branch"} in the last 3 days.",
                )
            }
            withContext(Dispatchers.IO) { FleetScreening.screen(kind.value, reports, extra) }
        }.onSuccess {
            result.value = it
            message.value = "Screened ${it.entries.size} report(s): ${it.alerts} alert(s), ${it.checks} to check."
        }.onFailure { message.value = it.message ?: "Could not screen the reports." }
        // Runs after both branches, so busy is cleared whether screening succeeded or failed.
        busy.value = false
    }
}

package com.dalrerio.mail.desktop

import com.dalrerio.mail.core.errors.CheckResult
import com.dalrerio.mail.core.errors.ErrorReport

/**
 * Builds and files a problem report from one screen.
 *
 * A report reaches the Master over whichever route this PC has —
 * the internal console when it sits in a network, mail when it stands
 * alone — and the route is read from the connection state, not
 * chosen by the user, so the confirmation can say where the report
 * went. Every report is also written to this PC's own record chain.
 */
object Reports {

    /**
     * One address serves both the mail recipient and the route text, so the confirmation names
     * where the report actually went.
     */
    const val SUPPORT = "help@support.example"

    /** Assembles the package, pulling the environment from the running JVM
     *  and from the application state. */
    fun build(code: String, incident: String, note: String, checks: List<CheckResult>): ErrorReport {
        // maxMemory is in bytes, and integer division floors it to whole MB: 2147483648 bytes
        // gives 2048 MB.
        val os = "${System.getProperty("os.name")} ${System.getProperty("os.version")} · " +
            "Java ${System.getProperty("java.version")} · ${Runtime.getRuntime().maxMemory() / (1024 * 1024)} MB · " +
            LicenceState.deviceCode
        // An existing licence label wins; otherwise it is "Trial" only while trial days remain
        // above zero, and "Free" at zero. A profile read that throws yields "not set up".
        return ErrorReport.build(
            code = code,
            incident = incident,
            appVersion = "1.6.0",
            device = os,
            profile = runCatching { AppData.profile.label }.getOrDefault("not set up"),
            plan = LicenceState.current()?.spec?.label
                ?: if (AppData.trialDaysLeft() > 0) "Trial" else "Free",
            connection = when (Net.mode) {
                Net.Mode.MASTER -> "Master's hub · ${Net.status.value}"
                // The route badge is added only when non-empty, so the line never ends in a
                // dangling " · ".
                Net.Mode.MEMBER -> "Network member ${Net.address} · ${Net.status.value}${Net.routeBadge.let { if (it.isEmpty()) "" else " · $it" }}"
                Net.Mode.NONE -> "Mail only"
            },
            note = note,
            checks = checks,
            log = AppLog.tail(100),
        )
    }

    /** Where the report will travel, in words the operator can read. */
    val route: String
        get() = if (Net.mode == Net.Mode.MEMBER) {
            "to the ${AppData.profile.mainAdmin}'s console over the ${AppData.profile.networkName.lowercase()}"
        } else {
            "by mail to $SUPPORT (it waits in the Outbox until there is a connection)"
        }

    /**
     * Files the report. Internal console when this PC is in a network
     * (reaching the Master), mail otherwise — never both. Returns
     * the line the confirmation should say, in terms of the route used.
     */
    fun send(report: ErrorReport, onCompose: (Draft) -> Unit): String {
        // Record the report in this PC's own records first; a failure
        // here does not stop the send.
        runCatching {
            // The route is recorded with the same MEMBER test as the send below, so the record
            // matches the route taken.
            AppData.records.append("SYS", AppData.user, mapOf(
                "event" to "Problem report",
                "code" to report.code,
                "incident" to report.incident,
                "route" to if (Net.mode == Net.Mode.MEMBER) "network" else "mail",
            ))
        }

        // Only MEMBER goes over the network; MASTER and NONE both fall through to mail.
        return if (Net.mode == Net.Mode.MEMBER) {
            // Addressed to the Master.
            Net.send("master", report.subject, report.body())
            "Sent to the ${AppData.profile.mainAdmin}'s console. " +
                "It waits on this PC until the network is reachable."
        } else {
            // Open the report in New mail for the operator to read and send.
            onCompose(
                Draft(
                    to = SUPPORT,
                    subject = report.subject,
                    body = report.body(),
                )
            )
            "The report is open in New mail: read it and tap Send. " +
                "It waits in the Outbox until there is a connection."
        }
    }
}

package com.dalrerio.mail.desktop

import androidx.compose.ui.window.Notification
import androidx.compose.ui.window.TrayState

import com.dalrerio.mail.core.update.UpdateCheck

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.withContext

object Alerts {
    /** Where the last fired notification should take you if clicked. */
    data class Go(val section: Section, val place: Place? = null)

    /** Set when the tray notification is clicked; the UI reads it. */
    val clicked = MutableStateFlow<Go?>(null)

    @Volatile private var pendingGo: Go? = null
    @Volatile var tray: TrayState? = null
    /** What was already told, so a reminder fires once. Kept in memory only. */
    private val told = mutableSetOf<String>()

    /** The notification was clicked; hand over its destination. */
    fun trayClicked() {
        pendingGo?.let { clicked.value = it }
        // A click hands the destination over once.
        pendingGo = null
    }

    /** Quiet hours in effect right now? Honours a window that crosses midnight. */
    fun quietNow(hour: Int = Calendar.getInstance().get(Calendar.HOUR_OF_DAY)): Boolean {
        val s = MailPrefs.state
        val from = s.quietFrom
        val to = s.quietTo
        if (from == to) return false
        // Example: from 22 to 7 is quiet at 23 and at 3 but not at 7. Equal hours mean no quiet
        // window.
        return if (from < to) hour in from until to else hour >= from || hour < to
    }

    private fun send(title: String, text: String, type: Notification.Type) {
        // With no tray set nothing is sent; send failures are dropped.
        runCatching { tray?.sendNotification(Notification(title, text, type)) }
    }

    /** Informational; skipped in quiet mode and during quiet hours. */
    fun show(title: String, text: String, go: Go? = null) {
        if (Robot.quiet || quietNow()) return
        // Only the last notification's destination is kept; a later one replaces it, even with
        // null.
        pendingGo = go
        send(title, text, Notification.Type.None)
    }

    /** Something needs you. Sent as an error notification, even during quiet hours. */
    fun red(title: String, text: String, go: Go? = null) {
        if (Robot.quiet) return
        pendingGo = go
        send(title, text, Notification.Type.Error)
    }

    /**
     * Sweep for things whose time is up, every five minutes, for the life of the app.
     */
    suspend fun watch(acksOn: Boolean) {
        while (true) {
            // Each step has its own runCatching, so one failing neither skips the other nor ends
            // the loop.
            runCatching { sweep(acksOn, System.currentTimeMillis()) }
            runCatching { withContext(Dispatchers.IO) { updateSweep() } }
            // 5 × 60,000 ms = 300,000 ms.
            delay(5 * 60_000L)
        }
    }

    /** Tell, once per version, that a newer Eagle Mail is out. Called off the
     *  main thread. */
    private fun updateSweep() {
        if (!Updates.configured) return
        val r = runCatching { Updates.check(false) }.getOrNull()
            as? UpdateCheck.Result.Available ?: return
        // This runs on the IO dispatcher, so the set is changed under its lock. A false result
        // means this version was already told.
        if (synchronized(told) { !told.add("update:${r.release.version}") }) return
        // A route is named only when it installs in place.
        val route = bestRoute(r.release)?.takeIf { it.inPlace }
        show(
            "Eagle Mail ${r.release.version} is available",
            (if (route != null) routeWords(route).replaceFirstChar { it.uppercase() } + ", installed in place. " else "") +
                "Open About and updates, then Update now.",
            Go(Section.ABOUT),
        )
    }

    private fun sweep(acksOn: Boolean, now: Long) {
        val s = MailPrefs.state
        // A new formatter each sweep, because SimpleDateFormat is not thread-safe.
        val clock = SimpleDateFormat("HH:mm")

        if (s.alertCalendar) for (e in Organiser.calendar.dueReminders(now))
            // The key holds the start time, so a moved event reminds again.
            if (told.add("cal:${e.id}:${e.start}"))
                show("Coming up: ${e.title}",
                    "At ${clock.format(Date(e.start))}" + if (e.location.isNotBlank()) " · ${e.location}" else "",
                    Go(Section.CALENDAR))

        if (s.alertFollowUps) for (t in Organiser.tasks.dueReminders(now))
            // The key holds remindAt, so a rescheduled reminder fires again.
            if (told.add("task:${t.id}:${t.remindAt}"))
                show("Task due: ${t.text}", "Open Tasks to tick it off.", Go(Section.TASKS))

        if (acksOn && s.alertAcks)
            runCatching {
                // A due of 0 or less never counts as overdue.
                AckDesk.register.requests()
                    .filter { it.due in 1 until now && AckDesk.register.completion(it) < 100 }
                    .forEach { r ->
                        if (told.add("ack:${r.id}"))
                            red("Acknowledgement overdue: ${r.subject}",
                                "${AckDesk.register.completion(r)}% acknowledged. Open Acknowledgements.",
                                Go(Section.ACKS))
                    }
            }

        // Certificates past their date, with names resolved through certificateShipName.
        runCatching {
            ProfileDesk.extras.followUps(now, shipName = ::certificateShipName)
                .filter { it.overdue }
                .forEach { if (told.add("cert:${it.itemId}:${it.dueAt}")) red("Certificate past its date", it.text, Go(Section.DETAILS)) }
        }

        // Outside mail waiting at the master hub: only a sanctions hit raises an alert.
        runCatching { if (Net.mode == Net.Mode.MASTER)
            Net.hub?.waitingOutside()?.forEach { w ->
                val hits = Sanctions.screenOnce("outside:${w.mail.id}", w.mail.to, w.mail.subject, w.mail.body + "\n" + w.mail.cc)
                // The key is recorded only after a hit, so mail without one is never marked as
                // told.
                if (hits.isNotEmpty() && told.add("outside:${w.mail.id}"))
                    red("Sanctions hit on outgoing mail",
                        "${w.mail.from} → ${w.mail.to}: ${hits.first().listed.name}. It waits for your decision.",
                        Go(Section.NETWORK))
            }
        }
    }
}

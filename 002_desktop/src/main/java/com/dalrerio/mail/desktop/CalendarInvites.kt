package com.dalrerio.mail.desktop

import com.dalrerio.mail.core.calendar.Answer
import com.dalrerio.mail.core.calendar.CalDav
import com.dalrerio.mail.core.calendar.CalendarEvent
import com.dalrerio.mail.core.calendar.Ics
import com.dalrerio.mail.core.mail.MailEngine
import com.dalrerio.mail.core.mail.OutgoingAttachment
import com.dalrerio.mail.core.text.Words

/** The calendar's mail and server side: invitations filed from an opened mail and answered by
 *  mail, and the CalDAV sync of the accounts that support it. */
object CalendarInvites {

    /** Files the invitations (or replies) an opened mail carries. */
    fun file(ics: String, messageId: String) {
        val filed = Ics.parse(ics, Organiser.shipZone()).mapNotNull { Organiser.calendar.fileInvitation(it, messageId) }
        if (filed.isNotEmpty()) { CalendarNotes.last = "Invitation filed: ${filed.first().title}"; Organiser.changed() }
    }

    /** Records the answer and mails the REPLY to the organiser from the invited account, else the first. */
    suspend fun answer(e: CalendarEvent, a: Answer) {
        val account = Accounts.all().let { all -> all.firstOrNull { acc -> e.attendees.any { it.email.equals(acc.email, ignoreCase = true) } } ?: all.firstOrNull() }
            ?: error("Add a mail account to answer invitations.")
        val pw = Accounts.password(account.id) ?: error("The password for ${account.email} is not saved on this PC.")
        val reply = Organiser.calendar.answer(e.id, account.email, AppData.user, a) ?: return
        MailEngine.send(account, pw, e.organiser, "${a.label}: ${e.title}", "${a.label}: ${e.title}",
            attachments = listOf(OutgoingAttachment("reply.ics", "text/calendar; method=REPLY", reply.toByteArray())))
    }

    /** Writes a changed synced event back to its server, or deletes it there; a local event is left alone. */
    fun writeBack(e: CalendarEvent, deleted: Boolean = false) {
        val a = Accounts.all().firstOrNull { it.id == e.syncAccountId } ?: return
        val pw = Accounts.password(a.id) ?: error("The password for ${a.email} is not saved on this PC.")
        // A repeating event goes to update even when deleted: update refuses it before anything is sent.
        if (deleted && !e.repeats) CalDav.delete(a, pw, e.syncHref) else CalDav.update(a, pw, e, Organiser.shipZone())
    }

    /** Fetches the events of every account CalDAV serves; returns a line for the screen. */
    fun sync(): String {
        val accounts = Accounts.all().filter { CalDav.supports(it) }
        if (accounts.isEmpty()) return "None of the accounts has a calendar Eagle Mail can sync."
        val missing = mutableListOf<String>()
        val counts = accounts.mapNotNull { a ->
            val pw = Accounts.password(a.id) ?: run { missing += a.email; return@mapNotNull null }
            val events = CalDav.fetchAll(a, pw, Organiser.shipZone())
            Organiser.calendar.replaceSynced(a.id, events)
            events.size
        }
        Organiser.changed()
        val note = if (missing.isEmpty()) "" else " The password for ${missing.joinToString()} is not saved on this PC."
        return "Synced ${Words.n(counts.sum(), "event")} from ${Words.n(counts.size, "account")}.$note"
    }
}

package com.dalrerio.mail.core.calendar

import kotlinx.serialization.Serializable

/**
 * A single calendar event.
 *
 * A row with an empty [source] is a purely local event; one with [source] set is a mirror
 * of an event on a CalDAV server, and remembers both which account it came from and the
 * address of the event on that server.
 *
 * An empty [uid] marks an event the user made by hand rather than one read out of an
 * invitation. [start], [end] and [updatedAt] are epoch milliseconds.
 *
 * Reminders default to 15 minutes before [start], as set by [reminderMinutes].
 */
@Serializable
data class CalendarEvent(
    val id: String = "",
    val uid: String = "",                 // the VEVENT UID; empty for user-made events
    val title: String,
    val start: Long,
    val end: Long,
    val allDay: Boolean = false,
    val location: String = "",
    val notes: String = "",
    val organiser: String = "",           // for invitations; empty for our own events
    val attendees: List<Attendee> = emptyList(),
    val method: String = "",
    val sequence: Int = 0,
    val myAnswer: Answer = Answer.NEEDS_ACTION, // this account's own answer on an invitation
    val reminderMinutes: Int = 15,        // minutes before the start time
    val fromMessageId: String = "",       // the invitation email, so a reply can reach the organiser
    val cancelled: Boolean = false,       // a METHOD:CANCEL tombstone
    val colour: String = "",              // the event's colour; empty when none was given
    val updatedAt: Long = 0L,             // last update, in epoch millis; 0 when unknown
    /** Where this event came from. Empty means a local event the user made by hand; anything
     *  else is a CalDAV mirror, packed as `accountId|calendarUrl|hrefTail`. */
    val source: String = "",
) {
    /** True for an event that lives on a CalDAV server rather than on this handset. */
    val synced: Boolean get() = source.isNotEmpty()

    /** The account a synced event belongs to; meaningless unless [synced]. */
    val syncAccountId: String get() = source.substringBefore('|')

    /** The last part of [source]: the synced event's own href tail. */
    val syncHref: String get() = source.substringAfterLast('|')

    /** The CalDAV collection URL a synced event lives in: the middle part of [source]. */
    val syncCalendarUrl: String get() = source.substringAfter('|').substringBeforeLast('|')

    /** True for an event whose uid contains '#', i.e. one expanded from a recurring series. */
    val repeats: Boolean get() = uid.contains('#')

    /** True only when this event has both an organiser and attendees. */
    val isInvitation: Boolean get() = organiser.isNotEmpty() && attendees.isNotEmpty()
}

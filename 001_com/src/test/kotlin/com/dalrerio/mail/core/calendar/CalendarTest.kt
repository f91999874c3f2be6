/*
 * Checks CalendarStore's month, week and agenda views, its reminders and its invitation handling,
 * plus Ics round trips and looseDate. A store takes a load callback, a save callback and a zone
 * supplier. Tests share one captured byte array across stores to show a reload, and use a store
 * given only a zone where reload does not matter. Ics.write and Ics.parse carry invitations and
 * replies between an organiser's store and an attendee's.
 */
package com.dalrerio.mail.core.calendar

import java.time.Instant
import java.time.LocalDate
import java.time.ZoneOffset
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class CalendarTest {
    private val utc = ZoneOffset.UTC
    private fun at(s: String) = Instant.parse(s).toEpochMilli()

    @Test
    fun `events fill the month grid, the week and the agenda, and survive a reload`() {
        var bytes: ByteArray? = null
        val store = CalendarStore({ bytes }, { bytes = it }, { utc })
        val e = store.save(CalendarEvent(title = "Bunker planning", start = at("2026-12-16T10:00:00Z"), end = at("2026-12-16T11:00:00Z")))
        // The cancelled event shows up in none of the views below.
        store.save(CalendarEvent(title = "Dropped", start = at("2026-12-17T10:00:00Z"), end = at("2026-12-17T11:00:00Z"), cancelled = true))

        val month = store.month(2026, 12)
        // Six rows of seven days.
        assertEquals(42, month.size)
        assertEquals(LocalDate.of(2026, 11, 30), month.first().first)   // the Monday before the 1st
        assertEquals(listOf(LocalDate.of(2026, 12, 16)), month.filter { it.second.isNotEmpty() }.map { it.first })
        // The week of the given Saturday starts on Monday, so index 2 is the Wednesday that holds
        // the event.
        assertEquals(listOf("Bunker planning"), store.week(LocalDate.of(2026, 12, 19))[2].second.map { it.title })
        assertEquals(listOf(e.id), store.agenda(at("2026-12-15T00:00:00Z")).map { it.id })

        val reloaded = CalendarStore({ bytes }, { bytes = it }, { utc })
        assertEquals(e, reloaded.get(e.id))
        reloaded.delete(e.id)
        assertTrue(CalendarStore({ bytes }, { bytes = it }, { utc }).agenda(at("2026-12-15T00:00:00Z")).isEmpty())
    }

    @Test
    fun `a reminder falls due once, from its lead time until an hour after the start`() {
        val store = CalendarStore(zone = { utc })
        store.save(CalendarEvent(title = "Pilot on board", start = at("2026-12-16T10:00:00Z"), end = at("2026-12-16T10:30:00Z")))
        // The event starts at 10:00 with a 15-minute lead. At 09:44 it is too early, at 09:45 the
        // reminder fires, and at 09:50 it stays silent because it already fired. The 08:00 event
        // is past the one-hour window at 09:50.
        assertTrue(store.dueReminders(at("2026-12-16T09:44:00Z")).isEmpty())
        assertEquals(listOf("Pilot on board"), store.dueReminders(at("2026-12-16T09:45:00Z")).map { it.title })
        assertTrue(store.dueReminders(at("2026-12-16T09:50:00Z")).isEmpty())
        store.save(CalendarEvent(title = "Long past", start = at("2026-12-16T08:00:00Z"), end = at("2026-12-16T09:00:00Z")))
        assertTrue(store.dueReminders(at("2026-12-16T09:50:00Z")).isEmpty())
    }

    @Test
    fun `an invitation goes out, is filed and answered, and the reply reaches the organiser`() {
        val organiser = CalendarStore(zone = { utc })
        val crew = CalendarStore(zone = { utc })
        // The comma and semicolon in the title and the long notes test escaping and line folding.
        val meeting = organiser.save(CalendarEvent(
            title = "Pre-arrival meeting, berth 4; bring the cargo plan",
            notes = "Agenda:\nETA, draft, cargo and stores. " + "Long line ".repeat(12).trim(),
            location = "Ship's office",
            start = at("2026-12-16T10:00:00Z"), end = at("2026-12-16T11:00:00Z"),
            organiser = "master@ship.example.com",
            attendees = listOf(Attendee("chief@ship.example.com", "Chief Officer"), Attendee("agent@port.example.com", required = false)),
        ))
        val request = Ics.write(meeting, zone = utc)
        // An organiser plus attendees makes it a REQUEST, with a 15-minute alarm.
        assertTrue(request.contains("METHOD:REQUEST\r\n") && request.contains("TRIGGER:-PT15M"))
        // No written line may pass 75 characters, so long lines are folded.
        assertTrue(request.lines().all { it.length <= 75 })

        val got = Ics.parse(request, utc).single()
        assertEquals(meeting.title, got.title)
        assertEquals(meeting.notes, got.notes)
        assertEquals(meeting.start, got.start)
        assertEquals(listOf(true, false), got.attendees.map { it.required })
        // The message id is kept on the filed copy.
        val filed = crew.fileInvitation(got, "<inv-1@ship.example.com>")!!
        assertEquals("<inv-1@ship.example.com>", filed.fromMessageId)

        // answer records the choice locally and returns the reply as iCalendar text.
        val reply = crew.answer(filed.id, "chief@ship.example.com", "Chief Officer", Answer.ACCEPTED)!!
        assertEquals(Answer.ACCEPTED, crew.get(filed.id)!!.myAnswer)
        val answered = organiser.fileInvitation(Ics.parse(reply, utc).single())!!
        // Only the attendee who replied changes; the other stays NEEDS_ACTION.
        assertEquals(listOf(Answer.ACCEPTED, Answer.NEEDS_ACTION), answered.attendees.map { it.answer })
    }

    @Test
    fun `an older update is ignored, a cancellation always lands, a stray reply files nothing`() {
        val store = CalendarStore(zone = { utc })
        val base = CalendarEvent(uid = "u1@x", title = "Survey", start = at("2026-12-16T10:00:00Z"), end = at("2026-12-16T11:00:00Z"),
            organiser = "o@x.example", attendees = listOf(Attendee("me@x.example")), method = "REQUEST", sequence = 2)
        val first = store.fileInvitation(base)!!
        // A sequence lower than the filed one is ignored and returns null.
        assertNull(store.fileInvitation(base.copy(title = "Old", sequence = 1)))
        // A higher sequence updates the same event in place.
        val moved = store.fileInvitation(base.copy(title = "Survey moved", sequence = 3))!!
        assertEquals(first.id, moved.id)
        assertEquals("Survey moved", store.get(first.id)!!.title)
        // The cancellation has sequence 0 and still applies.
        val cancel = Ics.parse(Ics.write(base.copy(sequence = 0, cancelled = true), zone = utc), utc).single()
        assertTrue(store.fileInvitation(cancel)!!.cancelled)
        assertTrue(store.between(0, Long.MAX_VALUE).isEmpty())
        // A REPLY for a uid the store never filed returns null.
        assertNull(store.fileInvitation(base.copy(uid = "other@x", method = "REPLY")))
    }

    @Test
    fun `loose dates read the forms found in mail`() {
        val d = LocalDate.of(2025, 12, 31)
        for (s in listOf("31 Dec 2025", "31-Dec-25", "31/12/2025", "Dec 31, 2025", "31st December 2025", "2025-12-31"))
            assertEquals(d, CalendarStore.looseDate(s), s)
        // Slash dates are read day first.
        assertEquals(LocalDate.of(2026, 2, 10), CalendarStore.looseDate("10/02/2026"))
        // Relative words give null.
        assertNull(CalendarStore.looseDate("next Tuesday"))
    }
}

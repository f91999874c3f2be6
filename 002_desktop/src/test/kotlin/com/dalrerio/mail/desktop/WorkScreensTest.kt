/*
 * Drives the organiser's task, note and calendar stores and the brief desk directly, and checks
 * what the task tabs, note search and calendar views return after each change. The tests share the
 * global Organiser and BriefDesk objects, so the item checks match by the id that save hands back
 * rather than by counts. The companion's init runs once, before any test in the class.
 */
package com.dalrerio.mail.desktop

import com.dalrerio.mail.core.calendar.CalendarEvent
import com.dalrerio.mail.core.notes.Note
import com.dalrerio.mail.core.tasks.TaskItem
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNotNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import java.time.LocalDate

/** The Tasks, Notes, Calendar and Brief screens' jobs, through the pieces the screens call. */
class WorkScreensTest {
    companion object {
        // The calendar keeps ship time, which needs a finished setup.
        init { TestHome.ready() }
    }

    @Test
    fun `a task is added, marked important, done, and cleared from the done list`() {
        // The returned item carries the id that every later check matches on, so other tasks
        // already in the shared store don't disturb these checks.
        val t = Organiser.tasks.save(TaskItem(text = "Send the crew list"))
        assertTrue(TaskTab.OPEN.pick(Organiser.tasks.all()).any { it.id == t.id })
        assertFalse(TaskTab.IMPORTANT.pick(Organiser.tasks.all()).any { it.id == t.id })
        // Saving a copy with the same id is how the edit is stored; the IMPORTANT tab then picks
        // the task up.
        Organiser.tasks.save(t.copy(important = true))
        assertTrue(TaskTab.IMPORTANT.pick(Organiser.tasks.all()).any { it.id == t.id })
        Organiser.tasks.setDone(t.id, true)
        assertFalse(TaskTab.OPEN.pick(Organiser.tasks.all()).any { it.id == t.id })
        assertTrue(TaskTab.DONE.pick(Organiser.tasks.all()).any { it.id == t.id })
        Organiser.tasks.clearDone()
        // clearDone empties the whole done list, not just this task, so the check is that the list
        // is empty.
        assertTrue(TaskTab.DONE.pick(Organiser.tasks.all()).isEmpty())
    }

    @Test
    fun `a note is found by its words, edited, and deleted`() {
        val n = Organiser.notes.save(Note(text = "Bunker survey at Fujairah"))
        // Search matches words regardless of case and order: lower-case words in reverse order
        // still find exactly this one note.
        assertEquals(listOf(n.id), Organiser.notes.search("fujairah bunker").map { it.id })
        Organiser.notes.save(n.copy(text = "Bunker survey moved to Khor Fakkan"))
        // The edit replaced the text, so the old place name no longer finds the note.
        assertTrue(Organiser.notes.search("fujairah").isEmpty())
        assertEquals(1, Organiser.notes.search("khor").size)
        Organiser.notes.delete(n.id)
        assertTrue(Organiser.notes.search("khor").isEmpty())
    }

    @Test
    fun `an event shows on its day in the month and the week, and goes when deleted`() {
        val day = LocalDate.of(2031, 3, 12)
        // The start is 10:00 ship time on the chosen day, turned into epoch milliseconds as the
        // event stores it; adding 3_600_000 ms makes a one-hour event.
        val at = day.atTime(10, 0).atZone(Organiser.shipZone()).toInstant().toEpochMilli()
        val e = Organiser.calendar.save(CalendarEvent(title = "Pre-arrival meeting", start = at, end = at + 3_600_000L))
        for (v in listOf(CalView.MONTH, CalView.WEEK)) {
            // days(day) yields pairs of a date and that date's events; the pair for the chosen day
            // is picked out and its events compared by id.
            val shown = v.days(day).first { it.first == day }.second
            assertEquals(listOf(e.id), shown.map { it.id }, v.label)
        }
        // The week view yields seven day entries.
        assertEquals(7, CalView.WEEK.days(day).size)
        Organiser.calendar.delete(e.id)
        assertTrue(CalView.MONTH.days(day).first { it.first == day }.second.isEmpty())
    }

    @Test
    fun `the brief preview is sized before anything is sent, and a brief is made without AI`() = runBlocking {
        // With no account nothing is collected, so only the fixed allowance is counted.
        val p = BriefDesk.preview()
        // The preview's character count and the number at the start of its text are the same.
        assertEquals(600, p.chars)
        assertTrue(p.text.startsWith("Sends 600 characters"))
        // Making the brief without AI leaves a stored brief marked as not made by AI, and no brief
        // is due afterwards.
        briefDeskMakeWithoutAi()
        assertNotNull(BriefDesk.brief)
        assertFalse(BriefDesk.brief!!.byAi)
        assertFalse(BriefDesk.due)
    }
}

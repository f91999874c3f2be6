/*
 * Checks two desktop features: reading statement-of-facts events out of mail text, and stamping a
 * reference whose pattern includes the sending department's code. TestHome.ready() runs once, in
 * the companion's initializer, before either test touches app state. The reference test sends with
 * a time a day ahead and reads the reference from the item left in the Outbox. It then undoes that
 * item.
 */
package com.dalrerio.mail.desktop

import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.focus.FocusRequester
import com.dalrerio.mail.core.ack.AckLevel
import com.dalrerio.mail.core.ai.OutgoingCheck
import com.dalrerio.mail.core.ai.SofEvent
import com.dalrerio.mail.core.mail.Account
import com.dalrerio.mail.core.mail.MailHeaders
import com.dalrerio.mail.core.mail.OutgoingAttachment
import com.dalrerio.mail.core.mail.Provider
import com.dalrerio.mail.core.org.Department
import com.dalrerio.mail.core.plan.Profile
import com.dalrerio.mail.core.ref.RefFormat
import com.dalrerio.mail.core.ref.RefPart
import java.time.ZoneOffset
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

/** A statement of facts read from a mail, and a reference minted from a department's mailbox. */
class MarineAndRefsTest {
    companion object { init { TestHome.ready() } }

    @Test
    fun `read the mail finds the events of a statement of facts by the rules`() {
        val events = mutableStateOf<List<SofEvent>>(emptyList())
        val problem = mutableStateOf("")
        // Two lines in different layouts, date-time-event and date | event | time, must each give
        // one event, in input order, with UTC as the zone.
        marineBandReadSof(ZoneOffset.UTC, "SOF MV Nordic Star", mutableStateOf(null), events, problem, mutableStateOf(""),
            "10/12/2026 0630 NOR tendered\n15.12.2026 | Loading completed | 18:30")
        assertEquals("", problem.value)
        assertEquals(listOf("NOR tendered", "Loading completed"), events.value.map { it.event })
    }

    @Test
    fun `new reference sent from a department mailbox carries the department code`() {
        // Saves a department under the main admin's id, tied to the bunkers mailbox with the code
        // bnk.
        val o = Org.org
        o.saveDepartment(o.mainAdmin!!.id, Department("", "Bunkers", "bnk", "bunkers@acme.example"))
        // The format is fixed ACM, then the department code, a two-digit year and a five-digit
        // number, joined by hyphens. The expected ref begins ACM-BNK-, so the lower-case code
        // appears in upper case.
        Refs.saveFormat(RefFormat(listOf(RefPart.Fixed("ACM"), RefPart.Department, RefPart.Year2, RefPart.Number(5)), '-'), "test")
        // The sender's address matches the department mailbox saved above.
        val from = mutableStateOf<Account?>(Account("bunkers-1", Provider.CUSTOM, "Bunkers", "bunkers@acme.example",
            "127.0.0.1", 1, "127.0.0.1", 1))
        val status = mutableStateOf<String?>(null)
        runBlocking {
            // The last argument, a day ahead of now, is the time that leaves the mail queued in
            // the Outbox, where the test reads it.
            composeScreenSend(
                null, null, "d-bnk", {}, mutableStateOf("agent@port.example"), status, FocusRequester(),
                mutableStateOf("Bunker nomination"), mutableStateOf(false), mutableStateOf(false), mutableStateOf(null),
                mutableStateOf(false), "", Profile.SHIP_MANAGEMENT, false, 0L, mutableStateOf(""), mutableStateOf(""),
                mutableStateOf("Please confirm the barge."), mutableStateOf(true), mutableStateOf<List<OutgoingAttachment>>(emptyList()),
                mutableStateOf<List<OutgoingCheck.Concern>?>(null), mutableStateOf(false), mutableStateOf<AckLevel?>(null),
                mutableStateOf(true), mutableStateOf(false), mutableStateOf("3"), mutableStateOf(false), mutableStateOf(false),
                mutableStateOf(MailHeaders.Importance.NORMAL), mutableStateOf(""), from, mutableStateOf(false),
                mutableStateOf<String?>(null), System.currentTimeMillis() + 86_400_000L,
            )
        }
        val queued = Outbox.items.single { it.subject.startsWith("Bunker nomination") }
        // Undo removes the queued item; the ref is still read from the copy taken just before.
        Outbox.undo(queued.id)
        // The status text goes into the failure message, to show why no matching reference was
        // stamped.
        assertTrue(queued.ref.startsWith("ACM-BNK-"), "${queued.ref} ${status.value}")
    }
}

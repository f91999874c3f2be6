/*
 * Checks the clock diagnostic, which passes while indexed mail is dated in the past and fails once
 * a mail is dated ahead of the PC clock. It also checks the window within which Totp accepts a
 * code or measures a clock difference.
 */
package com.dalrerio.mail.desktop

import com.dalrerio.mail.core.mail.MessageSummary
import com.dalrerio.mail.core.organise.MailIndex
import com.dalrerio.mail.core.security.Totp
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

/** Help › Troubleshooting's clock check and the authenticator link's clock window. */
class ClockChecksTest {

    @Test
    fun `the clock check passes with old mail and fails only on mail dated after this PC's clock`() {
        TestHome.ready()
        val now = System.currentTimeMillis()
        fun mail(uid: Long, date: Long) = MessageSummary("clock@lab.example", "Clock", uid, "a@b.example", "Clock $uid", date, true)
        val old = mail(1, now - 3 * 3_600_000L)
        // Dated 30 minutes after now, as if this PC's clock were behind the sender's clock.
        val future = mail(2, now + 30 * 60_000L)
        try {
            Organiser.index.put(listOf(old))
            val r = Diagnostics.run("clock")
            assertTrue(r.ok, r.detail)
            Organiser.index.put(listOf(future))
            val behind = Diagnostics.run("clock")
            assertFalse(behind.ok)
            assertTrue("behind" in behind.detail, behind.detail)
        } finally {
            // Both mails leave the shared index whatever the outcome.
            Organiser.index.remove(listOf(old, future).map { MailIndex.keyOf(it) })
        }
    }

    @Test
    fun `an authenticator 3 hours off is refused and 2 hours is the widest clock difference measured`() {
        TestHome.ready()
        val secret = Totp.newSecret()
        val now = System.currentTimeMillis()
        // 360 steps of 30 seconds make 3 hours, which is beyond what confirmSecret accepts.
        assertFalse(Security.confirmSecret(secret, Totp.code(secret, Totp.step(now) + 3 * 120)))
        // A fixed secret and time, so no other step within reach happens to share the code.
        val fixed = "GEZDGNBVGY3TQOJQGEZDGNBVGY3TQOJQ"
        val at = 1_700_000_000_000L
        // 240 steps back make 2 hours, measured as an offset of -7,200,000 ms.
        assertEquals(-7_200_000L, Totp.offset(fixed, Totp.code(fixed, Totp.step(at) - 240), at))
        // One step beyond 2 hours gives no offset at all.
        assertNull(Totp.offset(fixed, Totp.code(fixed, Totp.step(at) + 241), at))
    }
}

/*
 * Tests Totp against fixed vectors, then Login's PIN, remote-code, lockout and recovery rules
 * under a clock the test moves by hand. Login starts from an empty LoginState and draws on a fresh
 * random secret. It writes each changed state to saved, so a test can compare what was persisted.
 * Errors are checked by their EagleError code string through the code helper.
 */
package com.dalrerio.mail.core.security

import com.dalrerio.mail.core.errors.EagleError
import com.dalrerio.mail.core.time.Clock
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows

class LoginTest {
    /** RFC 6238 appendix B: the ASCII secret "12345678901234567890". */
    private val rfcSecret = "GEZDGNBVGY3TQOJQGEZDGNBVGY3TQOJQ"

    /**
     * The fake clock reads this var, so adding to now is how a test waits out a lockout.
     */
    private var now = 1_800_000_000_000L
    private var saved: LoginState? = null
    private val secret = Totp.newSecret()
    private val login = Login(LoginState(), totpSecret = { secret }, save = { saved = it }, clock = Clock { now })

    private fun code(block: () -> Unit) = assertThrows<EagleError>(block).code.code

    @Test
    fun `codes follow RFC 6238 and match within one step only`() {
        assertEquals("287082", Totp.code(rfcSecret, Totp.step(59_000)))
        assertEquals("081804", Totp.code(rfcSecret, Totp.step(1_111_111_109_000)))
        // match returns the step that matched. At 59 s that is step 1; at 89 s the current step is
        // 2 and step 1 is still accepted one behind. At 119 s step 3 is two ahead, so null, and a
        // five-digit code never matches.
        assertEquals(1L, Totp.match(rfcSecret, "287082", 59_000))
        assertEquals(1L, Totp.match(rfcSecret, "287082", 89_000))
        assertNull(Totp.match(rfcSecret, "287082", 119_000))
        assertNull(Totp.match(rfcSecret, "28708", 59_000))
        // A phone an hour ahead is found by the wide search.
        val ahead = Totp.code(secret, Totp.step(now) + 120)
        // 120 steps of 30 s are 3,600,000 ms, and offset returns that lead.
        assertEquals(3_600_000L, Totp.offset(secret, ahead, now))
    }

    @Test
    fun `set a PIN, unlock with it, and a remote code is accepted once`() {
        assertEquals(10, login.setPin("482915", newRecovery = true).size)
        assertTrue(login.isSetUp)
        login.unlock("482915")
        assertTrue(login.isUnlocked)
        assertEquals(saved, login.state)
        val remote = Totp.code(secret, Totp.step(now))
        assertTrue(login.checkRemoteCode(remote))
        // The same code a second time fails, so a used step cannot be replayed.
        assertFalse(login.checkRemoteCode(remote))
    }

    @Test
    fun `wrong remote codes count toward the lockout`() {
        val wrong = Totp.code(secret, Totp.step(now) + 10)
        repeat(5) { assertFalse(login.checkRemoteCode(wrong)) }
        // Five misses start a 30 s wait, and during it even a correct code is turned down.
        assertEquals(30_000L, login.waitMs())
        assertFalse(login.checkRemoteCode(Totp.code(secret, Totp.step(now))))
    }

    @Test
    fun `simple PINs are refused`() {
        assertThrows<IllegalArgumentException> { login.setPin("123456") }
        assertThrows<IllegalArgumentException> { login.setPin("777777") }
        assertThrows<IllegalArgumentException> { login.setPin("12345") }
    }

    @Test
    fun `wrong PINs lock out from the fifth, doubling, and ten lock passwords until recovery`() {
        val codes = login.setPin("482915", newRecovery = true)
        // The first four wrong PINs only fail. The fifth starts a 30 s wait, and the sixth, after
        // that wait, doubles it to 60 s.
        repeat(4) { assertEquals("SEC-001", code { login.unlock("000001") }) }
        assertEquals(0L, login.waitMs())
        assertEquals("SEC-001", code { login.unlock("000001") })
        assertEquals(30_000L, login.waitMs())
        // During the wait even the right PIN is not tried.
        assertEquals("SEC-002", code { login.unlock("482915") })
        now += 30_000
        assertEquals("SEC-001", code { login.unlock("000001") })
        assertEquals(60_000L, login.waitMs())
        // Each hour clears the running wait, and these four bring the wrong tries to ten, which
        // locks passwords.
        repeat(4) { now += 3_600_000; code { login.unlock("000001") } }
        assertTrue(login.passwordsLocked)
        now += 3_600_000
        assertEquals("SEC-005", code { login.unlock("482915") })

        // A recovery code given in lower case is accepted; it unlocks passwords and leaves nine
        // codes.
        assertTrue(login.recover(codes[0].lowercase()))
        assertFalse(login.passwordsLocked)
        assertEquals(9, login.recoveryLeft)
        login.lock()
        // A recovery code works once.
        assertEquals("SEC-003", code { login.recover(codes[0]) })
    }
}

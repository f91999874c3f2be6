/*
 * These tests check that licence files and revoke lists are accepted only when signed by a trusted
 * key. LicenceLab issues the signed text and FakeClock supplies the current time. Each test issues
 * text with lab.issue and then checks it, through lab.check against the lab's own key or through
 * CompanyLicence with the build's key map. A refusal is compared by its error code string. The
 * class has no TestInstance annotation, so JUnit makes a new instance for each test, and advancing
 * the clock in one test never shifts another.
 */
package com.dalrerio.mail.testlab

import com.dalrerio.mail.core.errors.EagleError
import com.dalrerio.mail.core.licence.CompanyLicence
import com.dalrerio.mail.core.licence.LicenceDesk
import com.dalrerio.mail.core.licence.LicenceKeys
import com.dalrerio.mail.core.licence.RevokeList
import org.bouncycastle.crypto.util.PrivateKeyInfoFactory
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows

class LicenceLabTest {
    private val clock = FakeClock()
    private val lab = LicenceLab(clock)

    /**
     * Runs the block, fails unless it throws EagleError, and returns that error's code string,
     * such as "LIC-001".
     */
    private fun code(block: () -> Unit) = assertThrows<EagleError>(block).code.code

    @Test
    fun `this build trusts no licence key, so a licence file is refused with LIC-001`() {
        val text = lab.issue("BUSINESS")
        // The build's trusted key map is empty, so read finds no key and returns null, and check
        // refuses even a file the lab signed correctly.
        assertEquals(emptyMap<String, Any>(), LicenceKeys.trusted)
        assertNull(CompanyLicence.read(text, LicenceKeys.trusted))
        assertEquals("LIC-001", code { CompanyLicence.check(text, LicenceKeys.trusted, clock.now()) })
        // Nor does the owner console take a signing key: none matches this build.
        val der = PrivateKeyInfoFactory.createPrivateKeyInfo(lab.`private`).encoded
        assertEquals("LIC-001", code { LicenceDesk.checkKey(der) })
    }

    @Test
    fun `a licence signed by the trusted key is accepted and covers its domain`() {
        // lab.check verifies against the lab's own key, and the first licence the lab issues
        // carries the id EM-000001.
        val v = lab.check(lab.issue("BUSINESS", seats = 3))
        assertEquals("EM-000001", v.body.licence)
        assertEquals(3, v.body.seats)
        assertEquals(listOf("x@other.example"),
            CompanyLicence.checkBinding(v.body, listOf("captain@mail.demo.example", "x@other.example")))
    }

    @Test
    fun `a licence for other mailboxes is refused with LIC-005`() {
        val v = lab.check(lab.issue("BUSINESS"))
        // No address matches the licensed domain, so checkBinding throws LIC-005 instead of
        // returning a list.
        assertEquals("LIC-005", code { CompanyLicence.checkBinding(v.body, listOf("a@notdemo.example")) })
    }

    @Test
    fun `tampered, revoked, rolled back, future and expired files are refused`() {
        val text = lab.issue("BUSINESS", seq = 2)
        // One changed character in the signed line.
        val line = text.lines()[1]
        // Swaps the character at index 10 of the signed second line between 'A' and 'B', so
        // exactly one character differs from the signed text.
        val bad = text.replace(line, line.substring(0, 10) + (if (line[10] == 'A') 'B' else 'A') + line.substring(11))
        assertEquals("LIC-001", code { lab.check(bad) })
        // A new LicenceLab has its own key pair, so a file signed by this lab fails the signature
        // check with LIC-001.
        assertEquals("LIC-001", code { LicenceLab(clock).check(text) })
        assertEquals("LIC-007", code { lab.check(text, revoked = setOf("EM-000001")) })
        // A highest sequence of 3 above the file's 2 counts as a rollback and gives LIC-006. A
        // highest sequence equal to 2 passes on the next line.
        assertEquals("LIC-006", code { lab.check(text, highestSeq = 3) })
        lab.check(text, highestSeq = 2)

        // Dating the issue three days ahead is refused with the same LIC-001 as a bad signature.
        val ahead = lab.body("PRO").let { it.copy(issued = it.issued + 3 * CompanyLicence.DAY) }
        assertEquals("LIC-001", code { lab.check(lab.issue(ahead)) })

        val ended = lab.issue("BUSINESS", days = 10)
        // A 10-day licence still checks 30 days after its end, and one more day gives LIC-002.
        // Along this path, 40 days pass and 41 fail.
        clock.advanceDays(10 + 30)
        lab.check(ended)
        clock.advanceDays(1)
        assertEquals("LIC-002", code { lab.check(ended) })
    }

    @Test
    fun `a signed revoke list is taken when newer and only from a trusted key`() {
        // The third argument orders the lists: newer picks 200 over 100 whichever way round they
        // are passed.
        val old = RevokeList.issue(lab.`private`, lab.kid, 100, listOf("EM-000009"))
        val new = RevokeList.issue(lab.`private`, lab.kid, 200, listOf("EM-000009", "EM-000001"))
        // The ids come back sorted, although they were issued in a different order.
        assertEquals(listOf("EM-000001", "EM-000009"), RevokeList.read(new, lab.trusted)!!.ids)
        assertNull(RevokeList.read(new, LicenceKeys.trusted))
        assertEquals(new, RevokeList.newer(old, new, lab.trusted))
        assertEquals(new, RevokeList.newer(new, old, lab.trusted))
        val stranger = LicenceLab(clock)
        // The stranger's list claims the lab's kid and the higher number 300, but its signature
        // fails against the lab's key, so newer keeps the old list.
        assertEquals(old, RevokeList.newer(old, RevokeList.issue(stranger.`private`, lab.kid, 300, emptyList()), lab.trusted))
    }
}

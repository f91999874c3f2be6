/*
 * Checks how Entitlement.decide turns a held licence, a seat lease, a refusal time and trial days
 * into a standing and a plan tier. The decide helper issues a 100-day BUSINESS licence through
 * LicenceLab on a fake clock and passes only the inputs that each case sets. Every time is given
 * as now plus whole days.
 */
package com.dalrerio.mail.testlab

import com.dalrerio.mail.core.licence.CompanyLicence.DAY
import com.dalrerio.mail.core.licence.Entitlement
import com.dalrerio.mail.core.licence.Entitlement.Standing
import com.dalrerio.mail.core.licence.SeatLease
import com.dalrerio.mail.core.plan.PlanTier
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNotNull
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Test

class EntitlementTest {
    private val clock = FakeClock()
    private val lab = LicenceLab(clock)
    private val now = clock.now()

    /**
     * Zero means unset for the lease, which is then passed as null; refusal time and trial days go
     * through as they are. A built lease carries the same licence body and sequence. maxOf picks
     * the higher of the two tiers by enum order, and the trial case expects FLEET from it.
     */
    private fun decide(at: Long, held: Boolean = false, lease: Long = 0, refused: Long = 0, trial: Long = 0) =
        lab.check(lab.issue("BUSINESS", days = 100)).body.let { b ->
            Entitlement.decide(
                at, if (held) b else null,
                lease = if (lease > 0) SeatLease(b.licence, b.seq, "master", "DEV1", issued = now, leaseUntil = lease, licenceText = "") else null,
                leaseBody = b, refusedSince = refused, refusedBody = b,
                trialDaysLeft = trial, trialTier = maxOf(PlanTier.PRO, PlanTier.FLEET),
            )
        }

    @Test
    fun `a held licence gives its tier, and a trial lifts the plan to FLEET`() {
        val e = decide(now, held = true)
        assertEquals(Standing.HOLDER to PlanTier.BUSINESS, e.standing to e.tier)
        assertNull(e.banner)
        val t = decide(now, trial = 30)
        assertEquals(Standing.TRIAL to PlanTier.FLEET, t.standing to t.tier)
        assertEquals(Standing.FREE to PlanTier.FREE, decide(now).let { it.standing to it.tier })
    }

    @Test
    fun `the ladder through end grace, seat, lease grace, refusal grace and lapse`() {
        // Halfway through its 100 days a held licence is still valid but already shows a banner.
        assertNotNull(decide(now + 50 * DAY, held = true).banner)
        // Ten days past the 100-day end gives END_GRACE and 31 days past gives LAPSED on FREE, so
        // end grace runs out between those two points; one trial day left outranks the lapse.
        assertEquals(Standing.END_GRACE, decide(now + 110 * DAY, held = true).standing)
        assertEquals(Standing.LAPSED to PlanTier.FREE, decide(now + 131 * DAY, held = true).let { it.standing to it.tier })
        assertEquals(Standing.TRIAL, decide(now + 131 * DAY, held = true, trial = 1).standing)
        // A lease good until day 30 gives SEAT on day 10, LEASE_GRACE on day 44 and FREE on day
        // 45, so lease grace ends between 14 and 15 days after expiry.
        assertEquals(Standing.SEAT, decide(now + 10 * DAY, lease = now + 30 * DAY).standing)
        assertEquals(Standing.LEASE_GRACE, decide(now + 44 * DAY, lease = now + 30 * DAY).standing)
        assertEquals(Standing.FREE, decide(now + 45 * DAY, lease = now + 30 * DAY).standing)
        // A refusal dated now gives NEW_DEVICE_GRACE on day 14 and FREE on day 15.
        assertEquals(Standing.NEW_DEVICE_GRACE, decide(now + 14 * DAY, refused = now).standing)
        assertEquals(Standing.FREE, decide(now + 15 * DAY, refused = now).standing)
    }
}

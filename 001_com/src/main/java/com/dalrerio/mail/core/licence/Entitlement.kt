package com.dalrerio.mail.core.licence

import com.dalrerio.mail.core.plan.PlanSpec
import com.dalrerio.mail.core.plan.PlanTier

/**
 * What this installation is entitled to right now.
 *
 * The ladder, strongest first:
 *  1. HOLDER           — the device itself holds a live (or perpetual) company licence.
 *  2. END_GRACE        — the held licence has ended but is still within its grace period.
 *  3. SEAT             — this device leases a seat in a company licence.
 *  4. LEASE_GRACE      — the seat lease ran out: [LEASE_GRACE_DAYS] days to reconnect.
 *  5. NEW_DEVICE_GRACE — a seat request was refused: a device grace of the licence's configured days.
 *  6. TRIAL            — no licence, but a dated trial is live.
 *  7. LAPSED           — a licence once existed and ran out: the Free plan applies.
 *  8. FREE             — a plain device with no licence: the Free plan.
 */
data class Entitlement(
    val standing: Standing,
    /** The effective tier. */
    val tier: PlanTier,
    /** The licence body behind this entitlement, when there is one. */
    val licence: CompanyLicence.Body?,
    /** A short user-facing note, or null. */
    val banner: String?,
    /** Epoch-ms this entitlement is good until (0 when none). */
    val until: Long = 0L
) {
    val spec: PlanSpec? get() = licence?.spec

    /** True while a licence (holding or leased) is active at all. */
    val licensed: Boolean get() = standing == Standing.HOLDER || standing == Standing.SEAT

    /** True only once a licence has lapsed. */
    val restricted: Boolean get() = standing == Standing.LAPSED

    /**
     * Declaration order is not the ladder; decide() sets precedence.
     */
    enum class Standing { HOLDER, SEAT, LEASE_GRACE, END_GRACE, NEW_DEVICE_GRACE, TRIAL, LAPSED, FREE }

    companion object {
        const val LEASE_GRACE_DAYS = 14

        private const val DAY = 86_400_000L

        /**
         * Decide the entitlement for this device.
         * @param held      a company licence held by THIS device, if any.
         * @param lease     the device's leased seat in the company licence, if any.
         * @param leaseBody the company body the lease points at, if resolved.
         */
        fun decide(
            now: Long,
            held: CompanyLicence.Body?,          // this device holds the licence
            lease: SeatLease? = null,            // this device leases a seat
            leaseBody: CompanyLicence.Body? = null,
            refusedSince: Long = 0L,             // epoch-ms the last seat request was refused, else 0
            refusedBody: CompanyLicence.Body? = null, // the company body that refused, for grace+end-grace
            trialDaysLeft: Long = 0,
            trialTier: PlanTier = PlanTier.BUSINESS
        ): Entitlement {
            // Remembers an ended licence so LAPSED is only reported after the seat, refusal and
            // trial checks have all failed.
            var lapsed: CompanyLicence.Body? = null

            // 1 — the device holds the company licence itself.
            if (held != null) {
                // Both limits are inclusive: the licence still counts at exactly until.
                if (held.perpetual || now <= held.until) {
                    return Entitlement(Standing.HOLDER, held.tier, held, endingSoon(held, now), held.until)
                }
                if (now <= held.graceEnd) {
                    return Entitlement(
                        Standing.END_GRACE, held.tier, held,
                        "The licence ended on ${LicenceRegister.fmt(held.until)}. Everything keeps working until " +
                            "${LicenceRegister.fmt(held.graceEnd)}: ask the seller to renew.", held.graceEnd
                    )
                }
                // A held licence past its grace does not return yet; a seat, refusal grace or
                // trial can still apply.
                lapsed = held
            }

            // 2 — this device leases a seat.
            if (lease != null && leaseBody != null && lease.licence == leaseBody.licence) {
                // The seat keeps working through the company licence's grace, with a note, not
                // only until its end.
                val bodyOk = (leaseBody.perpetual || now <= leaseBody.graceEnd)
                if (bodyOk && now <= lease.leaseUntil) {
                    val notes = mutableListOf<String?>()
                    if (!leaseBody.perpetual && now > leaseBody.until)
                        notes += "The company licence ended on ${LicenceRegister.fmt(leaseBody.until)}. The admin should ask the seller to renew."
                    if (lease.over) notes += "This device is over the company's paid seats. The admin should ask for more seats."
                    // Only the first note is shown, so an ended licence hides the over-seats note.
                    return Entitlement(Standing.SEAT, leaseBody.tier, leaseBody, notes.firstOrNull(), lease.leaseUntil)
                }
                // 3 — seat grace: must reconnect within LEASE_GRACE_DAYS.
                val graceLimit = lease.leaseUntil + LEASE_GRACE_DAYS * DAY
                if (bodyOk && now <= graceLimit) {
                    return Entitlement(
                        Standing.LEASE_GRACE, leaseBody.tier, leaseBody,
                        "Connect to the Master's network to renew this device's seat " +
                            "(by ${LicenceRegister.fmt(graceLimit)}).", graceLimit
                    )
                }
                // Only a body past its own grace counts as lapsed, and an ended held licence is
                // kept first. A valid body whose lease grace ran out ends in FREE, not LAPSED.
                if (!bodyOk) lapsed = lapsed ?: leaseBody
            }

            // 4 — refused for lack of a seat: short device grace.
            if (refusedSince > 0 && refusedBody != null) {
                // With newDeviceGraceDays of 7, the grace ends 604,800,000 ms after the refusal.
                val graceEnd = refusedSince + refusedBody.newDeviceGraceDays * DAY
                val bodyOk = refusedBody.perpetual || now <= refusedBody.graceEnd
                if (now <= graceEnd && bodyOk) {
                    return Entitlement(
                        Standing.NEW_DEVICE_GRACE, refusedBody.tier, refusedBody,
                        "All seats of the company licence are in use. Working on grace until " +
                            "${LicenceRegister.fmt(graceEnd)}: the admin should ask for more seats or release one.", graceEnd
                    )
                }
            }

            // 5 — a dated trial, checked before lapse.
            val trialLive = trialDaysLeft > 0
            // A live trial outranks a lapsed licence. Its end counts whole days from now, not from
            // the trial's start.
            if (trialLive) {
                return Entitlement(Standing.TRIAL, trialTier, null, null, now + trialDaysLeft * DAY)
            }

            // 6 — a licence that ran out: keep mail working on the Free plan.
            if (lapsed != null) {
                return Entitlement(
                    Standing.LAPSED, PlanTier.FREE, lapsed,
                    "The licence ${lapsed.licence} has ended. Mail keeps working on the Free plan; " +
                        "load the renewed licence to get everything back.", 0
                )
            }

            return Entitlement(Standing.FREE, PlanTier.FREE, null, null, 0)
        }

        /** A future approaching-expiry note (≤ 60 days), or null. */
        private fun endingSoon(b: CompanyLicence.Body, now: Long): String? {
            if (b.perpetual) return null
            val left = b.daysLeft(now)
            // Singular "day" only when exactly one is left.
            return if (left <= 60) "The licence ends in $left day${if (left == 1L) "" else "s"} (${LicenceRegister.fmt(b.until)}). Ask the seller to renew." else null
        }
    }
}

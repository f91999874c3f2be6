package com.dalrerio.mail.desktop

import com.dalrerio.mail.core.licence.LicenceApplication
import com.dalrerio.mail.core.licence.LicenceApplicationFile
import com.dalrerio.mail.core.licence.LicenceFits
import com.dalrerio.mail.core.licence.LicenceRegisterText
import com.dalrerio.mail.core.licence.SeatRequests
import com.dalrerio.mail.core.licence.SharedProviders
import com.dalrerio.mail.core.licence.withClientType

object LicenceScreens {
    /** Mail draft asking for a licence: a renewal of the stored licence, or else a new
     *  request built from the setup details, the accounts and the hub's device count. */
    fun requestDraft(seatsWanted: Int = 0): Draft {
        val b = LicenceState.any()
        val (subject, body) = if (b != null) {
            LicenceRegisterText.renewalRequest(b, if (seatsWanted > 0) seatsWanted else b.seats)
        } else {
            val setup = AppData.setup.current()
            // This device plus every member the hub reports.
            val devices = 1 + (Net.hub?.health()?.members?.size ?: 0)
            LicenceRegisterText.newRequest(
                setup["name"].orEmpty().ifBlank { setup["vessel"].orEmpty() },
                Accounts.all().map { it.email },
                setup["imo"].orEmpty(),
                maxOf(devices, seatsWanted),
                setup["plan"].orEmpty().ifBlank { "BUSINESS" },
            )
        }
        return Draft(to = "licences@vendor.example", subject = subject, body = body)
    }

    /** A licence application filled in from the setup, the accounts and the hub's device count,
     *  for the kind of client this profile suggests. Shared-provider mailboxes go by address. */
    fun application(now: Long = System.currentTimeMillis()): LicenceApplication {
        val setup = AppData.setup.current()
        val mail = Accounts.all().map { it.email }
        val (shared, own) = mail.partition { SharedProviders.isShared(it.substringAfterLast('@')) }
        return LicenceApplication(
            ref = LicenceApplicationFile.newRef(),
            created = now,
            legalName = setup["name"].orEmpty().ifBlank { setup["vessel"].orEmpty() },
            contactEmail = mail.firstOrNull().orEmpty(),
            domains = own.map { it.substringAfterLast('@').lowercase() }.distinct(),
            addresses = shared,
            mailboxes = mail.size,
            devices = 1 + (Net.hub?.health()?.members?.size ?: 0),
        ).withClientType(LicenceFits.typeFor(AppData.profile))
    }

    /** The mail carrying [app] to the seller: the summary to read, then the record the seller's desk reads. */
    fun applicationDraft(app: LicenceApplication): Draft = Draft(
        to = "licences@vendor.example",
        subject = LicenceApplicationFile.subject(app),
        body = LicenceApplicationFile.readable(app) + "\n\n" + LicenceApplicationFile.write(app),
    )

    /** Seat request code for this device. */
    fun seatRequest(): String = SeatRequests.forDevice(
        LicenceState.deviceCode,
        System.getenv("COMPUTERNAME") ?: "PC",
        AppData.user,
        LicenceState.any()?.licence.orEmpty(),
    )
}

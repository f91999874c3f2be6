package com.dalrerio.mail.desktop

import com.dalrerio.mail.core.licence.LicenceRegisterText
import com.dalrerio.mail.core.licence.SeatRequests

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
                devices,
                setup["plan"].orEmpty().ifBlank { "BUSINESS" },
            )
        }
        return Draft(to = "licences@vendor.example", subject = subject, body = body)
    }

    /** Seat request code for this device. */
    fun seatRequest(): String = SeatRequests.forDevice(
        LicenceState.deviceCode,
        System.getenv("COMPUTERNAME") ?: "PC",
        AppData.user,
        LicenceState.any()?.licence.orEmpty(),
    )
}

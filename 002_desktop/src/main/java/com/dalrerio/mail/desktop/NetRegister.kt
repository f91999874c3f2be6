package com.dalrerio.mail.desktop

import com.dalrerio.mail.core.plan.Feature
import com.dalrerio.mail.core.plan.PlanGate

/** Writes network mail into the correspondence register as it is sent and received,
 *  when the plan allows it. */
object NetRegister {
    /**
     * Any failure while checking the plan counts as not allowed.
     */
    private fun on() = runCatching {
        PlanGate.allows(AppData.tier(), AppData.profile, Feature.CORRESPONDENCE_REGISTER)
    }.getOrDefault(false)

    fun out(ref: String, to: String, subject: String, id: String) {
        // A failed register write is swallowed, so it never throws out of this call.
        if (on()) runCatching {
            Refs.register.logOut(ref, "Network ${Net.address}", to, subject, "net:$id", AppData.user)
        }
    }

    fun received(ref: String, from: String, subject: String, id: String) {
        if (on()) runCatching {
            Refs.register.logIn(ref, "Network ${Net.address}", from, subject, "net:$id", AppData.user)
        }
    }
}

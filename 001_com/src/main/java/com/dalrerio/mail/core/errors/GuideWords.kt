package com.dalrerio.mail.core.errors

import com.dalrerio.mail.core.plan.Profile

/** The words a profile uses for the catalogue's `{key}` placeholders. */
object GuideWords {
    fun of(p: Profile): Map<String, String> = mapOf(
        "admin" to p.mainAdmin,
        "network" to p.networkName,
    )
}

package com.dalrerio.mail.desktop

import com.dalrerio.mail.core.plan.Profile
import com.dalrerio.mail.core.templates.TemplateFill

/**
 * Every field this machine can fill for a profile, taken from the setup data,
 * plus the vessel name when it is known.
 */
fun knownFields(p: Profile): Map<String, String> {
    val s = AppData.setup.current()
    return buildMap {
        // The profile name overrides any setup value stored under "profile".
        putAll(TemplateFill.fromSetup(s + ("profile" to p.name)))
        // Put after putAll, so a known vessel name replaces any filled "vessel" value.
        Templates.vesselName.takeIf { it.isNotBlank() }?.let { put("vessel", it) }
    }
}

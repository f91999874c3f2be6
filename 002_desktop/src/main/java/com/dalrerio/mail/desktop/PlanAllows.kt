package com.dalrerio.mail.desktop

import com.dalrerio.mail.core.plan.Feature
import com.dalrerio.mail.core.plan.PlanGate

/** Whether this install's plan has [f]; false while the setup or licence can't be read. */
fun planAllows(f: Feature): Boolean =
    runCatching { PlanGate.allows(AppData.tier(), AppData.profile, f) }.getOrDefault(false)

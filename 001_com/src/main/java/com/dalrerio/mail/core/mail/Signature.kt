package com.dalrerio.mail.core.mail

/** The settings key for a role. */
fun roleKey(roleId: String) = "role:$roleId"

/** The settings key for a persona. */
fun personaKey(personaId: String) = "persona:$personaId"

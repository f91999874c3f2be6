package com.dalrerio.mail.core.sanctions

// --- Extracted parties ----------------------------------------------------

enum class PartyType { PERSON, ENTITY, VESSEL, AIRCRAFT, UNKNOWN }

package com.dalrerio.mail.core.sanctions

// --- Red flags ------------------------------------------------------------

data class RedFlag(val id: String, val title: String, val detail: String)

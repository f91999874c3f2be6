package com.dalrerio.mail.core.net

/** The TCP port used for connections. */
const val NET_PORT = 7420

/** Feature names. */
const val FEATURE_MULTI = "multi"
const val FEATURE_UPDATES = "updates"
const val FEATURE_SEATS = "seats"
const val FEATURE_ROAM = "roam"
const val FEATURE_HANDOVER = "handover"

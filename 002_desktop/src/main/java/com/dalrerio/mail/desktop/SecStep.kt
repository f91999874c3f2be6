package com.dalrerio.mail.desktop

/**
 * The security steps, with ordinals in declaration order.
 */
private enum class SecStep { PIN, PHONE, CODES, NETWORK }

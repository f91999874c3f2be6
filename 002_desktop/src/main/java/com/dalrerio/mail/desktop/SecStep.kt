/*
 * Declares four step constants in order, with no labels or data.
 */
package com.dalrerio.mail.desktop

internal enum class SecStep { PIN, PHONE, CODES, NETWORK }

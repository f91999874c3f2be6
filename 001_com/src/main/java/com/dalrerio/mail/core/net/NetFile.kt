/*
 * Carries a file's name, MIME type and data as serializable strings.
 */
package com.dalrerio.mail.core.net

import kotlinx.serialization.Serializable

/**
 * None of the fields has a default, so decoding fails when any is missing.
 */
@Serializable
data class NetFile(val name: String, val mime: String, val data: String)

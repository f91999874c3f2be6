/*
 * Defines three roles that kotlinx.serialization writes under their constant names.
 */
package com.dalrerio.mail.core.net

import kotlinx.serialization.Serializable

@Serializable
enum class Role { MASTER, CREW, CLIENT }

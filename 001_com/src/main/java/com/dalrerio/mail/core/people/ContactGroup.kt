package com.dalrerio.mail.core.people

import kotlinx.serialization.Serializable

/** A named list of addresses. */
@Serializable
data class ContactGroup(val name: String, val members: List<String> = emptyList(), val source: String = "")

package com.dalrerio.mail.core.templates

import kotlinx.serialization.Serializable

/**
 * A reusable email. [subject] and [body] use `{fields}` in curly braces that
 * are filled from the sign-up profile and from whatever the user fills in.
 */
@Serializable
data class Template(
    val id: String,
    val name: String,
    val subject: String,
    val body: String,
    /** null when the template belongs to no pack. */
    val pack: TemplatePack? = null,
)

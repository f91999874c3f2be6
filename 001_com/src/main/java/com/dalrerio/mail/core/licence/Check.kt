package com.dalrerio.mail.core.licence

/**
 * @param id       name of this check
 * @param light    light shown for this check
 * @param text     text describing the check's result
 * @param field    the field this check refers to - empty by default
 * @param tickable true if the user can tick this off
 */
data class Check(
    val id: String,
    val light: Light,
    val text: String,
    val field: String = "",
    val tickable: Boolean = false
)

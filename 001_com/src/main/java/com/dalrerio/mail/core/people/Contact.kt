package com.dalrerio.mail.core.people

import kotlinx.serialization.Serializable

/** One person in the address book; [source] is "manual", "recent" (learnt from mail) or "network". */
@Serializable
data class Contact(
    val id: String = "",
    val name: String = "",
    val emails: List<String> = emptyList(),
    val phones: List<String> = emptyList(),
    val company: String = "",
    val role: String = "",
    val place: String = "",
    val notes: String = "",
    val groups: List<String> = emptyList(),
    val favourite: Boolean = false,
    val source: String = "manual",
    val lastContact: Long = 0L,
    val created: Long = 0L,
) {
    /** The first address, or "". */
    val email get() = emails.firstOrNull().orEmpty()

    /** "Name <address>" for a To line, or the bare address when there is no name. */
    val mailbox get() = if (name.isBlank()) email else "${quotedName(name)} <$email>"

    /** The display name as a quoted string when it holds characters that are special in an address. */
    private fun quotedName(s: String) =
        if (s.any { it in "()<>[]:;@\\,.\"" }) "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"") + "\"" else s
}

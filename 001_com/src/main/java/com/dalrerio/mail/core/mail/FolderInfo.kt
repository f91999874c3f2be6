package com.dalrerio.mail.core.mail

/** A mail folder with its unread count. */
data class FolderInfo(val name: String, val unread: Int)

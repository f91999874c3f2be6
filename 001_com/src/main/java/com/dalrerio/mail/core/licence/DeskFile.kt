package com.dalrerio.mail.core.licence

/** A file attached to a desk mail, kept as raw bytes. */
data class DeskFile(val name: String, val mime: String, val bytes: ByteArray)

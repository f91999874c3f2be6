package com.dalrerio.mail.core.licence

/** An outgoing mail to a desk. */
data class DeskMail(val to: String, val subject: String, val body: String, val files: List<DeskFile>)

package com.dalrerio.mail.core.ai

/** The mail being acted on, plus who the user is. */
data class AiMail(
    val from: String,
    val subject: String,
    val body: String,
    val myName: String = "",
    val myEmail: String = "",
    val myRole: String = "",
)

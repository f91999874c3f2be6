package com.dalrerio.mail.core.ai

/** An AI failure carrying a message. */
class AiException(message: String) : Exception(message)

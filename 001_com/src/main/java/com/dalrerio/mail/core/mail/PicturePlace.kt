package com.dalrerio.mail.core.mail

/** Where an added picture sits relative to the typed words. */
enum class PicturePlace(val label: String) { LEFT("Beside the text"), TOP("Above the text"), BOTTOM("Below the text") }

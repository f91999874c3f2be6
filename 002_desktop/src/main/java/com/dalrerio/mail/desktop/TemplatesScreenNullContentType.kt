package com.dalrerio.mail.desktop

/** The content type of every templates row: none. */
val TemplatesScreenNullContentType: (Any?) -> Nothing? = { null }

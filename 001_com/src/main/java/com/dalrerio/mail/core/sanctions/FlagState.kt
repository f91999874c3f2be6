package com.dalrerio.mail.core.sanctions

/** The operator's own answer to one flag-state check. */
enum class FlagState { NOT_CHECKED, OK, CONCERN }

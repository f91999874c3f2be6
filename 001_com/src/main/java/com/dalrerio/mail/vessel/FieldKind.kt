package com.dalrerio.mail.vessel

/** What kind of value a field holds. */
enum class FieldKind { TEXT, NUMBER, TIME, POSITION, LINES }

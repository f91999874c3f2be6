package com.dalrerio.mail.desktop

// Calendar layouts, with the label each one shows.
internal enum class CalView(val label: String) { MONTH("Month"), WEEK("Week"), AGENDA("Agenda") }

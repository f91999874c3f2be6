package com.dalrerio.mail.desktop

import androidx.compose.runtime.mutableStateMapOf
import java.time.LocalDate

/** Which reminders were left aside for today; each comes back the next day. */
internal object Reminders {
    private val hidden = mutableStateMapOf<String, String>()  // reminder text → the day it was hidden
    /**
     * A hide from an earlier day no longer matches today's date, so the reminder shows again.
     */
    fun shown(text: String): Boolean = hidden[text] != LocalDate.now().toString()
    fun hide(text: String) { hidden[text] = LocalDate.now().toString() }
}

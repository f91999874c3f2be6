package com.dalrerio.mail.desktop

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/**
 * Rapor sekmesine geçiş isteği: SOF kaydını veya yeni noon kaydını işaret eder.
 */
object MarineJump {
    /** Bu isteği kaçıncı kez aldık? Her yeni çağrıda artar; aynı jeton bir kez tüketilir. */
    var asked by mutableStateOf(0); private set
    /** true → SOF sekmesi, false → noon. */
    var tabSof = false; private set
    /** Hedef SOF kaydının kimliği. */
    var sofId: String? = null
    /** Aktarılacak noon metni. */
    var noonPaste: String? = null
    var sofPaste: String? = null
    /** İlgili gemi. */
    var vessel: String? = null
    private var seen = 0

    fun noon(text: String? = null, ship: String? = null) {
        // Fields are set before asked++ because only asked is observable state, so readers
        // reacting to it already see the new values.
        tabSof = false; sofId = null; noonPaste = text; vessel = ship; asked++
    }
    fun sof(id: String?, text: String? = null) {
        tabSof = true; sofId = id; sofPaste = text; asked++
    }
    /** Yeni istek varsa SOF sekmesinin mi açılacağını döner, yoksa null. */
    fun take(): Boolean? {
        if (asked == seen) return null
        // Marks the request as consumed. Several calls before one take collapse into a single
        // request that reports only the last tab.
        seen = asked
        return tabSof
    }
}

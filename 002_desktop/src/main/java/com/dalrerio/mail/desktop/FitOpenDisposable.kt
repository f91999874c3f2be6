package com.dalrerio.mail.desktop

import androidx.compose.runtime.DisposableEffectResult

/** Clears the setup-help fit flag when the licence screen's effect is disposed. */
class FitOpenDisposable : DisposableEffectResult {
    override fun dispose() { SetupHelp.fitOpen = false }
}

package com.dalrerio.mail.desktop

import androidx.compose.runtime.DisposableEffectResult

/** Returned by a DisposableEffect to drop this offer's entries in one go. */
class OfferCommandsDisposable(private val mine: List<Cmd>) : DisposableEffectResult {
    /**
     * Removes only the entries this offer registered, leaving other offers' commands live.
     */
    override fun dispose() = mine.forEach { MailCommands.live.remove(it) }
}

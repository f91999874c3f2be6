package com.dalrerio.mail.desktop

import androidx.compose.runtime.MutableState
import com.dalrerio.mail.core.mail.MessageSummary
import com.dalrerio.mail.core.plan.CertificateReader
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Reads a certificate guess from the message's full text, falling back to [text]
 * when the full text can't be fetched or is blank, then opens the form.
 */
private suspend fun readCertificate(
    m: MessageSummary,
    text: String,
    guess: MutableState<CertificateReader.Guess?>,
    busy: MutableState<Boolean>,
    form: MutableState<Boolean>,
) {
    // A failed fetch counts as blank, so both fall back to the caller's text.
    val full = withContext(Dispatchers.IO) { runCatching { Shield.fullText(m) }.getOrDefault("").ifBlank { text } }
    guess.value = CertificateReader.read(m.subject, full)
    // Cleared only after the guess is stored, so the form opens with it set.
    busy.value = false
    form.value = true
}

package com.dalrerio.mail.desktop

import com.dalrerio.mail.core.sanctions.ListSource
import com.dalrerio.mail.core.sanctions.ListUrls
import kotlinx.serialization.Serializable

/**
 * Preferenze del controllo sanzioni.
 *
 * `screenMail` attiva il controllo delle mail in arrivo. Default true.
 */
@Serializable
data class SanctionsPrefs(
    val enabled: Boolean = false,
    val sources: Set<ListSource> = ListUrls.DEFAULT_SOURCES,
    val screenMail: Boolean = true,
    val lastCheck: Long = 0,       // 0 se mai eseguito
    val lastError: String = "",
    /** Indirizzo della struttura di compliance. Vuoto = nessuno. */
    val complianceAddress: String = "",
    /** Se avvisare l'account master. */
    val escalateToMaster: Boolean = true,
    /** Ultimo controllo delle nostre sanzioni; 0 se mai eseguito. */
    val lastOwnCheck: Long = 0,
    val wholeOnArrival: Boolean = true,
)

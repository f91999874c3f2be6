package com.dalrerio.mail.desktop

import com.dalrerio.mail.core.update.SharedUpdate

/**
 * Downloads an update shared over the network from the given address. A failure returns its
 * message instead of throwing; null means the download went through.
 */
fun downloadSharedUpdate(update: SharedUpdate, url: String): String? =
    runCatching { NetShare.download(update, url) }.exceptionOrNull()?.let { it.message ?: it.toString() }

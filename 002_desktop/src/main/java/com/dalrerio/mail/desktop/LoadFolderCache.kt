package com.dalrerio.mail.desktop

import com.dalrerio.mail.core.mail.Account

/**
 * Only delegates to FolderCache.load for this account, adding no work.
 */
internal suspend fun loadFolderCache(account: Account) {
    FolderCache.load(account)
}

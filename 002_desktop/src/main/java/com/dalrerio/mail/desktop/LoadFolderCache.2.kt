package com.dalrerio.mail.desktop

import com.dalrerio.mail.core.mail.Account

/** Load the folders of [account] into `FolderCache`. */
internal suspend fun loadFolderCache(account: Account) {
    // Suspends for as long as FolderCache.load runs for this account.
    FolderCache.load(account)
}

package com.dalrerio.mail.desktop

import com.dalrerio.mail.core.mail.Account

/** Load the account's folders for the picker through the folder cache. */
internal suspend fun loadFoldersForAccount(acc: Account) = FolderCache.load(acc)

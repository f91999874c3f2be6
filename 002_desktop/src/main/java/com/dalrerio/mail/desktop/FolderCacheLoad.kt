/*
 * Loads the given account's folder cache through FolderCache.load; the scope receiver is unused.
 */
package com.dalrerio.mail.desktop

import com.dalrerio.mail.core.mail.Account
import kotlinx.coroutines.CoroutineScope

internal suspend fun CoroutineScope.loadFolderCache(account: Account) = FolderCache.load(account)

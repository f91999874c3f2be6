package com.dalrerio.mail.desktop

import com.dalrerio.mail.core.mail.Account

/** Reads the stored password for this account (by id), or null if it can't be read. */
suspend fun passwordLookup(account: Account): String? = runCatching { Accounts.password(account.id) }.getOrNull()

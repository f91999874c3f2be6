package com.dalrerio.mail.desktop

import com.dalrerio.mail.core.mail.Account

/** Looks up the account's stored password; null if the lookup fails. */
internal fun accountPassword(account: Account): String? =
    runCatching { Accounts.password(account.id) }.getOrNull()

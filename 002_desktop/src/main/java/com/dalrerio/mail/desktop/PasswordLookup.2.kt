package com.dalrerio.mail.desktop

import com.dalrerio.mail.core.mail.Account

/** Looks up an account's password; null if the lookup fails. */
internal fun lookUpPassword(account: Account): String? =
    runCatching { Accounts.password(account.id) }.getOrNull()

package com.dalrerio.mail.desktop

import com.dalrerio.mail.core.mail.Account
import com.dalrerio.mail.core.mail.MailEngine

/** The account's folders, fetched for the spam step of the rules. */
internal suspend fun spamFolders(account: Account, pw: String): List<String> =
    MailEngine.folders(account, pw)

package com.dalrerio.mail.desktop

import com.dalrerio.mail.core.update.UpdateCheck

/** Checks for a newer version, forcing a fresh check. */
suspend fun checkForUpdate(): UpdateCheck.Result = Updates.check(true)

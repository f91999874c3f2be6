package com.dalrerio.mail.desktop

import com.dalrerio.mail.core.update.UpdateCheck
import kotlinx.coroutines.CoroutineScope

/**
 * Any failure thrown by the check becomes a null result.
 */
internal suspend fun CoroutineScope.checkForUpdateQuietly(): UpdateCheck.Result? =
    runCatching { Updates.check(false) }.getOrNull()

/** Checks for a newer version, forcing a fresh check. */
suspend fun checkForUpdate(): UpdateCheck.Result = Updates.check(true)

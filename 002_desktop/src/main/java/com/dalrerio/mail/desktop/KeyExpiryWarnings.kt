package com.dalrerio.mail.desktop

import com.dalrerio.mail.core.plan.ExpiryWarnings
import kotlinx.coroutines.CoroutineScope

/**
 * Unlike checkForUpdateQuietly, this keeps the failure in the Result for the caller.
 */
internal suspend fun CoroutineScope.keyExpiryWarnings(): Result<List<ExpiryWarnings.Warning>> =
    runCatching { KeyExpiry.check() }

/*
 * Suspends in AckDesk.watch; the CoroutineScope receiver is not used by the body.
 */
package com.dalrerio.mail.desktop

import kotlinx.coroutines.CoroutineScope

internal suspend fun CoroutineScope.watchAcks() = AckDesk.watch()

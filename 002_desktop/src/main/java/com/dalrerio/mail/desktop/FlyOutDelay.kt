/*
 * Suspends for 230 ms, then calls onDone; cancelling during the wait skips onDone.
 */
package com.dalrerio.mail.desktop

import kotlinx.coroutines.delay

internal suspend fun flyOutDelay(onDone: () -> Unit) {
    delay(230L)
    onDone()
}

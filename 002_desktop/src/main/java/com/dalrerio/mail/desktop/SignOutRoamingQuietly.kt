package com.dalrerio.mail.desktop

import kotlinx.coroutines.CoroutineScope

/** Signs out of the roaming session without caring about failure (best-effort). */
suspend fun CoroutineScope.signOutRoamingQuietly() {
    // Any error is dropped, so callers cannot tell whether sign-out succeeded.
    runCatching { Net.signOutRoaming() }
}

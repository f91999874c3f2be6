/*
 * Signs out of roaming on the IO dispatcher, ignoring any failure.
 */
package com.dalrerio.mail.desktop

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun signOutRoamingInBackground() {
    withContext(Dispatchers.IO) { signOutRoamingQuietly() }
}

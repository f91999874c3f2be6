package com.dalrerio.mail.desktop

import com.dalrerio.mail.core.net.Wire
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// Block on the wire off the UI thread
internal suspend fun askResetOnIo(): Result<Wire.Reset> =
    withContext(Dispatchers.IO) { runCatching { Net.askReset() } }

package com.dalrerio.mail.desktop

// Asks Windows Hello to confirm the user before unlocking.
internal suspend fun verifyHello(): Boolean = WindowsHello.verify("Unlock Eagle Mail")

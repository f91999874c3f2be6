package com.dalrerio.mail.desktop

// Whether Windows Hello can be used on this machine.
internal suspend fun isHelloAvailable(): Boolean = WindowsHello.available()

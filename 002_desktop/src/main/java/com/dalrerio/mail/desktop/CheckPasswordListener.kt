package com.dalrerio.mail.desktop

import com.dalrerio.mail.core.net.MemberClient

/** Listener for the password-check link; every callback keeps its default. */
internal class CheckPasswordListener : MemberClient.Listener {
}

package com.dalrerio.mail.desktop

import com.dalrerio.mail.core.net.MemberClient

/** Listener for the password-reset link; every callback keeps its default. */
internal class AskResetListener : MemberClient.Listener {
}

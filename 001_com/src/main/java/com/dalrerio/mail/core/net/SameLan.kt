/*
 * Wraps Hub.Companion's sameLan check as a function value over InetAddress, passing each call
 * straight through.
 */
package com.dalrerio.mail.core.net

import java.net.InetAddress

class SameLan(private val receiver: Hub.Companion) : (InetAddress) -> Boolean {
    override fun invoke(p0: InetAddress): Boolean {
        return receiver.sameLan(p0)
    }
}

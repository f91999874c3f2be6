/*
 * Wraps an AiDesk as a (String) -> Boolean that delegates to firstTime.
 */
package com.dalrerio.mail.desktop

internal class AiDeskFirstTimeRef(private val receiver: AiDesk) : (String) -> Boolean {
    override fun invoke(text: String): Boolean = receiver.firstTime(text)
}

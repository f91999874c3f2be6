/*
 * Wraps marineBandReadNoon as a text callback, binding the subject and states so that later only
 * the read text is supplied.
 */
package com.dalrerio.mail.desktop

import androidx.compose.runtime.MutableState
import com.dalrerio.mail.core.ai.NoonRow

private fun marineBandReadNoonCallback(problem: MutableState<String>,  subject: String,  review: MutableState<NoonRow?>, unread: MutableState<String>): (String) -> Unit = { text: String ->
    marineBandReadNoon(subject, review, problem, unread, text)
}

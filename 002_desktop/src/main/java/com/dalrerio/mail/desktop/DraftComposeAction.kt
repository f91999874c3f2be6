/*
 * Callback that hands onCompose a new Draft holding the contact's mailbox.
 */
package com.dalrerio.mail.desktop

import com.dalrerio.mail.core.people.Contact

private class DraftComposeAction(
	private val onCompose: (Draft) -> Unit,
	private val contact: Contact,
) : () -> Unit {
	override fun invoke() {
		onCompose(Draft(null, contact.mailbox))
	}
}

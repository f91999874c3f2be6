package com.dalrerio.mail.desktop

import androidx.compose.runtime.MutableState

import com.dalrerio.mail.core.people.Contact

// Marks the card's contact as the one being edited.
internal class EditContactAction(
	private val contact: Contact,
	private val editingDelegate: MutableState<Contact?>,
) : () -> Unit {
	/**
	 * Writing this state makes whatever reads it show the edit form.
	 */
	override fun invoke() {
		editingDelegate.value = contact
	}
}

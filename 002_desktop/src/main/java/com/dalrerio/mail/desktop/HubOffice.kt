/*
 * Lets a Hub serve as a DirectorLink.Office: approve and returnToSender pass straight through,
 * stop maps to hub.revoke, and resume maps to hub.resume.
 */
package com.dalrerio.mail.desktop

import com.dalrerio.mail.core.net.DirectorLink
import com.dalrerio.mail.core.net.Hub

/** Lets the Director's office commands act on a Hub. */
class HubOffice(private val hub: Hub) : DirectorLink.Office {
    override fun approve(id: String) { hub.approve(id) }
    override fun returnToSender(id: String, note: String) { hub.returnToSender(id, note) }
    override fun stop(login: String) { hub.revoke(login) }
    override fun resume(login: String) { hub.resume(login) }
}

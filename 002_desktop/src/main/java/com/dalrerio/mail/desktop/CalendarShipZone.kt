/*
 * Adapts an Organiser into a zero-argument function that returns its ship zone on each call.
 */
package com.dalrerio.mail.desktop

import java.time.ZoneId

internal class CalendarShipZone(private val receiver: Organiser) : Function0<ZoneId> {
    override fun invoke(): ZoneId = receiver.shipZone()
}

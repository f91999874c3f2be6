/*
 * Sorts ship statuses by their vessel value in natural order, placing any null vessel first.
 */
package com.dalrerio.mail.desktop

import com.dalrerio.mail.core.net.ShipOffice

import kotlin.comparisons.compareValues

/** Orders ship statuses by vessel. */
class FleetScreenVesselOrder : Comparator<ShipOffice.ShipStatus> {
    override fun compare(a: ShipOffice.ShipStatus, b: ShipOffice.ShipStatus): Int = compareValues(a.vessel, b.vessel)
}

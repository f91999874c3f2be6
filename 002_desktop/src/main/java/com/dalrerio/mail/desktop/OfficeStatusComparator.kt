/*
 * Sorts OfficeStatus values by their office field using compareValues, which puts null before any
 * non-null value.
 */
package com.dalrerio.mail.desktop

import com.dalrerio.mail.core.net.DirectorLink

/** Orders office statuses by their office. */
class OfficeStatusComparator : Comparator<DirectorLink.OfficeStatus> {
    override fun compare(
        a: DirectorLink.OfficeStatus,
        b: DirectorLink.OfficeStatus
    ) = compareValues(a.office, b.office)
}

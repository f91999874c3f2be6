/*
 * Orders profiles by inMvp descending, since b is compared before a.
 */
package com.dalrerio.mail.desktop

import com.dalrerio.mail.core.plan.Profile

import kotlin.Comparator

/** MVP 客户端优先 */
internal class ProfileMvpOrder : Comparator<Profile> {
    override fun compare(a: Profile, b: Profile): Int =
        compareValues(b.inMvp, a.inMvp)
}

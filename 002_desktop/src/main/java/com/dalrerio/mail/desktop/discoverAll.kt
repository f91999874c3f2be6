/*
 * Returns the results of Discovery.find directly, with no filtering or dispatcher switch.
 */
package com.dalrerio.mail.desktop

import com.dalrerio.mail.core.net.Discovery

internal suspend fun discoverAll(): List<Discovery.Found> {
    return Discovery.find()
}

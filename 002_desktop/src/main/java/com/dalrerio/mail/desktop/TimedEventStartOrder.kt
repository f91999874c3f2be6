package com.dalrerio.mail.desktop

/**
 * Earliest start first.
 */
private val TimedEventStartOrder: Comparator<SofEv> =
    compareBy { it.start }

package com.dalrerio.mail.core.time

/** Time source. */
fun interface Clock {
    fun now(): Long   // millis since epoch
    /**
     * Wall-clock time from System.currentTimeMillis, so it can jump when the device clock changes.
     */
    companion object { val SYSTEM = Clock { System.currentTimeMillis() } }
}

package com.dalrerio.mail.core.errors

/** The last screens opened and confirmation lines, kept in memory only for problem reports. */
object LastActions {
    private const val KEEP = 50
    private val ring = ArrayDeque<String>()

    fun note(line: String) = synchronized(ring) {
        ring.addLast(line)
        while (ring.size > KEEP) ring.removeFirst()
    }

    /** Newest last. */
    fun lines(): List<String> = synchronized(ring) { ring.toList() }
}

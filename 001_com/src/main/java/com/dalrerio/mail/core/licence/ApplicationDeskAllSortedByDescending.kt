package com.dalrerio.mail.core.licence

// Orders entries by received time, newest first.
class ApplicationDeskAllSortedByDescending : Comparator<ApplicationEntry> {
    override fun compare(
        a: ApplicationEntry,
        b: ApplicationEntry,
    ): Int {
        val bReceived = b.source.received
        // Passing b first reverses compareValues; any null received time sorts last.
        return compareValues(bReceived, a.source.received)
    }
}

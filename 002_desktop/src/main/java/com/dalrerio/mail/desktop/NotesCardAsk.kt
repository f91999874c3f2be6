package com.dalrerio.mail.desktop

/** Hand the card's question over to its notes. */
suspend fun notesCardAsk(n: MailNotes) {
    // Suspends until ask finishes; any failure there reaches the caller.
    n.ask()
}

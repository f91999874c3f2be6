package com.dalrerio.mail.desktop

import com.dalrerio.mail.core.mail.MailboxMoveStore
import java.io.File

/** Shared encrypted mailbox-move ledger. */
object MailboxMoves {
    val store: MailboxMoveStore by lazy {
        val f = File(AppData.dir, "mailbox-moves.bin")
        MailboxMoveStore(
            {
                // A missing or unopenable file gives null, not an exception.
                if (f.exists()) runCatching { AppData.cipher.openFile(f.readBytes()) }.getOrNull() else null
            },
            { bytes ->
                runCatching {
                    val tmp = File(f.path + ".tmp")
                    tmp.writeBytes(AppData.cipher.sealFile(bytes))
                    // If renaming over f fails, f is deleted and the rename retried; errors are
                    // swallowed.
                    if (!tmp.renameTo(f)) { f.delete(); tmp.renameTo(f) }
                }
            },
        )
    }

    @Volatile var stopAsked = false
}

package com.dalrerio.mail.desktop

import com.dalrerio.mail.core.mail.MessageSummary

/** Bound reference to [Files.isOurs]. */
class FilesScreenIsOurs : (MessageSummary) -> Boolean {
    /**
     * Holds no state, so one instance can serve every caller.
     */
    override fun invoke(m: MessageSummary): Boolean = Files.isOurs(m)
}

package com.dalrerio.mail.core.mail

/**
 * A conversation you may owe a reply on, or one you're waiting on.
 */
data class FollowUp(
    val kind: Kind,
    val summary: MessageSummary,
    val person: String,
    val days: Int,
) {
    /**
     * One kind for each direction named above: you owe the reply, or you await one.
     */
    enum class Kind { YOU_OWE_REPLY, NO_ANSWER_YET }
}

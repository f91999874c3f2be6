package com.dalrerio.mail.core.organise

/** What a condition inspects. */
enum class Field(val label: String) {
    FROM("From"),
    TO("To or Cc"),
    SUBJECT("Subject"),
    BODY("Subject or text"),
    ANY("Anywhere"),
    /**
     * Ignores the operator; the value only picks yes or no.
     */
    HAS_FILES("Has attachments"),
    /** Which account the mail arrived on — matched against the account id or its label. */
    ACCOUNT("Account"),
}

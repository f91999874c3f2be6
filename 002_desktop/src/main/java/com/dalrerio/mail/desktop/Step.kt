package com.dalrerio.mail.desktop

/** The setup steps, in order, with their titles. */
enum class Step(val title: String) {
    /**
     * Declaration order is the step order, so inserting a constant moves every later step.
     */
    PROFILE("Choose your profile"),
    JOIN("Join the network"),
    DETAILS("Profile details"),
    ORGANISE("How you are organised"),
    PLAN("Choose a plan"),
    BACKUP("Backups"),
    MAIL("Add your first mailbox"),
    REVIEW("Check and finish"),
}

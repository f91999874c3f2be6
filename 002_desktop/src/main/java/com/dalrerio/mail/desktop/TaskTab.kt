package com.dalrerio.mail.desktop

/** Which of the four lists on the Tasks tab is showing. */
enum class TaskTab(val label: String) {
    /**
     * Label is the text shown for each list.
     */
    OPEN("To do"), IMPORTANT("Important"), FROM_MAIL("From mail"), DONE("Done"),
}

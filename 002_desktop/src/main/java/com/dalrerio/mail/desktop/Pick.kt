package com.dalrerio.mail.desktop

/** One choice in the picker: the company, a department, a person, or a new department. */
sealed class Pick {
    data object Company : Pick()
    /**
     * Data class, so two picks with the same id are equal.
     */
    data class Dept(val id: String) : Pick()
    data class Who(val id: String) : Pick()
    data object NewDept : Pick()
}

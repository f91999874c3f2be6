package com.dalrerio.mail.testlab

/** One synthetic person of a demo world: [department] is a department code, "" for none. */
data class DemoPerson(
    val name: String,
    val address: String,
    val role: String,
    val department: String = "",
    val mainAdmin: Boolean = false,
    val departmentAdmin: Boolean = false,
)

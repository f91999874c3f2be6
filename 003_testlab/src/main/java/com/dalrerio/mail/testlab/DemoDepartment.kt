package com.dalrerio.mail.testlab

/** A department of a demo world. */
data class DemoDepartment(val code: String, val name: String)

package com.dalrerio.mail.testlab

/** A demo vessel with a checksum-valid IMO number and its crew. */
data class DemoVessel(
    val name: String,
    val imo: String,
    val flag: String,
    val crew: List<DemoPerson>,
)

package com.dalrerio.mail.core.plan

/*
 * Terms: the words a user sees, in the vocabulary of their plan. The shipping
 * flag tells whether the business (shipping) wording applies.
 */
data class Terms(
    val shipping: Boolean,
    val reports: String,
    val reportsBlurb: String,
    val dailyReport: String,
    val dailyReports: String,
    val timeLog: String,
    val timeLogs: String,
    val compare: String,
    val placePage: String,
    val place: String,
    val places: String,
    val dashboard: String,
    val reportsCheck: String,
    val certificates: String,
    val files: String,
    val people: String,
    val position: String,
    val localTime: String,
    val handover: String,
    val placePackage: String,
)

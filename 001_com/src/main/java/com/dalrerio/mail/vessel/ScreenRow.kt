/*
 * Holds one label and value pair as an immutable data class.
 */
package com.dalrerio.mail.vessel

data class ScreenRow(val label: String, val value: String)

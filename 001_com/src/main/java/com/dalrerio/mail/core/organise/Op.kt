/*
 * Comparison operators, each carrying the words shown to the user for it.
 */
package com.dalrerio.mail.core.organise

enum class Op(val label: String) {
  CONTAINS("contains"),
  IS("is"),
  STARTS("starts with"),
  ENDS("ends with"),
  NOT_CONTAINS("does not contain"),
  MATCHES("matches (regular expression)"),
}

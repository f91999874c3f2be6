/*
 * Defines the two TLS modes, each paired with a readable label string.
 */
package com.dalrerio.mail.core.mail

enum class Tls(val label: String) { SSL("SSL/TLS"), STARTTLS("STARTTLS") }

/*
 * Lists the tabs of the organisation view, each with its label.
 */
package com.dalrerio.mail.desktop

internal enum class OrgTab(val label: String) { CHART("Company structure"), DELETIONS("Deletion requests"), HOLDS("Legal holds"), DPA("DPA line"), HISTORY("History") }

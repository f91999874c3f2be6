/*
 * Holds one settings link: its section, title, about text and words, which default to empty.
 */
package com.dalrerio.mail.desktop

internal data class SettingLink(val section: Section, val title: String, val about: String, val words: String = "")

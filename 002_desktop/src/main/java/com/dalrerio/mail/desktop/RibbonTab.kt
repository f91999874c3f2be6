/*
 * Defines seven ribbon tabs, each carrying its own display label.
 */
package com.dalrerio.mail.desktop

enum class RibbonTab(val label: String) { HOME("Home"), ORGANISE("Organise"), SHIP("Ship"), RECORDS("Records"), VIEW("View"), AI("AI"), HELP("Help") }

/*
 * Tabs of the people view, each carrying its display label.
 */
package com.dalrerio.mail.desktop

internal enum class PeopleTab(val label: String) { ALL("All"), FAVOURITES("Favourites"), NETWORK("Network directory"), GROUPS("Groups") }

package com.dalrerio.mail.core.organise

import java.util.Comparator

/**
 * Sort comparator for the file browser: file kinds first (by kind order),
 * then by name, case-insensitive.
 */
fun sortByKind(): Comparator<FileEntry> =
    compareBy<FileEntry> { it.kind.ordinal }.thenBy { it.name.lowercase() }

/*
 * Orders map entries by count, highest first; tied counts compare equal.
 */
package com.dalrerio.mail.core.organise

import java.util.Comparator

fun sortByCountDesc(): Comparator<Map.Entry<String, Int>> = compareByDescending { it.value }

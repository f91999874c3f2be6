package com.dalrerio.mail.core.organise

import com.dalrerio.mail.core.mail.MessageSummary

import java.util.Comparator

import kotlin.Pair

/** Sort comparator for pairs keyed by a message: newest message first. */
fun sortByDateDesc(): Comparator<Pair<MessageSummary, *>> = compareByDescending<Pair<MessageSummary, *>> { it.first.date }

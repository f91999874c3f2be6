package com.dalrerio.mail.desktop

import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.dalrerio.mail.core.organise.FileEntry

// Chip row for choosing a file kind; the vessel kind is offered only when ships are enabled.
@Composable
private fun FlowRowScope.KindChips(ships: Boolean, kind: MutableState<FileEntry.Kind>) {
    // Chips appear in the enum's declaration order.
    FileEntry.Kind.entries
        .filter { ships || it != FileEntry.Kind.VESSEL }
        .forEach { k ->
            FilterChip(
                selected = kind.value == k,
                onClick = remember(k) { { kind.value = k } },
                label = { Text(k.label) },
            )
        }
}

/**
 * Longer input is cut to 80 characters rather than rejected.
 */
private fun nameChangeHandler(name: MutableState<String>) =
    { it: String -> name.value = it.take(80) }

// Keeps only digits, at most seven of them.
private fun imoChangeHandler(imo: MutableState<String>) =
    { it: String -> imo.value = it.filter { c -> c.isDigit() }.take(7) }

private fun formerChangeHandler(former: MutableState<String>) =
    { it: String -> former.value = it }

private fun callSignChangeHandler(callSign: MutableState<String>) =
    { it: String -> callSign.value = it.uppercase().take(10) }

private fun groupChangeHandler(group: MutableState<String>) =
    { it: String -> group.value = it.take(60) }

private fun domainsChangeHandler(domains: MutableState<String>) =
    { it: String -> domains.value = it }

@Composable
private fun DomainsLabel(kind: MutableState<FileEntry.Kind>) {
    Text(
        if (kind.value == FileEntry.Kind.VESSEL) "The ship's mail addresses"
        else "Mail domains or addresses (e.g. client.com)"
    )
}

private fun keysChangeHandler(keys: MutableState<String>) =
    { it: String -> keys.value = it }

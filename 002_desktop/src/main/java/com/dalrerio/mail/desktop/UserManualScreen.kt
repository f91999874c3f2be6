package com.dalrerio.mail.desktop

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch

/** The built-in user manual - all content comes from `UserManual`. */
@Composable
fun UserManualScreen() {
    val blocks = UserManual.blocks
    // The chapter outline: the level-2 headings.
    val chapters = remember(blocks) { blocks.filterIsInstance<UserManual.Heading>().filter { it.level == 2 } }
    var query by remember { mutableStateOf("") }

    // With a query of three or more characters, only the chapters that contain a match remain.
    val shown = remember(query, blocks) {
        // Both the query and each text are lowercased, so matching ignores case.
        val q = query.trim().lowercase()
        // Trimming comes first, so "  ab " counts as two characters and still shows the whole
        // manual.
        if (q.length < 3) blocks else {
            val hit = blocks.filter {
                when (it) {
                    is UserManual.Heading -> it.text.lowercase().contains(q)
                    is UserManual.Para -> it.text.lowercase().contains(q)
                    is UserManual.Item -> it.text.lowercase().contains(q)
                    else -> false
                }
            }.map { it.chapter }.toSet()
            // A match keeps its entire chapter, heading included, so results keep their context.
            // Blocks of other types never match by themselves but stay when their chapter matches.
            blocks.filter { it.chapter in hit }
        }
    }
    // This state is shared by the sidebar links and the reset-to-top effect.
    val listState = rememberLazyListState()
    val scope = rememberCoroutineScope()

    // The full-list index of a chapter a sidebar link asked for while the query hid it, or -1.
    var pending by remember { mutableStateOf(-1) }

    // A fresh query jumps back to the top rather than to a stale position, unless a sidebar link
    // asked for a chapter.
    LaunchedEffect(query) {
        val target = pending
        pending = -1
        listState.scrollToItem(if (target >= 0) target else 0)
    }

    Row(Modifier.fillMaxWidth().fillMaxHeight()) {
        Column(
            Modifier.width(260.dp).fillMaxHeight().verticalScroll(rememberScrollState()).padding(end = 12.dp),
        ) {
            PageTitle("User manual")
            OutlinedTextField(
                query, { query = it },
                Modifier.fillMaxWidth(),
                label = { Text("Search") },
                singleLine = true,
            )
            Spacer(Modifier.height(8.dp))
            for (c in chapters) {
                Text(
                    c.text,
                    Modifier.fillMaxWidth().clickable {
                        // This is -1 when the current filter has dropped the chapter's heading.
                        val i = shown.indexOf(c)
                        if (i >= 0) scope.launch { listState.scrollToItem(i) }
                        else {
                            // The query hides this chapter, so drop the query first and then scroll to it.
                            query = ""
                            // With the query emptied, the shown list equals the full list, so an
                            // index into the full list is the right target.
                            pending = blocks.indexOf(c)
                        }
                    }.padding(vertical = 5.dp),
                    MaterialTheme.colorScheme.primary, style = MaterialTheme.typography.bodyMedium,
                )
            }
        }
        // With no blocks the chapter outline is empty too, so the sidebar holds only the title and
        // the search field.
        if (blocks.isEmpty()) EmptyNote("The manual is not in this copy of Eagle Mail.")
        else SelectionContainer(Modifier.weight(1f)) {
            LazyColumn(Modifier.widthIn(max = 820.dp), listState, verticalArrangement = Arrangement.spacedBy(6.dp)) {
                items(shown) { b -> RenderBlock(b) }
            }
        }
    }
}

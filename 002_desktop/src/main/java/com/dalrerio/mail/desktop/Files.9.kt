/*
 * Holds the click handlers and suggestion-panel composables of the files screen, each taking the
 * MutableState objects it needs as parameters. Most handlers only forward a value to another
 * filesScreenLambda helper. The save handler and the suggestion panel also call Files.changed, and
 * the panel calls it only after a store write succeeds.
 */
package com.dalrerio.mail.desktop

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import com.dalrerio.mail.core.mail.MessageSummary
import com.dalrerio.mail.core.organise.ClientFiles
import com.dalrerio.mail.core.organise.FileEntry

private fun filesScreenLambda24_1_1_6_0(readingState: MutableState<MessageSummary?>, summary: MessageSummary): Unit = filesScreenLambda6(readingState, summary)

private fun filesScreenLambda24_1_2_0(readingState: MutableState<MessageSummary?>, summary: MessageSummary): Unit = filesScreenLambda6(readingState, summary)

/**
 * One click does two things: it opens the id, then passes false with timelineState to
 * filesScreenLambda22.
 */
private fun filesScreenLambda24_1_3_0(openIdState: MutableState<String?>, timelineState: MutableState<Boolean>, id: String) {
    filesScreenLambda3(openIdState, id)
    filesScreenLambda22(timelineState, false)
}

private fun filesScreenLambda24_1_4_0(readingState: MutableState<MessageSummary?>, summary: MessageSummary): Unit = filesScreenLambda6(readingState, summary)

/**
 * Passes the page's own entry, not the page itself, to filesScreenLambda9.
 */
private fun filesScreenLambda24_1_5_0(page: ClientFiles.Page, editingState: MutableState<FileEntry?>) {
    filesScreenLambda9(editingState, page.entry)
}

/**
 * Editing state is cleared in every case. Only a non-null saved entry goes on to open its id, call
 * Files.changed and post a message such as "Saved X." for name X. A null result therefore just
 * ends editing.
 */
private fun filesScreenLambda25_0_0(editingState: MutableState<FileEntry?>, openIdState: MutableState<String?>, messageState: MutableState<String?>, saved: FileEntry?) {
    filesScreenLambda9(editingState, null)
    if (saved != null) {
        filesScreenLambda3(openIdState, saved.id)
        Files.changed()
        filesScreenLambda18(messageState, "Saved ${saved.name}.")
    }
}

@Composable
private fun filesScreenLambda26_1(suggestionsState: MutableState<List<FileEntry>?>) {
    TextButton(onClick = { filesScreenLambda15(suggestionsState, null) }) { Text("Hide") }
}

@Composable
private fun filesScreenLambda26_2(list: List<FileEntry>, suggestionsState: MutableState<List<FileEntry>?>, messageState: MutableState<String?>) {
    val scroll = rememberScrollState()
    Column(
        modifier = Modifier.verticalScroll(scroll),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // The ship clause is added only when Files.shipping() is true; otherwise the sentence ends
        // after "without a file.".
        if (list.isEmpty()) {
            Text(
                "Nothing new to suggest: no outside company you wrote to three times or more " +
                    "is without a file" +
                    (if (Files.shipping()) ", and no ship with an IMO number is missing." else "."),
            )
        }
        list.forEach { s ->
            Row(verticalAlignment = Alignment.CenterVertically) {
                // Only the first domain is shown, and the IMO only when it is not blank. For
                // example, kind label K, name N, domains [d, e] and a blank IMO give "K: N (d)".
                Text(
                    s.kind.label + ": " + s.name +
                        (s.domains.firstOrNull()?.let { " ($it)" } ?: "") +
                        (if (s.imo.isNotBlank()) " IMO ${s.imo}" else ""),
                    modifier = Modifier.weight(1f),
                )
                // Saves the suggested entry and drops it from the suggestion list.
                TextButton(
                    onClick = {
                        runCatching { Files.store.save(s) }
                            .onSuccess {
                                // The new list is the current suggestions minus one element equal
                                // to s, or null if the current value is null. On failure, the
                                // exception message, which may be null, goes to
                                // filesScreenLambda18.
                                Files.changed()
                                filesScreenLambda15(suggestionsState, filesScreenLambda14(suggestionsState)?.minus(s))
                            }
                            .onFailure { filesScreenLambda18(messageState, it.message) }
                    },
                ) {
                    Text("File")
                }
            }
        }
    }
}

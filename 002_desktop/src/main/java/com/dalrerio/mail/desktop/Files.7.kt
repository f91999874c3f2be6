package com.dalrerio.mail.desktop

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.dalrerio.mail.core.mail.MessageSummary
import com.dalrerio.mail.core.organise.FileEntry
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** One message's Files band. The file link's undo and menu state live
 *  here, per message. Checks for a data color too, so a message that is
 *  about a ship gains its star. */
@Composable
fun FilesBand(m: MessageSummary, text: String) {
    if (!Files.on()) return
    // Files.version keys the remembers below, so Files.changed() forces links and the store
    // listing to be read again.
    val v = Files.version
    // Checks the message off the UI thread; a hit bumps the version so
    // the star shows up.
    LaunchedEffect(m.accountId, m.folder, m.uid, text.length) {
        // Blank text and the "ship-network" account are never checked.
        if (text.isNotBlank() && m.accountId != "ship-network") {
            if (withContext(Dispatchers.IO) { Files.store.colorsFor(m, text) }) Files.changed()
        }
    }
    val links = remember(m, text, v) { Files.linksOf(m, text) }
    // EVERY filed data color, not only the ones this message carries.
    // Shown hot + quiet; decoration is orientation, never evidence.
    val all = remember(v) { Files.store.all() }
    // These are keyed by m, so opening another message closes the menu and drops its undo.
    var menu by remember(m) { mutableStateOf(false) }
    // The undo that inline filing owes you, per message.
    var undo by remember(m) { mutableStateOf<PrevFile?>(null) }
    // This returns only after the effect is launched, so a message can fill an empty store; the
    // version bump then shows the band.
    if (all.isEmpty()) return
    FlowRow(
        Modifier.fillMaxWidth().padding(horizontal = 0.dp, vertical = 2.dp),
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalArrangement = Arrangement.spacedBy(2.dp),
    ) {
        // What's FILED resolves its residents from the store, by
        // identity. What still waits for the string earns a YELLOW star.
        links.forEach { f ->
            // Filed = FACT (green): the bale, or a file you pinned.
            // Anything else = SUGGESTION (yellow). Both open ON the
            // file, never on the mail: linking is not filing.
            val bale = f.kind == FileEntry.Kind.PLACE && f.score == 1.0
            val pin = f.type == "file"
            val (bg, fg) = when {
                // A bale needs a PLACE whose score is exactly 1.0.
                bale || pin -> Green to Color.White
                else -> Amber.copy(alpha = .30f) to About.Ink
            }
            Box {
                Row(
                    Modifier.clip(Pill).background(bg)
                        .clickable { Nav.open(Nav.Tab.Files, f.name) }
                        .padding(horizontal = 8.dp, vertical = 3.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    val home = f.type == "place" && pin
                    val emoji = if (f.type == "place") (if (home) "🏠 " else "🚢 ") else if (f.scope == "account") "✉️ " else ""
                    Text("★ $emoji${f.name}", color = fg, fontSize = 12.sp,
                        fontWeight = FontWeight.SemiBold, maxLines = 1)
                }
            }
        }
        // A home is read from the sender's domain, not from anything
        // filed in the body.
        fun folderish(d: Int) = d >= 2
        all.filter { it.kind == FileEntry.Kind.FOLDER }
            .filter { folderish(Files.storyDocs(Files.store.residents(it.name)))
                && m.from.lowercase().endsWith("@${it.name}") }
            .forEach { h ->
                Row(
                    Modifier.clip(Pill).background(Green)
                        .clickable { Nav.open(Nav.Tab.Files, h.name) }
                        .padding(horizontal = 8.dp, vertical = 3.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Text("★ 🏠 ${h.name}", color = Color.White, fontSize = 12.sp,
                        fontWeight = FontWeight.SemiBold, maxLines = 1)
                }
            }
        // Grouping is story, not site: only FOLDER records with enough
        // documents show; PLACE records alone stay quiet.
        all.filter { it.kind == FileEntry.Kind.FOLDER && folderish(Files.storyDocs(Files.store.residents(it.name)))
            // A folder needs a place, a traded document or an exec
            // among its residents to have anything to tell.
            && run { val r = Files.store.residents(it.name)
                fun place(e: FileEntry) = e.kind == FileEntry.Kind.PLACE && e.name.contains(e.body)
                // A folder with none of these residents is dropped here, before any raw mail is
                // read.
                if (!(r.any(::place) || r.any { it.kind == FileEntry.Kind.DOCUMENT && it.err > 0
                    && (place(it) || it.score > it.err) }
                    || r.any { it.kind == FileEntry.Kind.EXEC })) return@run false
                val docs = r.filter { it.kind == FileEntry.Kind.DOCUMENT
                    && it.name.startsWith("msg:") }
                // A folder with no "msg:" documents skips the broadcast check and is kept.
                if (docs.isEmpty()) true else
                    // A folder whose messages are all broadcasts files
                    // no story.
                    run {
                        // The folder is kept as soon as one message is not a broadcast. It is
                        // dropped only when every message is one.
                        var keep = false
                        // Every message document is read through the first document's account, so
                        // this assumes all of the folder's messages share one account. The bytes
                        // are decoded as UTF-8 before being reduced to plain text.
                        Files.store.raw(docs.first().accountId, docs.map { it.a }).forEach { raw ->
                            val text = Fts.plain(raw.decodeToString())
                            if (!isBroadcast(text)) keep = true
                        }
                        keep
                    }
            }
            }.take(4).forEach { folder ->
            Row(
                Modifier.clip(Pill)
                    .background(Amber.copy(alpha = 0.30f))
                    .clickable { Nav.open(Nav.Tab.Files, folder.name) }
                    .padding(horizontal = 8.dp, vertical = 3.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) { Text("📁 ${folder.name}", color = About.Ink,
                fontSize = 12.sp, fontWeight = FontWeight.SemiBold, maxLines = 1) }
        }
        if (undo != null) {
            // UNDO puts the mark back and says nothing for or against
            // the file; the file keeps itself in the Files tab.
            Row(
                Modifier.clip(Pill).background(Green)
                    .clickable {
                        // The mark is copied out before clearing, and cleared before unmarking, so
                        // a second click finds null and does nothing.
                        val prev = undo ?: return@clickable
                        undo = null
                        Files.store.unmark(prev)
                        Files.changed()
                    }
                    .padding(horizontal = 8.dp, vertical = 3.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) { Text("↩ undo", color = Color.White, fontSize = 12.sp, fontWeight = FontWeight.SemiBold, maxLines = 1) }
        }
    }
}

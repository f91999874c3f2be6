/*
 * Renders a mail body in a desktop Compose reading pane. MailBody picks HTML blocks or plain text,
 * and both paths end in BlocksView, which lays out rules, pictures and styled paragraphs in one
 * selectable column. Remote pictures are fetched only while showRemote is true, which comes from a
 * saved per-sender list in MailPrefs or from the banner buttons. Fetched bitmaps go into a state
 * map keyed by source address, so each one appears as it arrives. A link click only stores the
 * address, and a confirmation dialog then passes it to the system browser.
 */
package com.dalrerio.mail.desktop

import androidx.compose.foundation.background
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.toComposeImageBitmap
import androidx.compose.ui.text.LinkAnnotation
import androidx.compose.ui.text.LinkInteractionListener
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextLinkStyles
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.text.withLink
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import com.dalrerio.mail.core.mail.HtmlRender
import com.dalrerio.mail.core.mail.MessageDetail
import com.dalrerio.mail.core.mail.ReplyFormat
import java.awt.Desktop
import java.net.URI
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.jetbrains.skia.Image as SkiaImage

/**
 * The reading pane body.
 *
 * The mail's HTML is rendered as blocks, falling back to the plain text.
 * Remote pictures stay off until the reader allows them. Links are shown
 * and confirmed before they are opened.
 */
@Composable
fun MailBody(d: MessageDetail, plain: String) {
    // Null or blank HTML goes to the plain path, which can also fold away earlier quoted messages.
    // The HTML path has no such toggle.
    if (d.html.isNullOrBlank()) {
        PlainBody(plain)
        return
    }
    // Keyed on d, so parsing reruns only for a different message. If the parser throws,
    // runCatching turns that into null, and the plain text is rendered through fromPlain instead.
    val blocks = remember(d) {
        d.html?.takeIf { it.isNotBlank() }?.let { runCatching { HtmlRender.parse(it) }.getOrNull() }
            ?: HtmlRender.fromPlain(plain)
    }
    // Only remote picture blocks are counted, so pictures that are only inline never raise the
    // banner.
    val remoteCount = remember(blocks) { blocks.count { it is HtmlRender.Block.Picture && it.remote } }
    // The address is lowercased so it matches the stored entry whatever its case. An empty address
    // never matches, so pictures start hidden and the "Always from them" button is not offered.
    val sender = d.fromAddress.lowercase()
    // Pictures show at once for senders the reader has allowed before.
    var showRemote by remember(d) { mutableStateOf(sender.isNotEmpty() && sender in MailPrefs.state.picturesFrom) }
    // The banner goes away in the next composition once showRemote is set.
    if (remoteCount > 0 && !showRemote) {
        Row(
            Modifier.fillMaxWidth().padding(vertical = 4.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(
                "$remoteCount picture${if (remoteCount == 1) "" else "s"} from the internet not shown, " +
                    "to save data and keep the sender from knowing you opened it.",
                modifier = Modifier.weight(1f),
                style = MaterialTheme.typography.labelMedium,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
            // This allows pictures only for the open message, because showRemote is keyed on d and
            // resets when another message is shown.
            OutlinedButton(onClick = { showRemote = true }) { Text("Load pictures") }
            if (sender.isNotEmpty()) {
                // distinct keeps the saved list free of repeats if the same sender is allowed more
                // than once.
                TextButton(onClick = {
                    showRemote = true
                    // Remembers the sender so their pictures load from now on.
                    MailPrefs.update { it.copy(picturesFrom = (it.picturesFrom + sender).distinct()) }
                }) { Text("Always from them") }
            }
        }
    }
    // inlineImages maps content ids to raw picture bytes, which are decoded locally and never
    // fetched.
    BlocksView(blocks, d.inlineImages, showRemote)
}

@Composable
fun PlainBody(text: String) {
    val parts = remember(text) { ReplyFormat.split(text) }
    var all by remember(text) { mutableStateOf(false) }
    // Plain text goes through the same block renderer.
    val blocks = remember(parts, all) { HtmlRender.fromPlain(if (all || parts.earlier.isEmpty()) text else parts.latest) }
    // Plain text has no inline pictures, and no remote fetch is started.
    BlocksView(blocks, emptyMap(), showRemote = false)
    if (parts.earlier.isNotEmpty()) {
        TextButton(onClick = { all = !all }) {
            Text(if (all) "Hide earlier messages" else "··· Show earlier messages")
        }
    }
}

@Composable
private fun BlocksView(blocks: List<HtmlRender.Block>, inline: Map<String, ByteArray>, showRemote: Boolean) {
    // Holds the address waiting for confirmation. While it is null, no dialog is shown.
    var asking by remember { mutableStateOf<String?>(null) }
    val linkColour = MaterialTheme.colorScheme.primary
    // Remote pictures fetched so far, by source address.
    val loaded = remember(blocks) { mutableStateMapOf<String, ImageBitmap?>() }
    if (showRemote) {
        // At most 30 pictures, fetched one at a time off the main thread.
        LaunchedEffect(blocks) {
            // Fetches run one after another. The effect is cancelled if blocks change or
            // showRemote turns false. Repeated addresses still count toward the 30 but are fetched
            // only once.
            blocks.filterIsInstance<HtmlRender.Block.Picture>()
                .filter { it.remote }
                .take(30)
                .forEach { pic ->
                    if (pic.src !in loaded) loaded[pic.src] =
                        withContext(Dispatchers.IO) { fetchPicture(pic.src) }
                }
        }
    }
    SelectionContainer {
    Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
        blocks.forEach { block ->
            when (block) {
                is HtmlRender.Block.Rule -> {
                    HorizontalDivider(Modifier.padding(vertical = 6.dp))
                }
                is HtmlRender.Block.Picture -> {
                    // The inline bitmap is decoded once per block. The fallback to loaded sits
                    // outside remember, so it is read on every composition, and a bitmap that
                    // arrives later shows up. A remote picture whose cid bytes are missing or fail
                    // to decode also falls back to the fetched copy.
                    val bm = remember(block, inline) {
                        block.cid?.let { inline[it] }?.let(::decode)
                    } ?: if (block.remote) loaded[block.src] else null
                    // With no bitmap and a blank alt, the picture takes up no space at all.
                    if (bm != null) {
                        Image(
                            bitmap = bm,
                            contentDescription = block.alt,
                            modifier = Modifier.widthIn(max = 640.dp).heightIn(max = 480.dp),
                        )
                    } else if (block.alt.isNotBlank()) {
                        Text("[${block.alt}]", style = MaterialTheme.typography.labelMedium,
                            color = MaterialTheme.colorScheme.onSurfaceVariant)
                    }
                }
                is HtmlRender.Block.Para -> {
                    val ann = buildAnnotatedString {
                        // The bullet text comes first, followed by one space, before the runs.
                        block.bullet?.let { append("$it ") }
                        for (r in block.runs) {
                            // Null fields leave the typography style from typeStyle unchanged.
                            val style = SpanStyle(
                                fontWeight = if (r.bold) FontWeight.Bold else null,
                                fontStyle = if (r.italic) FontStyle.Italic else null,
                                textDecoration = if (r.underline) TextDecoration.Underline else null,
                            )
                            val url = r.link
                            if (url != null) {
                                val styles = TextLinkStyles(
                                    SpanStyle(color = linkColour, textDecoration = TextDecoration.Underline))
                                // The listener only records the address. Opening waits for the
                                // dialog's confirm button.
                                val listener = remember(url) { LinkInteractionListener { asking = url } }
                                // The link style wraps the run's own style, so bold or italic
                                // still combine with the link colour and underline.
                                withLink(LinkAnnotation.Clickable(url, styles, listener)) {
                                    withStyle(style) { append(r.text) }
                                }
                            } else {
                                withStyle(style) { append(r.text) }
                            }
                        }
                    }
                    // Levels 1 and 2 get their own sizes, and 3 to 6 share titleSmall. Null or any
                    // other value is set as body text.
                    val typeStyle = when {
                        block.heading == 1 -> MaterialTheme.typography.titleLarge
                        block.heading == 2 -> MaterialTheme.typography.titleMedium
                        block.heading in 3..6 -> MaterialTheme.typography.titleSmall
                        else -> MaterialTheme.typography.bodyMedium
                    }
                    // Quoted text is set on a tinted panel, so an earlier message
                    // in the thread reads as a separate piece of writing.
                    val mod = when {
                        // Quote is checked before bullet, so a quoted bullet gets the panel but
                        // not the 16 dp indent. The padding before background leaves a 4 dp gap
                        // outside the panel, and the padding after it insets the text inside.
                        block.quote -> Modifier
                            .padding(start = 4.dp)
                            .background(MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.5f))
                            .padding(start = 10.dp, top = 2.dp, bottom = 2.dp, end = 6.dp)
                        block.bullet != null -> Modifier.padding(start = 16.dp)
                        else -> Modifier
                    }
                    Text(
                        ann,
                        modifier = mod,
                        style = typeStyle,
                        color = if (block.quote) MaterialTheme.colorScheme.onSurfaceVariant
                        else MaterialTheme.colorScheme.onSurface,
                    )
                }
            }
        }
    }
    }
    // Cancel, dismiss and Open all clear asking. On Open, runCatching absorbs a malformed address
    // or a platform without browse support, and the dialog closes either way.
    asking?.let { url ->
        AlertDialog(
            onDismissRequest = { asking = null },
            title = { Text("Open this link?") },
            text = { Text("It goes to:\n$url\n\nOpen links only from senders you trust.") },
            confirmButton = {
                Button(onClick = { asking = null; runCatching { Desktop.getDesktop().browse(URI(url)) } }) {
                    Text("Open")
                }
            },
            dismissButton = { TextButton(onClick = { asking = null }) { Text("Cancel") } },
        )
    }
}

/**
 * Bytes that do not decode yield null instead of an exception, so the picture falls back to its
 * alt text.
 */
private fun decode(bytes: ByteArray): ImageBitmap? =
    runCatching { SkiaImage.makeFromEncoded(bytes).toComposeImageBitmap() }.getOrNull()

/** The pixels of a remote picture, bounded: at most 3 MB, 8 seconds to connect and 12 to read. */
internal fun fetchPicture(url: String): ImageBitmap? = runCatching {
    // Any failure here, such as a bad address, a network error or a timeout, becomes null through
    // runCatching.
    val conn = URI(url).toURL().openConnection()
    conn.connectTimeout = 8000; conn.readTimeout = 12000
    // The read goes one byte past the limit so oversize can be detected. 3_145_728 is 3 × 1024 ×
    // 1024, so a body of exactly that size is decoded, while anything larger fills 3_145_729 bytes
    // and is rejected without reading the rest.
    val bytes = conn.getInputStream().use { it.readNBytes(3_145_729) }
    if (bytes.size > 3_145_728) null else decode(bytes)
}.getOrNull()

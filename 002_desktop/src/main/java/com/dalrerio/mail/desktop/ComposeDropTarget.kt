/*
 * Accepts files dropped onto the composer through the AWT drop event. It pulls a file list out of
 * the transferable and passes that list, with the attachment and status states, to attachDropped.
 */
package com.dalrerio.mail.desktop

import androidx.compose.runtime.MutableState
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.draganddrop.DragAndDropEvent
import androidx.compose.ui.draganddrop.DragAndDropTarget
import com.dalrerio.mail.core.mail.OutgoingAttachment
import java.awt.datatransfer.DataFlavor
import java.awt.dnd.DropTargetDropEvent
import java.io.File

/** Archivos arrastrados al compositor mediante AWT. */
@OptIn(ExperimentalComposeUiApi::class)
internal class ComposeDropTarget(
    private val filesDelegate: MutableState<List<OutgoingAttachment>>,
    private val statusDelegate: MutableState<String?>,
) : DragAndDropTarget {
    override fun onDrop(event: DragAndDropEvent): Boolean {
        // A native event that is not an AWT drop event declines the drop by returning false.
        val dropEvent = event.nativeEvent as? DropTargetDropEvent ?: return false
        val transferable = dropEvent.transferable ?: return false
        if (!transferable.isDataFlavorSupported(DataFlavor.javaFileListFlavor)) return false
        // A failed read becomes an empty list, and any entry that is not a File is discarded.
        val list =
            runCatching {
                (transferable.getTransferData(DataFlavor.javaFileListFlavor) as List<*>).filterIsInstance<File>()
            }.getOrElse { emptyList() }
        attachDropped(filesDelegate, statusDelegate, list)
        // Reports success only when at least one file was found, though attachDropped still runs
        // with an empty list.
        return list.isNotEmpty()
    }
}

@file:JvmName("FilesKt")

package com.dalrerio.mail.desktop

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.currentComposer
import androidx.compose.runtime.remember
import androidx.compose.runtime.updateChangedFlags
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.dalrerio.mail.core.mail.MessageSummary
import com.dalrerio.mail.core.organise.ClientFiles
import com.dalrerio.mail.core.organise.EtaWatch
import java.text.SimpleDateFormat
import java.util.Date

// Members used here and declared elsewhere in this file:
//   fun FilesScreen(registerOn: Boolean, onCompose: (Draft) -> Unit, composer: Composer?, changed: Int)
//   fun FilePage(p: ClientFiles.Page, registerOn: Boolean, onRead: (MessageSummary) -> Unit, onEdit: () -> Unit, onCompose: (Draft) -> Unit, composer: Composer?, changed: Int)
//   fun EtaCard(p: ClientFiles.Page, onCompose: (Draft) -> Unit, composer: Composer?, changed: Int)
//   fun MailLine(m: MessageSummary, why: String?, onRead: (MessageSummary) -> Unit, composer: Composer?, changed: Int)
//   fun setExported(exported: MutableState<String>, s: String)

private fun filesScreenUpdate(
  registerOn: Boolean,
  onCompose: (Draft) -> Unit,
  composer: Composer?,
  changed: Int,
  force: Int,
) {
  // Or-ing 1 into the changed flags makes FilesScreen run again even when its arguments compare
  // equal.
  FilesScreen(registerOn, onCompose, composer, updateChangedFlags(changed or 1))
}

// Stores the exported text in the page's state.
private fun onExported(exported: MutableState<String>, s: String) {
  setExported(exported, s)
}

private fun filePageUpdate(
  p: ClientFiles.Page,
  registerOn: Boolean,
  onRead: (MessageSummary) -> Unit,
  onEdit: () -> Unit,
  onCompose: (Draft) -> Unit,
  composer: Composer?,
  changed: Int,
  force: Int,
) {
  // Or-ing 1 into the changed flags makes FilePage run again even when its arguments compare
  // equal.
  FilePage(p, registerOn, onRead, onEdit, onCompose, composer, updateChangedFlags(changed or 1))
}

private fun etaCardUpdate(
  p: ClientFiles.Page,
  onCompose: (Draft) -> Unit,
  composer: Composer?,
  changed: Int,
  force: Int,
) {
  // Or-ing 1 into the changed flags makes EtaCard run again even when its arguments compare equal.
  EtaCard(p, onCompose, composer, updateChangedFlags(changed or 1))
}

package com.dalrerio.mail.desktop

import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics

/** Names a control for screen readers. */
fun Modifier.labelled(text: String): Modifier = semantics { contentDescription = text }

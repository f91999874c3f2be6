package com.dalrerio.mail.desktop

import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.remember
import androidx.compose.runtime.staticCompositionLocalOf

// Provides the admin gate local and the host composable that supplies a gate to its content.

val LocalAdmin = staticCompositionLocalOf { AdminGate() }

@Composable
fun AdminHost(content: @Composable () -> Unit) {
    // remember keeps one gate across recompositions; a fresh one would force the static local to
    // recompose all content.
    val gate = remember { AdminGate() }
    CompositionLocalProvider(LocalAdmin provides gate, content = content)
}

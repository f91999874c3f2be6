/*
 * Draws a short animated badge for the cue held in ActionCues.current, a pair of an id and a
 * CueKind. The overlay runs an 800 ms progress animation keyed by that id, then clears the cue.
 * The progress t, from 0 to 1, drives three things: the fade, the pop scale of the circular
 * surface, and a motion specific to the kind for the glyph inside. CueOn only forwards a message
 * to ActionCues.play and LastActions.note.
 */
package com.dalrerio.mail.desktop

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.tween
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.unit.dp
import com.dalrerio.mail.core.errors.LastActions

/** Plays the cue for an action message and records it as the last action whenever the message changes. */
@Composable
fun CueOn(message: String) { LaunchedEffect(message) { ActionCues.play(message); LastActions.note(message) } }

@Composable
fun ActionCueOverlay() {
    // With no pending cue the overlay emits nothing.
    val c = ActionCues.current ?: return
    val (id, kind) = c
    // Keying remember on id gives each new cue a fresh Animatable, so it starts again from 0.
    val p = remember(id) { Animatable(0f) }
    LaunchedEffect(id) {
        p.animateTo(1f, tween(800, easing = FastOutSlowInEasing))
        // The cue is cleared only if it is still the same id, so a cue posted during the animation
        // is not wiped.
        if (ActionCues.current?.first == id) ActionCues.current = null
    }
    val t = p.value
    // Fade in over the first 12% of the animation and out over the last 34%.
    val fade = when {
        t < 0.12f -> t / 0.12f
        // For example, t = 0.83 gives (1 - 0.83) / 0.34 = 0.5.
        t > 0.66f -> (1f - t) / 0.34f
        else -> 1f
    }.coerceIn(0f, 1f)
    val scheme = MaterialTheme.colorScheme
    val tint = when (kind) {
        CueKind.DELETE -> scheme.error
        CueKind.SNOOZE, CueKind.QUEUED -> scheme.tertiary
        else -> scheme.primary
    }
    Box(Modifier.fillMaxSize().padding(bottom = 72.dp), contentAlignment = Alignment.BottomCenter) {
        Surface(
            Modifier.size(56.dp).graphicsLayer {
                // Scale grows from 0.6 to 1.15 by t = 0.25, then settles to 1.0 at t = 1; at t =
                // 0.625 it is 1.15 - 0.15 * 0.5 = 1.075.
                val pop = if (t < 0.25f) 0.6f + 0.55f * (t / 0.25f) else 1.15f - 0.15f * (((t - 0.25f) / 0.75f).coerceAtMost(1f))
                alpha = fade; scaleX = pop; scaleY = pop
            },
            shape = CircleShape, color = scheme.surfaceContainerLowest, shadowElevation = 6.dp,
        ) {
            Box(contentAlignment = Alignment.Center) {
                Box(Modifier.graphicsLayer {
                    val px = 26.dp.toPx()
                    when (kind) {
                        // The glyph holds still until t = 0.35, then flies up and right to 1.4 and
                        // 1.1 glyph widths, tilting -20 degrees.
                        CueKind.SEND -> { val fly = ((t - 0.35f) / 0.65f).coerceIn(0f, 1f); translationX = fly * px * 1.4f; translationY = -fly * px * 1.1f; rotationZ = -20f * fly }
                        // The glyph drops from 0.8 widths above and lands by t = 0.45, then
                        // wobbles slightly.
                        CueKind.ARCHIVE -> { val drop = (t / 0.45f).coerceAtMost(1f); translationY = (-1f + drop) * px * 0.8f + if (drop >= 1f) kotlin.math.sin((t - 0.45f) * 18f) * px * 0.06f else 0f }
                        CueKind.SNOOZE -> rotationZ = kotlin.math.sin(t * 6f * Math.PI.toFloat()) * 16f * (1f - t)
                        // The glyph shakes during the first half, then shrinks to 0.3 scale.
                        CueKind.DELETE -> { rotationZ = if (t < 0.5f) kotlin.math.sin(t * 8f * Math.PI.toFloat()) * 14f else 0f; val s = 1f - 0.7f * ((t - 0.5f) / 0.5f).coerceIn(0f, 1f); scaleX = s; scaleY = s }
                        CueKind.FORWARD -> translationX = ((t - 0.3f) / 0.7f).coerceIn(0f, 1f) * px
                        CueKind.STAR -> rotationZ = 360f * (t / 0.7f).coerceAtMost(1f)
                        CueKind.QUEUED -> { val b = 1f + 0.15f * kotlin.math.sin(t * 4f * Math.PI.toFloat()); scaleX = b; scaleY = b }
                        CueKind.SAVE, CueKind.READ -> { val s = if (t < 0.3f) t / 0.3f * 1.2f else 1.2f - 0.2f * (((t - 0.3f) / 0.4f).coerceAtMost(1f)); scaleX = s; scaleY = s }
                    }
                }) {
                    // An unspecified tint falls back to the primary color.
                    GlyphIcon(kind.glyph, size = 26.dp, tint = tint.takeIf { it != Color.Unspecified } ?: scheme.primary)
                }
            }
        }
    }
}

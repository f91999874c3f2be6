package com.dalrerio.mail.desktop

import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.FiniteAnimationSpec
import androidx.compose.animation.core.snap
import androidx.compose.animation.core.tween

internal object Motion {
    /**
     * The app's two transition feels. Under reduce-motion the tween becomes
     * an instant snap: state changes rather than travels.
     */
    fun <T> small(): FiniteAnimationSpec<T> =
        if (Look.current.reduceMotion) snap()
        else tween(durationMillis = 120, easing = FastOutSlowInEasing)

    /**
     * Runs 250 ms against 120 ms for small. Reduce-motion is checked on every call, so a change
     * applies to the next spec built.
     */
    fun <T> screen(): FiniteAnimationSpec<T> =
        if (Look.current.reduceMotion) snap()
        else tween(durationMillis = 250, easing = FastOutSlowInEasing)
}

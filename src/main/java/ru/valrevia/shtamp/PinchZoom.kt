package ru.valrevia.shtamp

import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.calculateZoom
import androidx.compose.runtime.MutableFloatState
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerEventPass

// Перехват pinch-жеста. Касания одним пальцем НЕ поглощаем.
suspend fun AwaitPointerEventScope.detectPinchZoom(
    masshtab: MutableFloatState
) {
    // Listen on the initial pass; only events with 2+ pressed fingers are consumed,
    // so 1-finger scrolls reach the children untouched.
    awaitFirstDown(requireUnconsumed = false, pass = PointerEventPass.Initial)
    // The loop runs until every finger is lifted, so one gesture is handled from first down to
    // last up.
    do {
        val event = awaitPointerEvent(pass = PointerEventPass.Initial)
        val pressedCount = event.changes.count { it.pressed }
        if (pressedCount >= 2) {
            val zoom = event.calculateZoom()
            if (zoom != 1f) {
                // Each event multiplies the current scale by its zoom step, clamped to 1..4; e.g.
                // 3.5 with a 1.2 step gives 4.2, stored as 4.
                masshtab.floatValue = (masshtab.floatValue * zoom).coerceIn(1f, 4f)
                // Changes are consumed only when the scale actually changed, so a still two-finger
                // touch still reaches the children.
                event.changes.forEach { it.consume() }
            }
        }
    } while (event.changes.any { it.pressed })
}

package com.example.ui.player

import androidx.compose.foundation.gestures.PressGestureScope
import androidx.compose.runtime.MutableFloatState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerInputScope

private suspend fun PressGestureScope.handleSeekPress(
    pointerInputScope: PointerInputScope,
    offset: Offset,
    onSeekFraction: (Float) -> Unit,
    onSeekFinished: (Float) -> Unit,
    internalFraction: MutableFloatState,
) {
    val width = pointerInputScope.size.width
    // For example, x = 300 with width 1200 gives 0.25; presses beyond either edge clamp to 0 or 1.
    val fraction = (offset.x / width).coerceIn(0f, 1f)
    internalFraction.floatValue = fraction
    onSeekFraction(fraction)
    // Commit only on release; a cancelled press leaves the preview uncommitted.
    if (tryAwaitRelease()) {
        onSeekFinished(internalFraction.floatValue)
    }
}

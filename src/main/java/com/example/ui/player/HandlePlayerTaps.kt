package com.example.ui.player

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.media3.exoplayer.ExoPlayer
import kotlinx.coroutines.CoroutineScope

private suspend fun PointerInputScope.handlePlayerTaps(
    exoPlayer: ExoPlayer,
    coroutineScope: CoroutineScope,
    currentPosition: MutableLongState,
    showRewindBadge: MutableState<Boolean>,
    totalDuration: MutableLongState,
    showForwardBadge: MutableState<Boolean>,
    areControlsVisible: MutableState<Boolean>,
) {
    // With onDoubleTap set, onTap fires only after the double-tap timeout passes.
    detectTapGestures(
        onDoubleTap = { offset ->
            val screenWidth = size.width
            if (offset.x < screenWidth / 2f) {
                rewind10(exoPlayer, coroutineScope, currentPosition, showRewindBadge)
            } else {
                forward10(exoPlayer, coroutineScope, totalDuration, currentPosition, showForwardBadge)
            }
        },
        onTap = {
            areControlsVisible.value = !areControlsVisible.value
        },
    )
}

package com.example.ui.player

import androidx.compose.runtime.DisposableEffectResult
import androidx.media3.exoplayer.ExoPlayer

private class ReleasePlayerEffect(
    private val exoPlayer: ExoPlayer,
    private val listener: PlayerListener,
) : DisposableEffectResult {
    override fun dispose() {
        // Detach first so the released player no longer writes Compose state.
        exoPlayer.removeListener(listener)
        exoPlayer.release()
    }
}

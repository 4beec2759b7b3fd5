package com.example.ui.player

import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer

class PlayerListener(
    private val exoPlayer: ExoPlayer,
    private val isBuffering: MutableState<Boolean>,
    private val errorMessage: MutableState<String?>,
    private val totalDuration: MutableLongState,
    private val isPlaying: MutableState<Boolean>,
) : Player.Listener {

    override fun onPlaybackStateChanged(playbackState: Int) {
        when (playbackState) {
            Player.STATE_BUFFERING -> {
                isBuffering.value = true
                // Entering buffering clears any earlier error so a retry does not keep showing it.
                errorMessage.value = null
            }
            Player.STATE_READY -> {
                isBuffering.value = false
                // Duration is negative (TIME_UNSET) while still unknown, so it is clamped to 0
                // rather than stored.
                totalDuration.longValue = exoPlayer.duration.coerceAtLeast(0L)
                errorMessage.value = null
            }
            Player.STATE_ENDED -> {
                isBuffering.value = false
                // Reaching the end always clears the playing flag here as well.
                isPlaying.value = false
            }
            Player.STATE_IDLE -> {
                isBuffering.value = false
            }
        }
    }

    override fun onIsPlayingChanged(playing: Boolean) {
        isPlaying.value = playing
    }

    override fun onPlayerError(error: PlaybackException) {
        isBuffering.value = false
        // localizedMessage can be null, so a fixed fallback reason is shown instead.
        errorMessage.value = "Playback failed: ${error.localizedMessage ?: "Stream link expired"}"
    }
}

package com.example.ui.player

import android.app.Activity
import android.content.pm.ActivityInfo
import android.view.SurfaceView
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.PressGestureScope
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import com.example.data.model.VideoResult
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * The in-app player: plays [video] full screen in landscape, with tap and double-tap gestures, a seek bar
 * and play/pause; [onClose] (its Close button and Back) closes it.
 */
@Composable
fun VideoPlayerScreen(video: VideoResult, onClose: () -> Unit) {
    val context = LocalContext.current
    val activity = context as? Activity
    val lifecycleOwner = LocalLifecycleOwner.current
    val coroutineScope = rememberCoroutineScope()
    val isBuffering = remember { mutableStateOf(true) }
    val errorMessage = remember { mutableStateOf<String?>(null) }
    val totalDuration = remember { mutableLongStateOf(0L) }
    val currentPosition = remember { mutableLongStateOf(0L) }
    val isPlaying = remember { mutableStateOf(false) }
    val areControlsVisible = remember { mutableStateOf(true) }
    val showRewindBadge = remember { mutableStateOf(false) }
    val showForwardBadge = remember { mutableStateOf(false) }
    val isPendingSeek = remember { mutableStateOf(false) }
    val seekFraction = remember { mutableFloatStateOf(0f) }
    val exoPlayer = remember(video.videoUrl) {
        ExoPlayer.Builder(context).build().apply {
            setMediaItem(MediaItem.fromUri(video.videoUrl))
            prepare()
            playWhenReady = true
        }
    }

    DisposableEffect(exoPlayer) {
        val listener = PlayerListener(exoPlayer, isBuffering, errorMessage, totalDuration, isPlaying)
        exoPlayer.addListener(listener)
        ReleasePlayerEffect(exoPlayer, listener)
    }
    DisposableEffect(lifecycleOwner, exoPlayer) {
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_PAUSE) exoPlayer.pause()
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        RemoveLifecycleObserverEffect(lifecycleOwner, observer)
    }
    DisposableEffect(activity) {
        activity?.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
        activity.setImmersiveMode(true)
        RestoreActivityEffect(activity)
    }
    LaunchedEffect(exoPlayer) {
        while (true) {
            if (!isPendingSeek.value) currentPosition.longValue = exoPlayer.currentPosition
            delay(500)
        }
    }
    BackHandler(onBack = onClose)

    Box(Modifier.fillMaxSize().background(Color.Black)) {
        AndroidView(
            factory = { SurfaceView(it).also(exoPlayer::setVideoSurfaceView) },
            modifier = Modifier.fillMaxSize(),
        )
        Box(
            Modifier.fillMaxSize().pointerInput(exoPlayer) {
                handlePlayerTaps(
                    exoPlayer, coroutineScope, currentPosition, showRewindBadge,
                    totalDuration, showForwardBadge, areControlsVisible,
                )
            }
        )
        if (showRewindBadge.value) Badge("-10s", Modifier.align(Alignment.CenterStart))
        if (showForwardBadge.value) Badge("+10s", Modifier.align(Alignment.CenterEnd))
        if (isBuffering.value) CircularProgressIndicator(Modifier.align(Alignment.Center))
        errorMessage.value?.let { Badge(it, Modifier.align(Alignment.Center)) }
        TextButton(onClick = onClose, modifier = Modifier.align(Alignment.TopEnd)) { Text("Close") }
        if (areControlsVisible.value) {
            val duration = totalDuration.longValue
            Column(Modifier.align(Alignment.BottomCenter).padding(16.dp)) {
                Box(
                    Modifier.fillMaxWidth().height(24.dp).pointerInput(exoPlayer) {
                        detectTapGestures(onPress = { offset ->
                            handleSeekPress(
                                this@pointerInput, offset,
                                onSeekFraction = { fraction ->
                                    isPendingSeek.value = true
                                    currentPosition.longValue = (fraction * totalDuration.longValue).toLong()
                                },
                                onSeekFinished = { fraction ->
                                    exoPlayer.seekTo((fraction * totalDuration.longValue).toLong())
                                    coroutineScope.launch { clearPendingSeekAfterDelay(isPendingSeek) }
                                },
                                internalFraction = seekFraction,
                            )
                        })
                    }
                ) {
                    LinearProgressIndicator(
                        progress = { if (duration > 0) currentPosition.longValue.toFloat() / duration else 0f },
                        modifier = Modifier.fillMaxWidth().align(Alignment.Center),
                    )
                }
                Row(verticalAlignment = Alignment.CenterVertically) {
                    TextButton(onClick = { if (exoPlayer.isPlaying) exoPlayer.pause() else exoPlayer.play() }) {
                        Text(if (isPlaying.value) "Pause" else "Play")
                    }
                    Text("${formatTime(currentPosition.longValue)} / ${formatTime(duration)}", color = Color.White)
                }
            }
        }
    }
}

@Composable
private fun Badge(text: String, modifier: Modifier) {
    Text(text, color = Color.White, modifier = modifier.background(Color(0x99000000)).padding(12.dp))
}

private fun formatTime(ms: Long): String = "%d:%02d".format(ms / 60_000, ms / 1000 % 60)

// Jumps 10 s back (not before the start) and shows the rewind badge for a moment
private fun rewind10(
    exoPlayer: ExoPlayer,
    coroutineScope: CoroutineScope,
    currentPosition: MutableLongState,
    showRewindBadge: MutableState<Boolean>,
) {
    val target = (exoPlayer.currentPosition - 10_000L).coerceAtLeast(0L)
    exoPlayer.seekTo(target)
    currentPosition.longValue = target
    coroutineScope.launch { flashBadge(showRewindBadge) }
}

// Jumps 10 s forward (not past the end, once the duration is known) and shows the forward badge
private fun forward10(
    exoPlayer: ExoPlayer,
    coroutineScope: CoroutineScope,
    totalDuration: MutableLongState,
    currentPosition: MutableLongState,
    showForwardBadge: MutableState<Boolean>,
) {
    val duration = totalDuration.longValue
    val target = (exoPlayer.currentPosition + 10_000L).let { if (duration > 0) it.coerceAtMost(duration) else it }
    exoPlayer.seekTo(target)
    currentPosition.longValue = target
    coroutineScope.launch { flashBadge(showForwardBadge) }
}

private suspend fun flashBadge(badge: MutableState<Boolean>) {
    badge.value = true
    delay(800)
    badge.value = false
}

// Hides the system bars (swipe shows them for a moment) or shows them again; does nothing without an activity
private fun Activity?.setImmersiveMode(enabled: Boolean) {
    val window = this?.window ?: return
    val controller = WindowCompat.getInsetsController(window, window.decorView)
    if (enabled) {
        controller.systemBarsBehavior = WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
        controller.hide(WindowInsetsCompat.Type.systemBars())
    } else {
        controller.show(WindowInsetsCompat.Type.systemBars())
    }
}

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

private class RemoveLifecycleObserverEffect(
    private val owner: LifecycleOwner,
    private val observer: LifecycleEventObserver,
) : DisposableEffectResult {
    override fun dispose() {
        // Unregister on dispose so the observer does not outlive this composition.
        owner.lifecycle.removeObserver(observer)
    }
}

// Restore activity state automatically on exit
private class RestoreActivityEffect(
    private val activity: Activity?,
) : DisposableEffectResult {
    override fun dispose() {
        // The orientation always resets to portrait, not to whatever it was before.
        activity?.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        // This runs even when activity is null; the ?. guards only orientation.
        activity.setImmersiveMode(false)
    }
}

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

// Clears the pending-seek flag after a short delay
private suspend fun CoroutineScope.clearPendingSeekAfterDelay(
    isPendingSeek: MutableState<Boolean>,
) {
    // If the scope is cancelled during the delay, the flag stays set.
    delay(600)
    isPendingSeek.value = false
}

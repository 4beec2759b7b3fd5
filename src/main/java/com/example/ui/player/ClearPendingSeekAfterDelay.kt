package com.example.ui.player

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay

// Clears the pending-seek flag after a short delay
private suspend fun CoroutineScope.clearPendingSeekAfterDelay(
    isPendingSeek: MutableState<Boolean>,
) {
    // If the scope is cancelled during the delay, the flag stays set.
    delay(600)
    isPendingSeek.value = false
}

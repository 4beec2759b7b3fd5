package com.example.ui.player

import android.app.Activity
import android.content.pm.ActivityInfo
import androidx.compose.runtime.DisposableEffectResult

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

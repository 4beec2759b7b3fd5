/*
 * Plays the one-second tiny.mp4 and checks that the player forces landscape, that a double tap on
 * the right side skips ahead, and that back restores portrait.
 */
package com.example

import android.content.pm.ActivityInfo
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class PlayerTest : AppTest() {

    @Test fun playerReadiesSkipsForwardAndClosesOnBack() {
        launch()
        type("Video link or ID", "abc123")
        click("Play")
        // This label shows the player is ready and knows the clip's one-second duration.
        waitForText("0:00 / 0:01")
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, activity.requestedOrientation)
        // With playback paused, the position reached afterwards comes from the skip alone.
        if (shows("Pause")) click("Pause")
        val view = composeView()
        // Two taps at three quarters of the width and half the height form a double tap on the
        // right side.
        repeat(2) { tap(view.width * 0.75f, view.height / 2f) }
        waitForText("+10s")
        // A 10 s skip on a 1 s clip ends at the clip's end.
        assertTrue(shows("0:01 / 0:01"))
        activity.onBackPressedDispatcher.onBackPressed()
        idle()
        assertTrue(shows("Home"))
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.requestedOrientation)
    }
}

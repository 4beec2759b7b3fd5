/*
 * Tests how the app handles video IDs and links typed in, passed by intent, or read from the
 * clipboard. play types into the link field and presses Play. The text "Close" appearing is taken
 * as the sign that the player is open, and closePlayer returns to the tabs. Also covers the
 * History tab's lists and actions, and getCleanId's extraction of the ID from several link forms.
 */
package com.example

import android.content.ClipData
import android.content.Intent
import android.net.Uri
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class LinkTest : AppTest() {

    private fun play(input: String) {
        type("Video link or ID", input)
        click("Play")
    }

    @Test fun startShowsTheTabsAndSwitchesBetweenThem() {
        launch()
        listOf("Home", "History", "Upload", "Settings").forEach { assertTrue(it, shows(it)) }
        assertTrue(shows("Video link or ID"))
        click("History")
        assertTrue(shows("Clear all"))
        assertFalse(shows("Video link or ID"))
    }

    @Test fun knownIdPlaysAndIsKeptInHistory() {
        launch()
        play("abc123")
        waitForText("Close")
        // The server answers an ID lookup with its own address plus the matching file name, so the
        // player URL must be that file on this server.
        assertEquals(serverUrl + "abc123.mp4", viewModel.uiState.value.activeVideo!!.videoUrl)
        // Back closes the player. idle lets the tabs recompose before History is clicked.
        activity.onBackPressedDispatcher.onBackPressed()
        idle()
        click("History")
        waitForText("abc123.mp4")
    }

    @Test fun refusedInputShowsItsError() {
        launch()
        // A blank input is refused on the device with no server call, so the error shows at once
        // without waiting. OK dismisses the dialog so the next play can proceed.
        play(" ")
        assertTrue(shows("Invalid video link"))
        click("OK")
        play("unknown")
        // The server answers ok=false with this error for an ID that has no file, and the test
        // waits because the lookup goes over HTTP.
        waitForText("Video not found")
        setOnline(false)
        // abc123 exists on the server, so an error here can only come from the offline check. No
        // "Close" shows that the player never opened.
        play("abc123")
        assertTrue(shows("Please connect to your Internet connection"))
        assertFalse(shows("Close"))
    }

    @Test fun historyFiltersCopiesDeletesAndClears() {
        launch()
        play("abc123")
        waitForText("Close")
        viewModel.closePlayer()
        idle()
        // Played a second time as a full server URL rather than a bare ID, so History then holds
        // entries in more than one form.
        play(serverUrl + "abc123.mp4")
        waitForText("Close")
        viewModel.closePlayer()
        idle()
        click("History")
        waitForText("Uploads")
        click("Links")
        // The Links list shows the ID, not the server address the video was played from.
        assertTrue(shows("abc123") && !shows(serverUrl))
        click("Copy link")
        // Copy link puts a link built from the ID on the clipboard, not the server file address
        // used for playback.
        assertEquals("https://vxplayr.example/v/abc123", clipboard.primaryClip!!.getItemAt(0).text)
        // Regaining focus makes the app check the clipboard. Since the app copied this link
        // itself, it must not start loading it, whereas the outside link at the end of
        // deepLinkAndClipboardLinkOpenTheVideo does open.
        activity.onWindowFocusChanged(true)
        assertFalse("an app-copied link is resolved", viewModel.uiState.value.isLoading)
        click("Delete")
        // Deleting the only link entry leaves no "Links" text on the screen.
        waitFor("deleted") { !shows("Links") }
        click("Clear all")
        waitFor("cleared") { !shows("abc123.mp4") }
    }

    @Test fun deepLinkAndClipboardLinkOpenTheVideo() {
        launch(Intent(Intent.ACTION_VIEW, Uri.parse("vxplay://abc123")))
        waitForText("Close")
        viewModel.closePlayer()
        idle()
        // newIntent delivers the second scheme to the running activity, not at launch, so both
        // entry paths are covered.
        controller.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse("filesadda://video/abc123")))
        waitForText("Close")
        viewModel.closePlayer()
        idle()
        // A query string after the ID must not stop the link from being recognised.
        clipboard.setPrimaryClip(ClipData.newPlainText("", "https://vxplayr.example/v/abc123?x=1"))
        activity.onWindowFocusChanged(true)
        waitForText("Close")
    }

    @Test fun cleanIdIsFoundInEveryLinkForm() {
        launch()
        listOf(
            "abc123", "https://vxplayr.example/v/abc123", "vxplayr.example/v/abc123", "vxplay://abc123",
            "filesadda://video/abc123", "https://filesadda.example/watch?id=abc123",
        ).forEach { assertEquals(it, "abc123", viewModel.getCleanId(it)) }
        // An input with a space is not reduced to an ID and is returned as it is.
        assertEquals("two words", viewModel.getCleanId("two words"))
    }
}

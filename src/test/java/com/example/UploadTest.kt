/*
 * Tests uploading a picked video. The test answers the picker's request with a file URI, then
 * presses Upload now. Success must yield a share link served by the server with the same bytes,
 * playable and listed in History. An empty file must show the server's refusal.
 */
package com.example

import android.app.Activity
import android.content.Intent
import android.net.Uri
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.net.URL

class UploadTest : AppTest() {

    private fun pickAndUpload(bytes: ByteArray) {
        // The file sits in a subfolder, which the server never serves since it answers only
        // top-level names, so the shared link can only work after a real upload.
        val file = File(folder.newFolder("phone"), "clip.mp4").apply { writeBytes(bytes) }
        launch()
        click("Upload")
        click("Pick video")
        // Pick video starts an activity for a result. The test returns RESULT_OK with the file's
        // URI as if it had been chosen.
        val request = shadowOf(activity).nextStartedActivityForResult
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
        idle()
        assertTrue(shows("clip.mp4"))
        click("Upload now")
    }

    @Test fun pickedVideoUploadsAndIsSharedPlayedAndKept() {
        pickAndUpload(video)
        waitFor("upload") { viewModel.uiState.value.uploadResult != null }
        val state = viewModel.uiState.value
        // Progress is a fraction that reaches 1f once the upload completes.
        assertEquals(1f, state.uploadProgress)
        val link = state.uploadResult!!.shareUrl
        assertTrue(link, link.startsWith(serverUrl) && shows(link))
        // Downloading the link gives back exactly the uploaded bytes, so the multipart body
        // reached the server without change.
        assertArrayEquals(video, URL(link).readBytes())
        click("Play")
        waitForText("Close")
        viewModel.closePlayer()
        idle()
        click("History")
        waitForText("Uploads")
        assertTrue(shows(link))
    }

    @Test fun refusedUploadShowsItsError() {
        pickAndUpload(ByteArray(0))
        // For an empty file part the server answers 412 with this text, which the app shows.
        waitForText("The file is empty.")
    }
}

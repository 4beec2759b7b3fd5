/*
 * Tests the update check against an app.json manifest served from the temporary folder: an alert
 * for newer versions, the download, and the installer intent. A download failure and the
 * number-by-number version comparison are also covered.
 */
package com.example

import android.content.Intent
import com.example.data.update.UpdateManager
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.time.Duration

class UpdateTest : AppTest() {

    /**
     * Writes the manifest the app reads at launch, so it must be called before launch.
     */
    private fun serveManifest(version: String, apk: String) = File(folder.root, "app.json")
        .writeText("""{"version":"$version","download_url":"https://app-updates.example/$apk"}""")

    @Test fun newerVersionDownloadsAndOpensTheInstaller() {
        // Values cycle through the byte range, so a truncated or reordered download fails the
        // final assertArrayEquals.
        val apk = ByteArray(300_000) { it.toByte() }
        File(folder.root, "app.apk").writeBytes(apk)
        serveManifest("1.0.10", "app.apk")
        launch()
        waitForText("Update 1.0.10 is available")
        click("Download")
        var installer: Intent? = null
        // nextStartedActivity removes and returns the next started intent, and is null until the
        // installer has been started.
        waitFor("installer") { installer = shadowOf(app).nextStartedActivity; installer != null }
        assertEquals(Intent.ACTION_VIEW, installer!!.action)
        assertEquals("application/vnd.android.package-archive", installer!!.type)
        assertEquals("content://com.example.fileprovider/updates/update.apk", installer!!.dataString)
        assertArrayEquals(apk, File(viewModel.uiState.value.downloadedApkPath!!).readBytes())
    }

    @Test fun sameVersionShowsNoAlert() {
        serveManifest("1.0.5", "app.apk")
        launch()
        // There is no condition to wait for, so this runs all 200 rounds (2 s of looper time, at
        // least 1 s real time) before checking that no alert appeared.
        repeat(200) { shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMillis(10)); Thread.sleep(5) }
        assertFalse(shows("is available"))
    }

    @Test fun failedDownloadShowsItsError() {
        serveManifest("2.0", "missing.apk")
        launch()
        waitForText("Update 2.0 is available")
        click("Download")
        // missing.apk is not in the folder, so the server answers 404, and the app shows that
        // code.
        waitForText("Download failed (404)")
    }

    @Test fun versionsCompareNumberByNumber() {
        val manager = UpdateManager(app)
        // 9 and 10 are compared as numbers, so 1.0.10 is newer. Below, 1.0.1 is newer than 1.0, so
        // a missing part counts as lower.
        assertTrue(manager.isUpdateNeeded("1.0.9", "1.0.10"))
        assertTrue(manager.isUpdateNeeded("1.0", "1.0.1"))
        assertFalse(manager.isUpdateNeeded("1.0.10", "1.0.9"))
        assertFalse(manager.isUpdateNeeded("1.0.5", "1.0.5"))
    }
}

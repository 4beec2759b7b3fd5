/*
 * Models a download as one of four states: idle, in progress with byte counts, finished with an
 * APK path, or failed with a message.
 */
package com.example.data.update

sealed class DownloadState {
    object Idle : DownloadState()
    data class Downloading(
        val progress: Float,
        val downloadedBytes: Long,
        val totalBytes: Long,
    ) : DownloadState()
    data class Downloaded(val apkPath: String) : DownloadState()
    data class Error(val message: String) : DownloadState()
}

/*
 * Holds one immutable snapshot of the screen's state in a single value. It covers tab and filter
 * choices, video lookup and playback, upload and update-download progress, and lock settings;
 * since every field is a val, changing state means building a new value.
 */
package com.example.ui.viewmodel

import android.net.Uri
import com.example.data.model.VideoResult

/**
 * Every field has a default, so a no-argument constructor gives the starting state: tab 0, nothing
 * loading, uploading or locked, all progress at zero, and no results. As a data class, copy(...)
 * changes only the named fields and keeps the rest.
 */
data class FilesAddaUiState(
    val activeTab: Int = 0,
    val historyFilter: String = "ALL",
    val isLoading: Boolean = false,
    
    // Video Resolution state
    val resolvingCleanId: String? = null,
    val error: String? = null,
    val infoMessage: String? = null,
    val resolvedVideo: VideoResult? = null,

    // In-app Video Player state
    val activeVideo: VideoResult? = null,

    // Theme override; null when none is set.
    val isDarkMode: Boolean? = null,

    // Clipboard state
    val lastCheckedClipboard: String = "",

    // Local Video Upload state
    val isUploading: Boolean = false,
    val uploadProgress: Float = 0f,
    val uploadResult: VideoResult? = null,
    val selectedFileUri: Uri? = null,
    val selectedFileName: String? = null,
    val selectedFileSize: Double? = null,

    // Security settings state
    val appLockEnabled: Boolean = false,
    val appPin: String = "",
    val biometricEnabled: Boolean = false,
    val isLocked: Boolean = false,

    // Updates state
    val showUpdateAlert: Boolean = false,
    val updateVersion: String = "",
    val updateDownloadUrl: String = "",
    val isDownloadingUpdate: Boolean = false,
    val downloadProgress: Float = 0f,
    val downloadedBytes: Long = 0L,
    val totalDownloadBytes: Long = 0L,
    val downloadedApkPath: String? = null,
    val downloadError: String? = null
)

package com.example.ui.viewmodel

import android.net.Uri
import com.example.data.model.VideoResult

/**
 * Immutable screen state. Every field has a default, so FilesAddaUiState() is the starting state:
 * first tab, "ALL" history filter, nothing loading, uploading or locked, and no update required.
 * Being a data class, changes go through copy(), and equality compares every field.
 */
data class FilesAddaUiState(
    val selectedTab: Int = 0,
    val historyFilter: String = "ALL",
    val isLoading: Boolean = false,
    
    // Video Resolution state
    val resolvingVideoId: String? = null,
    val errorMessage: String? = null,
    val infoMessage: String? = null,
    val currentResult: VideoResult? = null,

    // In-app Video Player state
    val activePlayingVideo: VideoResult? = null,

    // Theme override; null when none is set.
    val isDarkMode: Boolean? = null,

    // Clipboard state
    val lastCheckedClipboard: String = "",

    // Local Video Upload state
    val isUploading: Boolean = false,
    val uploadProgress: Float = 0f,
    val uploadedVideoResult: VideoResult? = null,
    val selectedFileUri: Uri? = null,
    val selectedFileName: String? = null,
    val selectedFileSizeMb: Double? = null,

    // Security settings state
    val isAppLockEnabled: Boolean = false,
    val appPin: String = "",
    val isBiometricEnabled: Boolean = false,
    val isAppLocked: Boolean = false,

    // Updates state
    val isUpdateRequired: Boolean = false,
    val latestVersion: String = "",
    val updateDownloadUrl: String = "",
    val isDownloadingUpdate: Boolean = false,
    val updateDownloadProgress: Float = 0f,
    val updateDownloadedBytes: Long = 0L,
    val updateTotalBytes: Long = 0L,
    val downloadedApkPath: String? = null,
    val updateError: String? = null
)

/*
 * Holds the single UI state for a video app and every action that changes it: resolving links or
 * IDs for playback, watching the clipboard, uploading picked files, app lock and theme settings,
 * history, and in-app updates. All screen data lives in one immutable FilesAddaUiState inside a
 * MutableStateFlow. Each action replaces it through update with copy, so fields the action does
 * not touch survive concurrent writers. Network work runs on viewModelScope through the repository
 * and UpdateManager, and each result is written back into the state. Lock and theme choices are
 * read from SharedPreferences at construction and written back whenever they change.
 */
package com.example.ui.viewmodel

import android.app.Application
import android.content.Context
import android.content.res.Configuration
import android.net.Uri
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.example.BuildConfig
import com.example.data.api.FilesAddaApiService
import com.example.data.db.AppDatabase
import com.example.data.model.HistoryEntity
import com.example.data.model.VideoResult
import com.example.data.repository.FilesAddaRepository
import com.example.data.update.DownloadState
import com.example.data.update.UpdateManager
import com.example.util.NetworkUtils
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import java.io.File

/**
 * Kotlin runs property initializers and the two init blocks in source order, so a property used by
 * an init block must be declared above it.
 */
class FilesAddaViewModel(application: Application) : AndroidViewModel(application) {

    /**
     * Assigned once in the first init block, because it needs the database and API service built
     * there.
     */
    private val repository: FilesAddaRepository

    // StateFlow for all UI settings and states
    private val _uiState = MutableStateFlow(FilesAddaUiState())
    val uiState: StateFlow<FilesAddaUiState> = _uiState.asStateFlow()

    // History flow derived from the database
    val historyList: StateFlow<List<HistoryEntity>>

    // Clips the app itself put on the clipboard, so they don't auto-open the player
    private val appGeneratedClips = mutableSetOf<String>()

    /**
     * Declared before the first init block because checkForUpdates, called from that block, uses
     * it; an initializer placed later would still be null at that point.
     */
    private val updateManager = UpdateManager(application)

    init {
        val db = AppDatabase.getDatabase(application)
        val apiService = FilesAddaApiService.create()
        repository = FilesAddaRepository(apiService, db.historyDao(), application)

        // While nobody collects, the list is empty; upstream collection keeps running for 5
        // seconds after the last collector leaves, so a quick resubscription does not restart the
        // database query.
        historyList = repository.historyFlow.stateIn(
            scope = viewModelScope,
            started = SharingStarted.WhileSubscribed(5000),
            initialValue = emptyList()
        )

        // Check for updates in the background
        checkForUpdates()
    }

    /**
     * Sets the update alert fields only; nothing in this class sets showUpdateAlert back to false.
     */
    fun checkForUpdates() {
        viewModelScope.launch {
            val update = updateManager.checkUpdate("https://app-updates.example/app.json")
            // A result is usable only when it is non-null and both its version and download URL
            // are non-blank, so a partial response never raises the alert.
            if (update != null && update.version.isNotBlank() && update.downloadUrl.isNotBlank()) {
                // Current version name from BuildConfig
                val currentVersion = try {
                    BuildConfig.VERSION_NAME
                } catch (e: Exception) {
                    "1.0.5" // Fallback
                }

                // The alert is raised only when UpdateManager reports the remote version as newer
                // than the running one.
                if (updateManager.isUpdateNeeded(currentVersion, update.version)) {
                    _uiState.update {
                        it.copy(
                            showUpdateAlert = true,
                            updateVersion = update.version,
                            updateDownloadUrl = update.downloadUrl
                        )
                    }
                }
            }
        }
    }

    /**
     * Needs checkForUpdates to have stored a download URL first; with a blank URL it does nothing.
     */
    fun startInAppDownload() {
        val downloadUrl = _uiState.value.updateDownloadUrl
        if (downloadUrl.isBlank()) return

        // Resets progress and clears any earlier error before the coroutine starts, so a retry
        // does not show stale values.
        _uiState.update {
            it.copy(
                isDownloadingUpdate = true,
                downloadProgress = 0f,
                downloadError = null
            )
        }

        viewModelScope.launch {
            updateManager.downloadApk(downloadUrl) { downloadState ->
                when (downloadState) {
                    is DownloadState.Downloading -> {
                        _uiState.update {
                            it.copy(
                                isDownloadingUpdate = true,
                                downloadProgress = downloadState.progress,
                                downloadedBytes = downloadState.downloadedBytes,
                                totalDownloadBytes = downloadState.totalBytes
                            )
                        }
                    }
                    is DownloadState.Downloaded -> {
                        // The APK path is stored before triggerApkInstallation runs, because that
                        // method reads the path back from the state.
                        _uiState.update {
                            it.copy(
                                isDownloadingUpdate = false,
                                downloadProgress = 1.0f,
                                downloadedApkPath = downloadState.apkPath
                            )
                        }
                        triggerApkInstallation()
                    }
                    is DownloadState.Error -> {
                        // On failure, progress and byte counts keep their last values and only the
                        // flag and message change.
                        _uiState.update {
                            it.copy(
                                isDownloadingUpdate = false,
                                downloadError = downloadState.message
                            )
                        }
                    }
                    else -> {}
                }
            }
        }
    }

    /**
     * Does nothing when no path is stored or the file no longer exists, so it can be called again
     * later, for example from a retry button.
     */
    fun triggerApkInstallation() {
        val path = _uiState.value.downloadedApkPath ?: return
        val file = File(path)
        if (file.exists()) {
            updateManager.installApk(file)
        }
    }

    // Security settings states
    private val securityPrefs = application.getSharedPreferences("vxplay_security_prefs", Context.MODE_PRIVATE)
    private val themePrefs = application.getSharedPreferences("vxplay_theme_prefs", Context.MODE_PRIVATE)

    /**
     * Runs after the first init block and after both preference fields above are created, since it
     * reads them.
     */
    init {
        val isLockEnabled = securityPrefs.getBoolean("app_lock_enabled", false)
        val pin = securityPrefs.getString("app_pin", "") ?: ""
        val bioEnabled = securityPrefs.getBoolean("biometric_enabled", false)

        // Three outcomes: a stored "dark" gives true, any other stored value gives false, and no
        // stored key gives null, which the theme code treats as following the system.
        val savedDarkMode = if (themePrefs.contains("theme_mode")) {
            themePrefs.getString("theme_mode", null) == "dark"
        } else {
            null // null means follow system
        }

        // The app starts locked only when the lock is enabled and a PIN exists; for example
        // enabled with an empty PIN gives isLocked false.
        _uiState.update {
            it.copy(
                appLockEnabled = isLockEnabled,
                appPin = pin,
                biometricEnabled = bioEnabled,
                isLocked = isLockEnabled && pin.isNotEmpty(),
                isDarkMode = savedDarkMode
            )
        }
    }

    /**
     * Enabling is refused while no PIN is set and an error is shown instead; disabling is always
     * allowed.
     */
    fun setAppLockEnabled(enabled: Boolean) {
        if (enabled && _uiState.value.appPin.isEmpty()) {
            _uiState.update { it.copy(error = "Please set a 4-digit PIN first") }
            return
        }
        securityPrefs.edit().putBoolean("app_lock_enabled", enabled).apply()
        _uiState.update { it.copy(appLockEnabled = enabled) }
    }

    /**
     * Saving a PIN also turns the lock on in both preferences and state, but leaves isLocked
     * unchanged, so the current session stays open.
     */
    fun setAppPin(pin: String) {
        securityPrefs.edit().putString("app_pin", pin).apply()
        _uiState.update {
            it.copy(
                appPin = pin,
                appLockEnabled = true,
                infoMessage = "4-Digit PIN updated successfully"
            )
        }
        // Automatically enable app lock once PIN is set up!
        securityPrefs.edit().putBoolean("app_lock_enabled", true).apply()
    }

    fun setBiometricEnabled(enabled: Boolean) {
        securityPrefs.edit().putBoolean("biometric_enabled", enabled).apply()
        _uiState.update { it.copy(biometricEnabled = enabled) }
    }

    /**
     * Compares against the PIN held in state, which init and setAppPin keep in step with
     * preferences; true clears isLocked, and false leaves the state untouched.
     */
    fun unlockAppWithPin(inputPin: String): Boolean {
        val storedPin = _uiState.value.appPin
        if (inputPin == storedPin) {
            _uiState.update {
                it.copy(isLocked = false)
            }
            return true
        }
        return false
    }

    fun unlockAppWithBiometric() {
        _uiState.update {
            it.copy(isLocked = false)
        }
    }

    fun selectTab(index: Int) {
        _uiState.update {
            it.copy(
                activeTab = index
            )
        }
    }

    fun setHistoryFilter(filter: String) {
        _uiState.update { it.copy(historyFilter = filter) }
    }

    /**
     * Takes the theme currently shown and stores its opposite; after the first toggle the mode is
     * always explicit and no longer null.
     */
    fun toggleDarkMode(currentActiveIsDark: Boolean) {
        val nextDark = !currentActiveIsDark
        _uiState.update { it.copy(isDarkMode = nextDark) }
        themePrefs.edit().putString("theme_mode", if (nextDark) "dark" else "light").apply()
    }

    /**
     * The infix and binds tighter than ==, so the night bits are masked first; when the system is
     * in night mode the result is true, and the toggle switches to light.
     */
    fun toggleDarkMode() {
        val currentVal = _uiState.value.isDarkMode
        // If null (follow system), toggle from the system's current night mode
        toggleDarkMode(currentVal ?: (getApplication<Application>().resources.configuration.uiMode and
            Configuration.UI_MODE_NIGHT_MASK == Configuration.UI_MODE_NIGHT_YES))
    }

    fun clearInfoMessage() {
        _uiState.update { it.copy(infoMessage = null) }
    }

    fun clearError() {
        _uiState.update { it.copy(error = null) }
    }

    // Registers an internal app clip so pasting it won't trigger an auto-open
    fun registerAppGeneratedClip(clip: String) {
        val clipItem = clip.trim()
        if (clipItem.isNotEmpty()) {
            appGeneratedClips.add(clipItem)
            val id = repository.extractCleanId(clipItem)
            if (id.isNotEmpty()) appGeneratedClips.add(id)
            _uiState.update { it.copy(lastCheckedClipboard = clipItem) }
        }
    }

    // Clipboard automatic check hook
    fun checkClipboardInBackground(clipText: String) {
        if (!NetworkUtils.isNetworkAvailable(getApplication())) return

        val clean = clipText.trim()
        if (clean.isEmpty()) return

        // Prevent redundant processing of the exact same clip
        if (clean == _uiState.value.lastCheckedClipboard) return

        // Is this an internally generated clip link already tracked?
        val clipId = repository.extractCleanId(clean)
        if (appGeneratedClips.contains(clean) || (clipId.isNotEmpty() && appGeneratedClips.contains(clipId))) {
            return
        }

        // Is clean text a valid link or ID?
        val isFileAddaLink = clean.contains("vxplayr", ignoreCase = true) ||
                clean.contains("filesadda", ignoreCase = true) ||
                clean.contains("catbox.moe", ignoreCase = true) ||
                clean.startsWith("http://", ignoreCase = true) ||
                clean.startsWith("https://", ignoreCase = true) ||
                clean.startsWith("vxplay://", ignoreCase = true) ||
                clean.startsWith("filesadda://", ignoreCase = true)

        if (!isFileAddaLink) return

        // Attempt auto resolution!
        _uiState.update {
            it.copy(
                lastCheckedClipboard = clean
            )
        }

        viewModelScope.launch {
            _uiState.update { it.copy(isLoading = true) }
            val result = repository.resolveVideo(clean)
            result.onSuccess { videoDetail ->
                _uiState.update {
                    it.copy(
                        isLoading = false,
                        error = null,
                        infoMessage = "Playing copied video",
                        resolvedVideo = videoDetail,
                        activeVideo = videoDetail
                    )
                }
            }.onFailure {
                _uiState.update { it.copy(isLoading = false) }
            }
        }
    }

    // Resolves a link or ID and plays it
    fun resolveAndPlay(inputToResolve: String) {
        if (!NetworkUtils.isNetworkAvailable(getApplication())) {
            _uiState.update { it.copy(error = "Please connect to your Internet connection", isLoading = false, resolvingCleanId = null) }
            return
        }

        val clean = inputToResolve.trim()
        if (clean.isBlank()) {
            _uiState.update { it.copy(error = "Invalid video link", resolvingCleanId = null) }
            return
        }

        viewModelScope.launch {
            // Loading is turned on inside the coroutine, so the two early returns above never
            // leave isLoading set to true.
            _uiState.update { it.copy(isLoading = true, error = null) }
            val result = repository.resolveVideo(clean)
            result.onSuccess { video ->
                _uiState.update {
                    it.copy(
                        isLoading = false,
                        resolvingCleanId = null,
                        error = null,
                        resolvedVideo = video,
                        activeVideo = video
                    )
                }
            }.onFailure { err ->
                _uiState.update {
                    it.copy(
                        isLoading = false,
                        resolvingCleanId = null,
                        error = NetworkUtils.sanitizeErrorMessage(err.message)
                    )
                }
            }
        }
    }

    // Single item history play
    fun playHistoryItem(item: HistoryEntity) {
        if (!NetworkUtils.isNetworkAvailable(getApplication())) {
            _uiState.update { it.copy(error = "Please connect to your Internet connection", resolvingCleanId = null) }
            return
        }

        // When an item is clicked in Recently Played:
        // 1. If it's an upload (ca.), play original link directly
        // 2. If it's a FilesAdda link or legacy, pass cleanId
        val idToResolve = if (item.cleanId.isNotEmpty()) item.cleanId else item.originalUrl

        // Custom check for catbox URL directly
        val input = if (item.sourceType == "ca" || item.originalUrl.contains("catbox")) {
            item.originalUrl
        } else {
            idToResolve
        }

        // Marks which history row is loading; resolveAndPlay clears the marker again once it
        // finishes, whether it succeeds or fails.
        _uiState.update {
            it.copy(
                resolvingCleanId = item.cleanId,
                infoMessage = "Loading video..."
            )
        }
        resolveAndPlay(input)
    }

    // File picker callbacks
    fun selectVideoFile(uri: Uri, name: String?, sizeBytes: Long?) {
        val sizeMB = if (sizeBytes != null && sizeBytes > 0) {
            sizeBytes.toDouble() / (1024 * 1024)
        } else {
            null
        }
        _uiState.update {
            it.copy(
                selectedFileUri = uri,
                selectedFileName = name ?: "video.mp4",
                selectedFileSize = sizeMB,
                uploadResult = null,
                error = null
            )
        }
    }

    fun clearSelectedFile() {
        _uiState.update {
            it.copy(
                selectedFileUri = null,
                selectedFileName = null,
                selectedFileSize = null,
                isUploading = false,
                uploadProgress = 0f,
                uploadResult = null
            )
        }
    }

    /**
     * Needs a file selected by selectVideoFile; without a URI it returns silently.
     */
    fun uploadSelectedVideo() {
        if (!NetworkUtils.isNetworkAvailable(getApplication())) {
            _uiState.update { it.copy(error = "Please connect to your Internet connection", isUploading = false) }
            return
        }

        val uri = _uiState.value.selectedFileUri ?: return

        viewModelScope.launch {
            _uiState.update {
                it.copy(
                    isUploading = true,
                    uploadProgress = 0f,
                    error = null,
                    uploadResult = null
                )
            }

            // The progress callback writes straight into the state, so each reported fraction
            // reaches the upload screen.
            val result = repository.uploadVideoToCatbox(uri) { progress ->
                _uiState.update { it.copy(uploadProgress = progress) }
            }

            // The uploaded result goes into uploadResult only; unlike resolveAndPlay, it is not
            // set as activeVideo, so playback does not start.
            result.onSuccess { uploadedVideo ->
                // Upload completed: show the result without auto-playing it
                _uiState.update {
                    it.copy(
                        isUploading = false,
                        uploadProgress = 1.0f,
                        infoMessage = "Video uploaded successfully!",
                        uploadResult = uploadedVideo
                    )
                }
            }.onFailure { err ->
                _uiState.update {
                    it.copy(
                        isUploading = false,
                        error = NetworkUtils.sanitizeErrorMessage(err.message)
                    )
                }
            }
        }
    }

    /**
     * Plays an already resolved result without a network call.
     */
    fun playDirect(videoResult: VideoResult) {
        _uiState.update { it.copy(resolvedVideo = videoResult, activeVideo = videoResult) }
    }

    fun closePlayer() {
        _uiState.update { it.copy(activeVideo = null) }
    }

    // Deep link resolver
    fun handleDeepLink(rawLinkOrId: String) {
        val cleanId = rawLinkOrId.trim()
        if (cleanId.isEmpty()) return

        _uiState.update { it.copy(isLoading = true, infoMessage = "Opening video...") }
        resolveAndPlay(cleanId)
    }

    /**
     * The confirmation message is set only after the repository call returns; historyList then
     * picks up the change from the database flow.
     */
    fun deleteHistory(id: Long) {
        viewModelScope.launch {
            repository.deleteHistory(id)
            _uiState.update { it.copy(infoMessage = "Item removed from history") }
        }
    }

    fun clearAllHistory() {
        viewModelScope.launch {
            repository.clearAllHistory()
            _uiState.update { it.copy(infoMessage = "All history cleared") }
        }
    }

    /**
     * Falls back to the raw input when no ID can be extracted, so callers always get a non-empty
     * value for non-empty input.
     */
    fun getCleanId(urlOrId: String): String {
        return repository.extractCleanId(urlOrId).ifEmpty { urlOrId }
    }

    fun getShareUrl(cleanId: String, sourceType: String): String {
        return repository.getShareUrl(cleanId, sourceType)
    }
}

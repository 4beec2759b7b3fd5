package com.example

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Intent
import android.hardware.biometrics.BiometricPrompt
import android.net.Uri
import android.os.Bundle
import android.os.CancellationSignal
import android.provider.OpenableColumns
import androidx.activity.ComponentActivity
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FilterChip
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Switch
import androidx.compose.material3.Tab
import androidx.compose.material3.TabRow
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.lifecycle.ViewModelProvider
import com.example.ui.player.VideoPlayerScreen
import com.example.ui.viewmodel.FilesAddaUiState
import com.example.ui.viewmodel.FilesAddaViewModel
import kotlinx.coroutines.delay

class MainActivity : ComponentActivity() {

    private val viewModel by lazy { ViewModelProvider(this)[FilesAddaViewModel::class.java] }

    private val clipboard get() = getSystemService(CLIPBOARD_SERVICE) as ClipboardManager

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (savedInstanceState == null) openDeepLink(intent)
        setContent {
            val state by viewModel.uiState.collectAsState()
            val dark = state.isDarkMode ?: isSystemInDarkTheme()
            MaterialTheme(colorScheme = if (dark) darkColorScheme() else lightColorScheme()) {
                Surface(Modifier.fillMaxSize()) {
                    val activeVideo = state.activeVideo
                    when {
                        state.isLocked -> LockScreen(state)
                        activeVideo != null -> VideoPlayerScreen(activeVideo, onClose = viewModel::closePlayer)
                        else -> AppScreen(state, dark)
                    }
                }
            }
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        openDeepLink(intent)
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        if (!hasFocus) return
        val clip = clipboard.primaryClip ?: return
        if (clip.itemCount > 0) clip.getItemAt(0).text?.let { viewModel.checkClipboardInBackground(it.toString()) }
    }

    private fun openDeepLink(intent: Intent?) {
        if (intent?.action == Intent.ACTION_VIEW) intent.dataString?.let(viewModel::handleDeepLink)
    }

    private fun copyLink(link: String) {
        clipboard.setPrimaryClip(ClipData.newPlainText("link", link))
        viewModel.registerAppGeneratedClip(link)
    }

    private fun showBiometricPrompt() {
        BiometricPrompt.Builder(this)
            .setTitle("Unlock")
            .setNegativeButton("Cancel", mainExecutor) { _, _ -> }
            .build()
            .authenticate(CancellationSignal(), mainExecutor, object : BiometricPrompt.AuthenticationCallback() {
                override fun onAuthenticationSucceeded(result: BiometricPrompt.AuthenticationResult?) {
                    viewModel.unlockAppWithBiometric()
                }
            })
    }

    private fun selectVideo(uri: Uri) {
        var name: String? = null
        var size: Long? = null
        contentResolver.query(uri, null, null, null, null)?.use { cursor ->
            if (cursor.moveToFirst()) {
                name = cursor.getString(cursor.getColumnIndexOrThrow(OpenableColumns.DISPLAY_NAME))
                size = cursor.getLong(cursor.getColumnIndexOrThrow(OpenableColumns.SIZE))
            }
        }
        viewModel.selectVideoFile(uri, name ?: uri.lastPathSegment, size)
    }

    @Composable
    private fun AppScreen(state: FilesAddaUiState, dark: Boolean) {
        Column(Modifier.fillMaxSize()) {
            TabRow(selectedTabIndex = state.activeTab) {
                listOf("Home", "History", "Upload", "Settings").forEachIndexed { index, title ->
                    Tab(selected = index == state.activeTab, onClick = { viewModel.selectTab(index) }, text = { Text(title) })
                }
            }
            Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                if (state.showUpdateAlert) UpdateAlert(state)
                state.error?.let { message ->
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Text(message, color = MaterialTheme.colorScheme.error, modifier = Modifier.weight(1f))
                        TextButton(onClick = viewModel::clearError) { Text("OK") }
                    }
                }
                state.infoMessage?.let { message ->
                    Text(message)
                    LaunchedEffect(message) {
                        delay(3000)
                        viewModel.clearInfoMessage()
                    }
                }
                when (state.activeTab) {
                    0 -> HomeTab(state)
                    1 -> HistoryTab(state)
                    2 -> UploadTab(state)
                    else -> SettingsTab(state, dark)
                }
            }
        }
    }

    @Composable
    private fun UpdateAlert(state: FilesAddaUiState) {
        Card(Modifier.fillMaxWidth()) {
            Column(Modifier.padding(12.dp)) {
                Text("Update ${state.updateVersion} is available")
                when {
                    state.downloadedApkPath != null -> Button(onClick = viewModel::triggerApkInstallation) { Text("Install") }
                    state.isDownloadingUpdate -> {
                        LinearProgressIndicator(progress = { state.downloadProgress }, modifier = Modifier.fillMaxWidth())
                        Text("${state.downloadedBytes / 1024} of ${state.totalDownloadBytes / 1024} KB")
                    }
                    else -> Button(onClick = viewModel::startInAppDownload) { Text("Download") }
                }
                state.downloadError?.let { Text(it, color = MaterialTheme.colorScheme.error) }
            }
        }
    }

    @Composable
    private fun HomeTab(state: FilesAddaUiState) {
        var link by rememberSaveable { mutableStateOf("") }
        OutlinedTextField(link, { link = it }, label = { Text("Video link or ID") }, singleLine = true, modifier = Modifier.fillMaxWidth())
        Button(onClick = { viewModel.resolveAndPlay(link) }, enabled = !state.isLoading) { Text("Play") }
        if (state.isLoading) CircularProgressIndicator()
    }

    @Composable
    private fun HistoryTab(state: FilesAddaUiState) {
        val history by viewModel.historyList.collectAsState()
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
            (listOf("ALL") + history.map { it.sourceType }.distinct()).forEach { kind ->
                val label = when (kind) { "ca" -> "Uploads"; "vx" -> "Links"; else -> kind }
                FilterChip(selected = state.historyFilter == kind, onClick = { viewModel.setHistoryFilter(kind) }, label = { Text(label) })
            }
            TextButton(onClick = viewModel::clearAllHistory) { Text("Clear all") }
        }
        LazyColumn {
            items(history.filter { state.historyFilter == "ALL" || it.sourceType == state.historyFilter }, key = { it.id }) { item ->
                Column(Modifier.padding(vertical = 4.dp)) {
                    Text(item.fileName)
                    Text(item.originalUrl, style = MaterialTheme.typography.bodySmall)
                    Row {
                        TextButton(onClick = { viewModel.playHistoryItem(item) }) { Text("Play") }
                        TextButton(onClick = {
                            copyLink(viewModel.getShareUrl(viewModel.getCleanId(item.originalUrl), item.sourceType))
                        }) { Text("Copy link") }
                        TextButton(onClick = { viewModel.deleteHistory(item.id) }) { Text("Delete") }
                    }
                }
            }
        }
    }

    @Composable
    private fun UploadTab(state: FilesAddaUiState) {
        val picker = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri -> uri?.let(::selectVideo) }
        Button(onClick = { picker.launch("video/*") }, enabled = !state.isUploading) { Text("Pick video") }
        state.selectedFileName?.let { name ->
            Text(state.selectedFileSize?.let { "$name (%.2f MB)".format(it) } ?: name)
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                Button(onClick = viewModel::uploadSelectedVideo, enabled = !state.isUploading) { Text("Upload now") }
                TextButton(onClick = viewModel::clearSelectedFile) { Text("Clear") }
            }
        }
        if (state.isUploading) LinearProgressIndicator(progress = { state.uploadProgress }, modifier = Modifier.fillMaxWidth())
        state.uploadResult?.let { video ->
            Text(video.shareUrl)
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                Button(onClick = { copyLink(video.shareUrl) }) { Text("Copy link") }
                Button(onClick = { viewModel.playDirect(video) }) { Text("Play") }
            }
        }
    }

    @Composable
    private fun SettingsTab(state: FilesAddaUiState, dark: Boolean) {
        var pin by rememberSaveable { mutableStateOf("") }
        PinField(pin) { pin = it }
        Button(onClick = { viewModel.setAppPin(pin); pin = "" }, enabled = pin.length == 4) { Text("Set PIN") }
        SettingSwitch("App lock", state.appLockEnabled, viewModel::setAppLockEnabled)
        SettingSwitch("Biometric unlock", state.biometricEnabled, viewModel::setBiometricEnabled)
        SettingSwitch("Dark mode", dark) { viewModel.toggleDarkMode(dark) }
    }

    @Composable
    private fun SettingSwitch(label: String, checked: Boolean, onChange: (Boolean) -> Unit) {
        Row(Modifier.fillMaxWidth().toggleable(checked, onValueChange = onChange), verticalAlignment = Alignment.CenterVertically) {
            Text(label, Modifier.weight(1f))
            Switch(checked = checked, onCheckedChange = null)
        }
    }

    @Composable
    private fun PinField(pin: String, onChange: (String) -> Unit) {
        OutlinedTextField(
            pin, { if (it.length <= 4 && it.all(Char::isDigit)) onChange(it) },
            label = { Text("4-digit PIN") }, singleLine = true,
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.NumberPassword),
            visualTransformation = PasswordVisualTransformation(),
        )
    }

    @Composable
    private fun LockScreen(state: FilesAddaUiState) {
        var pin by rememberSaveable { mutableStateOf("") }
        var wrongPin by rememberSaveable { mutableStateOf(false) }
        Column(Modifier.fillMaxSize().padding(32.dp), Arrangement.spacedBy(12.dp, Alignment.CenterVertically), Alignment.CenterHorizontally) {
            Text("App locked", style = MaterialTheme.typography.headlineSmall)
            PinField(pin) { pin = it }
            Button(onClick = { wrongPin = !viewModel.unlockAppWithPin(pin); pin = "" }) { Text("Unlock") }
            if (wrongPin) Text("Wrong PIN", color = MaterialTheme.colorScheme.error)
            if (state.biometricEnabled) TextButton(onClick = ::showBiometricPrompt) { Text("Use biometric") }
        }
    }
}

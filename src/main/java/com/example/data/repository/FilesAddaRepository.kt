package com.example.data.repository

import android.app.Application
import android.net.Uri
import com.example.data.api.FilesAddaApiService
import com.example.data.api.FilesAddaApiService.Companion.httpClient
import com.example.data.api.FilesAddaApiService.Companion.serverUrl
import com.example.data.db.HistoryDao
import com.example.data.model.HistoryEntity
import com.example.data.model.VideoResult
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.Request
import okhttp3.RequestBody
import okio.BufferedSink
import okio.source

class FilesAddaRepository(
    private val apiService: FilesAddaApiService,
    private val historyDao: HistoryDao,
    private val application: Application,
) {
    val historyFlow: Flow<List<HistoryEntity>> = historyDao.getAllHistory()

    /** The video ID in a link (its id query, last path segment, or the host of a vxplay:// link), or a bare ID. */
    fun extractCleanId(text: String): String {
        val clean = text.trim()
        val link = if ("://" in clean || '/' !in clean) clean else "https://$clean"
        if ("://" !in link) return if (link.any { it.isWhitespace() }) "" else link
        val uri = Uri.parse(link)
        val host = if (uri.scheme == "vxplay" || uri.scheme == "filesadda") uri.host else null
        return (uri.getQueryParameter("id") ?: uri.lastPathSegment ?: host).orEmpty()
    }

    fun getShareUrl(cleanId: String, sourceType: String): String =
        if (sourceType == "ca") serverUrl(FILE_HOST) + cleanId else SHARE_HOST + cleanId

    /** A file-host link plays as it is; anything else is asked of the server by its clean ID. */
    suspend fun resolveVideo(input: String): Result<VideoResult> = runCatching {
        val link = input.trim()
        val video = if (link.contains("catbox.moe") || link.startsWith(serverUrl(FILE_HOST))) {
            fileHostVideo(link, link.substringAfterLast('/'))
        } else {
            val cleanId = extractCleanId(link)
            require(cleanId.isNotEmpty()) { "Invalid video link" }
            val response = apiService.resolveVideo(cleanId)
            val videoUrl = response.videoUrl
            if (response.ok != true || videoUrl.isNullOrBlank()) {
                error(response.message ?: response.error ?: "Video not found")
            }
            VideoResult(cleanId, link, videoUrl, videoUrl.substringAfterLast('/'), "vx", getShareUrl(cleanId, "vx"))
        }
        saveToHistory(video)
    }

    /** Posts the picked file as catbox.moe's file API takes it; the answer is the file's URL. */
    suspend fun uploadVideoToCatbox(uri: Uri, onProgress: (Float) -> Unit): Result<VideoResult> = runCatching {
        val fileName = uri.lastPathSegment?.substringAfterLast('/') ?: "video.mp4"
        val fileUrl = withContext(Dispatchers.IO) {
            val resolver = application.contentResolver
            val size = resolver.openFileDescriptor(uri, "r")!!.use { it.statSize }
            // Streams the file from its provider, so a large video never sits in memory whole
            val fileBody = object : RequestBody() {
                override fun contentType() = "video/mp4".toMediaType()
                override fun contentLength() = size
                override fun writeTo(sink: BufferedSink) {
                    resolver.openInputStream(uri)!!.source().use { source ->
                        var sent = 0L
                        while (true) {
                            val count = source.read(sink.buffer, CHUNK)
                            if (count < 0) break
                            sink.emit()
                            sent += count
                            onProgress(if (size > 0) sent.toFloat() / size else 0f)
                        }
                    }
                }
            }
            val body = MultipartBody.Builder().setType(MultipartBody.FORM)
                .addFormDataPart("reqtype", "fileupload")
                .addFormDataPart("fileToUpload", fileName, fileBody)
                .build()
            val request = Request.Builder().url(serverUrl(UPLOAD_URL)).post(body).build()
            httpClient.newCall(request).execute().use { response ->
                val text = response.body?.string().orEmpty().trim()
                check(response.isSuccessful && text.startsWith("http")) { text.ifEmpty { "Upload refused" } }
                text
            }
        }
        saveToHistory(fileHostVideo(fileUrl, fileName))
    }

    suspend fun deleteHistory(id: Long) = historyDao.deleteHistoryById(id)

    suspend fun clearAllHistory() = historyDao.clearAllHistory()

    private fun fileHostVideo(url: String, fileName: String): VideoResult {
        val cleanId = extractCleanId(url)
        return VideoResult(cleanId, url, url, fileName, "ca", getShareUrl(cleanId, "ca"), isUploaded = true)
    }

    /** Keeps one history row a video: older rows of the same clean ID or link go first. */
    private suspend fun saveToHistory(video: VideoResult): VideoResult {
        historyDao.deleteByCleanIdOrUrl(video.cleanId, video.originalUrl)
        historyDao.insertHistory(
            HistoryEntity(
                cleanId = video.cleanId, originalUrl = video.originalUrl, videoUrl = video.videoUrl,
                fileName = video.fileName, sourceType = video.sourceType, shareUrl = video.shareUrl,
                isUploaded = video.isUploaded, timestamp = video.timestamp,
            )
        )
        return video
    }

    private companion object {
        const val FILE_HOST = "https://files.catbox.moe/"
        const val UPLOAD_URL = "https://catbox.moe/user/api.php"
        const val SHARE_HOST = "https://vxplayr.example/v/"
        const val CHUNK = 64 * 1024L
    }
}

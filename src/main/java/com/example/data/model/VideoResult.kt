/*
 * Carries one resolved video's URLs, file name and upload state; it has HistoryEntity's fields
 * without the id.
 */
package com.example.data.model

data class VideoResult(
    val cleanId: String = "",
    val originalUrl: String,
    val videoUrl: String,
    val fileName: String,
    val sourceType: String = "vx",
    val shareUrl: String = "",
    val isUploaded: Boolean = false,
    val timestamp: Long = System.currentTimeMillis()
)

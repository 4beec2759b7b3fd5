/*
 * Holds one history record of a source URL, resolved video URL, file name and upload state,
 * timestamped at creation.
 */
package com.example.data.model

data class HistoryEntity(
    val id: Long = 0,
    val cleanId: String = "",
    val originalUrl: String,
    val videoUrl: String,
    val fileName: String,
    val sourceType: String = "vx",
    val shareUrl: String = "",
    val isUploaded: Boolean = false,
    val timestamp: Long = System.currentTimeMillis()
)

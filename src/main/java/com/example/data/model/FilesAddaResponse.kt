/*
 * Holds the ok flag, video URL, message and error parsed from a JSON response; every field is
 * nullable.
 */
package com.example.data.model

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class FilesAddaResponse(
    @param:Json(name = "ok") val ok: Boolean? = false,
    @param:Json(name = "videoUrl") val videoUrl: String? = null,
    @param:Json(name = "message") val message: String? = null,
    @param:Json(name = "error") val error: String? = null
)

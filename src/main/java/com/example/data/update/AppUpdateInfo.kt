/*
 * Holds update metadata that Moshi reads from the JSON keys version and download_url; a missing
 * key takes the Kotlin default shown.
 */
package com.example.data.update

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class AppUpdateInfo(
    @Json(name = "version") val version: String = "1.0.0",
    @Json(name = "download_url") val downloadUrl: String = "",
)

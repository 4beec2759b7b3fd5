package com.example.data.api

import com.example.data.model.FilesAddaResponse
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.converter.moshi.MoshiConverterFactory
import retrofit2.http.GET
import retrofit2.http.Query

/** The video-link server: asks for the stream of a video ID. */
interface FilesAddaApiService {
    @GET("api/video")
    suspend fun resolveVideo(@Query("id") id: String): FilesAddaResponse

    companion object {
        private const val BASE_URL = "https://api.filesadda.example/"

        /**
         * The system property filesadda.server (set by runs and tests on a development machine, unset on a
         * phone) points every server address of the app at that one server, keeping each address's path.
         */
        fun serverUrl(url: String): String {
            val server = System.getProperty("filesadda.server") ?: return url
            return server.trimEnd('/') + "/" + url.substringAfter("://").substringAfter('/', "")
        }

        /** The one HTTP client of the app: API calls, uploads and update downloads share its connections. */
        val httpClient = OkHttpClient()

        fun create(): FilesAddaApiService = Retrofit.Builder()
            .baseUrl(serverUrl(BASE_URL))
            .client(httpClient)
            .addConverterFactory(MoshiConverterFactory.create())
            .build()
            .create(FilesAddaApiService::class.java)
    }
}

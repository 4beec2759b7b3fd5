/*
 * Converts FilesAddaResponse to and from a JSON object keyed ok, videoUrl, message and error.
 * fromJson records which keys appeared in a bitmask, then builds the object either directly or
 * through the cached default-arguments constructor, so absent keys take their Kotlin defaults;
 * toJson writes all four keys in order.
 */
package com.example.data.model

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

/**
 * Generated JSON adapter for [FilesAddaResponse].
 */
class FilesAddaResponseJsonAdapter(moshi: Moshi) : JsonAdapter<FilesAddaResponse>() {

    /**
     * Indices here are the values selectName returns, so this order must match the when branches
     * in fromJson.
     */
    private val options: JsonReader.Options = JsonReader.Options.of(
        "ok",
        "videoUrl",
        "message",
        "error"
    )

    private val nullableBooleanAdapter: JsonAdapter<Boolean?> = moshi.adapter(
        Boolean::class.javaObjectType,
        emptySet(),
        "ok"
    )

    private val nullableStringAdapter: JsonAdapter<String?> = moshi.adapter(
        String::class.java,
        emptySet(),
        "videoUrl"
    )

    override fun toString(): String {
        return buildString(39) {
            append("GeneratedJsonAdapter(").append("FilesAddaResponse").append(')')
        }
    }

    /**
     * Caches the reflective constructor lookup; concurrent first calls may each perform the
     * lookup, which only repeats the work.
     */
    @Volatile
    private var constructorRef: Constructor<FilesAddaResponse>? = null

    override fun fromJson(reader: JsonReader): FilesAddaResponse {
        var ok: Boolean? = null
        var videoUrl: String? = null
        var message: String? = null
        var error: String? = null
        // Starts with every bit set; each key read clears its own bit (ok bit 0, videoUrl 1,
        // message 2, error 3), and a bit left set means use the default.
        var mask0 = -1
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                -1 -> {
                    // Unknown keys are skipped together with their values instead of failing the
                    // parse.
                    reader.skipName()
                    reader.skipValue()
                }
                0 -> { ok = nullableBooleanAdapter.fromJson(reader); mask0 = mask0 and -2 }
                1 -> { videoUrl = nullableStringAdapter.fromJson(reader); mask0 = mask0 and -3 }
                2 -> { message = nullableStringAdapter.fromJson(reader); mask0 = mask0 and -5 }
                3 -> { error = nullableStringAdapter.fromJson(reader); mask0 = mask0 and -9 }
            }
        }
        reader.endObject()

        // -16 means bits 0 to 3 are all cleared, so all four keys were present. Example: only ok
        // and videoUrl give -1 and -2 and -3 = -4, so message and error take defaults.
        if (mask0 == -16) {
            return FilesAddaResponse(ok, videoUrl, message, error)
        }

        val localConstructor = constructorRef ?: FilesAddaResponse::class.java.getDeclaredConstructor(
            Boolean::class.javaObjectType,
            String::class.java,
            String::class.java,
            String::class.java,
            Int::class.javaPrimitiveType,
            Util.DEFAULT_CONSTRUCTOR_MARKER
        ).also { constructorRef = it }

        return localConstructor.newInstance(
            ok,
            videoUrl,
            message,
            error,
            mask0,
            null
        )
    }

    override fun toJson(writer: JsonWriter, value: FilesAddaResponse?) {
        if (value == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("ok")
        nullableBooleanAdapter.toJson(writer, value.ok)
        writer.name("videoUrl")
        nullableStringAdapter.toJson(writer, value.videoUrl)
        writer.name("message")
        nullableStringAdapter.toJson(writer, value.message)
        writer.name("error")
        nullableStringAdapter.toJson(writer, value.error)
        writer.endObject()
    }
}

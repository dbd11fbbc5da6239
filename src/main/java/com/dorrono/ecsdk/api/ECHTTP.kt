/*
 * Sends JSON posts and multipart media uploads with OkHttp and enqueues each call with the
 * Callback set through setCallback. Each post or upload builds its request, resets firstUpdate,
 * then replaces the client with one whose network interceptor wraps every response body in
 * ECProgressResponseBody along with the current progressCallback. The default progress callback
 * only logs, and setProgressCallback replaces it for later calls. setCallback must run before the
 * first post or upload, because callback is lateinit and reading it unset throws.
 */
package com.dorrono.ecsdk.api

import com.dorrono.ecsdk.api.model.event.ECMediaData
import com.google.gson.JsonObject

import java.io.File

import okhttp3.Call
import okhttp3.Callback
import okhttp3.Interceptor
import okhttp3.MediaType
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.asRequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response

import timber.log.Timber

internal class ECHTTP {
    private var client = OkHttpClient()
    /**
     * Logs the content length once per request, guarded by firstUpdate, then each byte count. A
     * contentLength of -1 means the length is unknown, so no percentage is logged. The percentage
     * uses whole-number division: 512 of 2048 bytes logs 25%.
     */
    private var progressCallback: ProgressCallback =
        ProgressCallback { bytesRead, contentLength, done ->
            if (done) {
                Timber.d("completed")
            } else {
                if (firstUpdate) {
                    firstUpdate = false
                    if (contentLength == -1L) {
                        Timber.d("content-length: unknown")
                    } else {
                        Timber.d("content-length: %d\n", contentLength)
                    }
                }
                Timber.d("Bytes Read: %d\n", bytesRead)
                if (contentLength != -1L) {
                    Timber.d("%d%% done\n", 100 * bytesRead / contentLength)
                }
            }
        }
    /**
     * Shared by post and upload, and both reset it before enqueueing, so calls that overlap share
     * one flag.
     */
    private var firstUpdate = true

    fun post(url: String, jsonObject: JsonObject): Call {
        val JSON: MediaType? = "application/json; charset=utf-8".toMediaType()
        val body: RequestBody = jsonObject.toString().toRequestBody(JSON)
        val request: Request = Request.Builder()
            .url(url)
            .post(body)
            .build()

        // Reset before the new call so the content-length line is logged again for this response.
        firstUpdate = true
        client = OkHttpClient.Builder()
            .addNetworkInterceptor(Interceptor { chain ->
                val originalResponse: Response = chain.proceed(chain.request())
                originalResponse.newBuilder()
                    .body(
                        ECProgressResponseBody(
                            originalResponse.body,
                            progressCallback
                        )
                    )
                    .build()
            })
            .build()
        val call: Call = client.newCall(request)
        call.enqueue(callback)
        return call
    }

    fun upload(url: String, jsonObject: JsonObject, mediaData: ECMediaData): Call {
        var MEDIA: MediaType? = "image/jpeg".toMediaType()
        // These defaults describe a JPEG photo. Any type other than audio or video, null included,
        // keeps them.
        var filename = "ImageFile.jpg"
        var medianame = "photo"
        val type: String? = mediaData.type
        if (type == "audio") {
            filename = "AudioFile.mp3"
            medianame = "audio"
            MEDIA = "audio/*".toMediaType()
        } else if (type == "video") {
            filename = "VideoFile.mp4"
            medianame = "videofile"
            MEDIA = "video/mp4".toMediaType()
        }
        val builder: MultipartBody.Builder = MultipartBody.Builder()
            .setType(MultipartBody.FORM)
            .addFormDataPart(
                medianame,
                filename,
                File(mediaData.localUrl).asRequestBody(MEDIA)
            )
        // Each JSON entry becomes a text form field through asString, so the values must be
        // primitives, because Gson throws for nested objects and JSON null.
        for (key in jsonObject.keySet()) {
            builder.addFormDataPart(key, jsonObject.get(key).asString)
        }
        val body = builder.build()
        val request: Request = Request.Builder()
            .url(url)
            .post(body)
            .build()

        firstUpdate = true
        client = OkHttpClient.Builder()
            .addNetworkInterceptor(Interceptor { chain ->
                val originalResponse: Response = chain.proceed(chain.request())
                originalResponse.newBuilder()
                    .body(
                        ECProgressResponseBody(
                            originalResponse.body,
                            progressCallback
                        )
                    )
                    .build()
            })
            .build()
        val call: Call = client.newCall(request)
        call.enqueue(callback)
        return call
    }

    private lateinit var callback: Callback

    fun setCallback(callback: Callback) {
        this.callback = callback
    }

    fun setProgressCallback(progressCallback: ProgressCallback) {
        this.progressCallback = progressCallback
    }
}

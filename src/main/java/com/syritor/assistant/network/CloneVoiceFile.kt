/*
 * Sends a voice name, gender and recorded audio file as a multipart form on the IO dispatcher,
 * authorized with the stored bearer token, and returns the server's parsed JSON reply.
 */
package com.syritor.assistant.network

import java.io.File

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.Request
import okhttp3.RequestBody.Companion.asRequestBody

/**
 * 复刻音色 — multipart 上传:
 *  · name   (音色名)
 *  · gender (性别)
 *  · style  (固定描述)
 *  · audio  (用户录音, audio/mp4)
 */
suspend fun ApiClient.cloneVoiceFile(
    name: String,
    gender: String,
    audioFile: File
): org.json.JSONObject = withContext(Dispatchers.IO) {
    // The style field is a fixed description, and the audio part keeps the file's own name and is
    // sent as audio/mp4.
    val multipart = MultipartBody.Builder().setType(MultipartBody.FORM)
        .addFormDataPart("name", name)
        .addFormDataPart("gender", gender)
        .addFormDataPart("style", "门店手机录音复刻音色")
        .addFormDataPart("audio", audioFile.name,
            audioFile.asRequestBody("audio/mp4".toMediaType()))
        .build()
    val req = Request.Builder()
        .url(fullUrl("/api/store/voices/clone"))
        .header("Authorization", "Bearer ${prefs.authToken}")
        .post(multipart).build()
    client.newCall(req).execute().use { resp ->
        val txt = resp.body?.string().orEmpty()
        // A body that is not valid JSON becomes null instead of throwing.
        val j = runCatching { org.json.JSONObject(txt) }.getOrNull()
        if (!resp.isSuccessful) {
            // The status-code message is used when the body has no "detail".
            throw IllegalStateException(j?.optString("detail")?.ifEmpty { null } ?: "克隆上传失败 (${resp.code})")
        }
        // A successful reply with an empty or non-JSON body returns an empty JSONObject, never
        // null.
        j ?: org.json.JSONObject()
    }
}

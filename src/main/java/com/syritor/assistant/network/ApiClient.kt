/*
 * Wraps the store backend's HTTP API. Each call builds a JSON or multipart request, sends it with
 * OkHttp on the IO dispatcher, and returns the parsed JSON reply. On failure it throws
 * ApiException, which carries the status code and the server's "detail" text. Most endpoints go
 * through executeJson, which uses fullUrl to resolve paths against the server address in prefs and
 * attaches the stored bearer token. login and fetchProfile copy the returned store, voices and
 * rules into prefs, and several write calls then call fetchProfile to refresh that copy. Uploads
 * use a client with longer timeouts, and audio and video downloads are cached under names hashed
 * from their URL.
 */
package com.syritor.assistant.network

import android.content.Context
import android.net.Uri
import android.provider.OpenableColumns
import com.syritor.assistant.prefs.PrefsManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.asRequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject
import java.io.File
import java.security.MessageDigest
import java.util.concurrent.TimeUnit

/**
 * Takes the application context from the passed context, so the client keeps no reference to an
 * Activity or other short-lived context.
 */
class ApiClient(context: Context) {

    private val appCtx = context.applicationContext
    /**
     * Every request reads the server address, bearer token and device id from here. login and the
     * refresh calls write cached store, voices and rules JSON back into it.
     */
    internal val prefs = PrefsManager(appCtx)

    private val jsonMedia = "application/json; charset=utf-8".toMediaType()

    /**
     * Used for JSON calls, voice cloning and both downloads. Reads may take up to 60 s, which
     * leaves room for slow server-side work such as script generation.
     */
    internal val client: OkHttpClient = OkHttpClient.Builder()
        .connectTimeout(12, TimeUnit.SECONDS)
        .readTimeout(60, TimeUnit.SECONDS)
        .writeTimeout(30, TimeUnit.SECONDS)
        .build()

    /**
     * Created on first access, with mkdirs so the folder exists before any file is written. File
     * names come from sha256Short of the requested URL.
     */
    internal val audioCacheDir by lazy {
        File(appCtx.cacheDir, "audio_cache").apply { mkdirs() }
    }

    /**
     * Same lazy creation as audioCacheDir. It holds downloaded videos named by a URL hash plus
     * ".mp4".
     */
    internal val videoCacheDir by lazy {
        File(appCtx.cacheDir, "video_outputs").apply { mkdirs() }
    }

    /**
     * Only uploadVideoClipUri uses this client. Its 120 s read and write timeouts allow large
     * video bodies to be sent and processed.
     */
    internal val uploadClient: OkHttpClient = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(120, TimeUnit.SECONDS)
        .writeTimeout(120, TimeUnit.SECONDS)
        .build()

    // Relative paths are resolved against the configured server address.
    internal fun fullUrl(path: String): String {
        return if (path.startsWith("http://") || path.startsWith("https://")) {
            path
        } else {
            prefs.serverUrl + if (path.startsWith("/")) path else "/$path"
        }
    }

    /**
     * Every JSON endpoint here funnels through this method. It runs on Dispatchers.IO because
     * execute() blocks the thread. A non-2xx reply throws ApiException with the server's "detail"
     * text, or a fallback message containing the status code. A 2xx reply whose body is empty or
     * not a JSON object yields an empty JSONObject rather than an error.
     */
    private suspend fun executeJson(
        method: String,
        path: String,
        bodyObj: JSONObject? = null,
        requireAuth: Boolean = true,
    ): JSONObject = withContext(Dispatchers.IO) {
        val url = fullUrl(path)
        val req = Request.Builder().url(url)
        // The header is added only for authenticated calls with a non-blank token. With no token
        // the request still goes out and the server decides the result.
        if (requireAuth) {
            val token = prefs.authToken
            if (token.isNotBlank()) {
                req.header("Authorization", "Bearer $token")
            }
        }
        // bodyObj is null for GET and DELETE calls. POST and PUT fall back to "{}" because OkHttp
        // requires a body for those methods.
        val body = bodyObj?.toString()?.toRequestBody(jsonMedia)
        // Any method string other than these four leaves the builder's default, which is GET.
        when (method) {
            "GET" -> req.get()
            "POST" -> req.post(body ?: "{}".toRequestBody(jsonMedia))
            "PUT" -> req.put(body ?: "{}".toRequestBody(jsonMedia))
            "DELETE" -> req.delete()
        }
        // use closes the response even when ApiException is thrown inside.
        client.newCall(req.build()).execute().use { resp ->
            val text = resp.body?.string().orEmpty()
            // runCatching turns a non-JSON body, such as an HTML error page, into null instead of
            // a parse exception.
            val json = runCatching { JSONObject(text) }.getOrNull()
            if (!resp.isSuccessful) {
                val detail = json?.optString("detail").orEmpty()
                    .ifBlank { "请求失败 (${resp.code})" }
                throw ApiException(resp.code, detail)
            }
            json ?: JSONObject()
        }
    }

    /**
     * The server URL is saved before the request so that fullUrl resolves the login path against
     * the new address. The call is sent without a token.
     */
    suspend fun login(serverUrl: String, account: String, password: String): JSONObject {
        prefs.serverUrl = serverUrl
        val body = JSONObject()
            .put("account", account.trim())
            .put("password", password)
            .put("device_id", prefs.deviceId)
        val result = executeJson("POST", "/api/store/login", body, requireAuth = false)
        // optString yields "" when the reply has no token, so the stored token is replaced by an
        // empty string.
        prefs.authToken = result.optString("token")
        // Each cached value is overwritten only when its key is present, so a reply without
        // "voices" keeps the previous voices.
        result.optJSONObject("store")?.let { prefs.storeJson = it.toString() }
        result.optJSONArray("voices")?.let { prefs.voicesJson = it.toString() }
        // Only the nested douyin_rules.rules object is cached, not the wrapper around it.
        result.optJSONObject("douyin_rules")?.optJSONObject("rules")?.let {
            prefs.douyinRulesJson = it.toString()
        }
        return result
    }

    /**
     * Applies the same cache updates as login, except the token. Many write calls below use it to
     * refresh prefs.
     */
    suspend fun fetchProfile(): JSONObject {
        val result = executeJson("GET", "/api/store/profile")
        result.optJSONObject("store")?.let { prefs.storeJson = it.toString() }
        result.optJSONArray("voices")?.let { prefs.voicesJson = it.toString() }
        result.optJSONObject("douyin_rules")?.optJSONObject("rules")?.let {
            prefs.douyinRulesJson = it.toString()
        }
        return result
    }

    /**
     * The config object is sent as given. Only the store entry of the reply is cached.
     */
    suspend fun updateConfig(config: JSONObject): JSONObject {
        val result = executeJson("PUT", "/api/store/config", config)
        result.optJSONObject("store")?.let { prefs.storeJson = it.toString() }
        return result
    }

    /**
     * script_count is fixed at 5.
     */
    suspend fun generateScripts(
        storeName: String,
        industry: String,
        products: String,
        address: String,
        applyToStore: Boolean = true,
    ): JSONObject {
        val body = JSONObject()
            .put("store_name", storeName)
            .put("industry", industry)
            .put("products", products)
            .put("address", address)
            .put("script_count", 5)
            .put("apply_to_store", applyToStore)
        val result = executeJson("POST", "/api/store/scripts/generate", body)
        // The refresh runs only when the scripts were applied to the store. runCatching drops any
        // refresh error, so the generation result is still returned.
        if (applyToStore) {
            runCatching { fetchProfile() }
        }
        return result
    }

    suspend fun previewVoice(voiceId: String, text: String): JSONObject {
        val body = JSONObject().put("voice_id", voiceId).put("text", text)
        return executeJson("POST", "/api/store/voices/preview", body)
    }

    /**
     * Unlike executeJson, this always sends an Authorization header, even when the token is blank.
     * On error it falls back to a fixed message without the status code.
     */
    suspend fun cloneVoiceFile(name: String, gender: String, audioFile: File): JSONObject =
        withContext(Dispatchers.IO) {
            val url = fullUrl("/api/store/voices/clone-file")
            val multipart = MultipartBody.Builder()
                .setType(MultipartBody.FORM)
                .addFormDataPart("name", name)
                .addFormDataPart("gender", gender)
                .addFormDataPart(
                    "audio",
                    audioFile.name,
                    audioFile.asRequestBody("audio/*".toMediaTypeOrNull()),
                )
                .build()
            val req = Request.Builder().url(url)
                .header("Authorization", "Bearer ${prefs.authToken}")
                .post(multipart)
                .build()
            client.newCall(req).execute().use { resp ->
                val text = resp.body?.string().orEmpty()
                val json = runCatching { JSONObject(text) }.getOrNull()
                if (!resp.isSuccessful) {
                    throw ApiException(resp.code, json?.optString("detail").orEmpty().ifBlank { "克隆失败" })
                }
                json ?: JSONObject()
            }
        }

    /**
     * Sends an empty object so the POST body is explicit JSON.
     */
    suspend fun prewarmAudio(): JSONObject =
        executeJson("POST", "/api/store/audio/prewarm", JSONObject())

    /**
     * task_id is sent only when it is positive. For example, null or 0 leaves the key out
     * entirely.
     */
    suspend fun startSession(platform: String = "douyin", taskId: Int? = null): JSONObject {
        val body = JSONObject()
            .put("platform", platform)
            .put("device_id", prefs.deviceId)
        if (taskId != null && taskId > 0) {
            body.put("task_id", taskId)
        }
        return executeJson("POST", "/api/store/session/start", body)
    }

    /**
     * elapsedSeconds defaults to 60 when the caller gives no interval. task_id follows the same
     * positive-only rule as startSession.
     */
    suspend fun sendHeartbeat(
        sessionId: String,
        elapsedSeconds: Int = 60,
        taskId: Int? = null,
    ): JSONObject {
        val body = JSONObject()
            .put("session_id", sessionId)
            .put("elapsed_seconds", elapsedSeconds)
        if (taskId != null && taskId > 0) {
            body.put("task_id", taskId)
        }
        return executeJson("POST", "/api/store/session/heartbeat", body)
    }

    /**
     * finalElapsedSeconds defaults to 0 and is always sent. task_id is added only when positive.
     */
    suspend fun stopSession(
        sessionId: String,
        finalElapsedSeconds: Int = 0,
        taskId: Int? = null,
    ): JSONObject {
        val body = JSONObject()
            .put("session_id", sessionId)
            .put("final_elapsed_seconds", finalElapsedSeconds)
        if (taskId != null && taskId > 0) {
            body.put("task_id", taskId)
        }
        return executeJson("POST", "/api/store/session/stop", body)
    }

    suspend fun forceStopAllSessions(): JSONObject =
        executeJson("POST", "/api/store/session/force-stop", JSONObject())

    /**
     * session_id is left out when it is null or blank, and task_id when it is not positive.
     * loop_round and elapsed_minutes are always sent, with 0 as the default.
     */
    suspend fun sendLiveEvent(
        sessionId: String?,
        eventType: String,
        nickname: String,
        text: String,
        taskId: Int? = null,
        loopRound: Int = 0,
        elapsedMinutes: Int = 0,
    ): JSONObject {
        val body = JSONObject()
            .put("event_type", eventType)
            .put("nickname", nickname)
            .put("text", text)
            .put("loop_round", loopRound)
            .put("elapsed_minutes", elapsedMinutes)
        if (!sessionId.isNullOrBlank()) body.put("session_id", sessionId)
        if (taskId != null && taskId > 0) body.put("task_id", taskId)
        return executeJson("POST", "/api/store/events", body)
    }

    /**
     * Every option is always sent. rotate_voice_ids keeps the list order, and an empty list is
     * sent as []. The profile refresh afterwards ignores failures, so the create result is
     * returned either way.
     */
    suspend fun createTask(
        title: String,
        hostVoiceId: String,
        assistantVoiceId: String,
        scriptText: String,
        productDesc: String,
        playMode: String = "natural",
        enableWelcome: Boolean = true,
        enableReply: Boolean = true,
        enableTimeAnnounce: Boolean = true,
        ignoredNicknames: String = "",
        audioDedupEnabled: Boolean = true,
        rotateVoicesEnabled: Boolean = false,
        rotateVoiceIds: List<String> = emptyList(),
        rotateIntervalMin: Int = 30,
    ): JSONObject {
        val voiceIdsArr = JSONArray().apply {
            rotateVoiceIds.forEach { put(it) }
        }
        val body = JSONObject()
            .put("title", title)
            .put("host_voice_id", hostVoiceId)
            .put("assistant_voice_id", assistantVoiceId)
            .put("script_text", scriptText)
            .put("product_desc", productDesc)
            .put("play_mode", playMode)
            .put("enable_welcome", enableWelcome)
            .put("enable_reply", enableReply)
            .put("enable_time_announce", enableTimeAnnounce)
            .put("ignored_nicknames", ignoredNicknames)
            .put("audio_dedup_enabled", audioDedupEnabled)
            .put("rotate_voices_enabled", rotateVoicesEnabled)
            .put("rotate_voice_ids", voiceIdsArr)
            .put("rotate_interval_min", rotateIntervalMin)
        val result = executeJson("POST", "/api/store/tasks", body)
        runCatching { fetchProfile() }
        return result
    }

    /**
     * Builds the same body as createTask but PUTs it to the task's own path. The profile refresh
     * afterwards also ignores failures.
     */
    suspend fun updateTask(
        taskId: Int,
        title: String,
        hostVoiceId: String,
        assistantVoiceId: String,
        scriptText: String,
        productDesc: String,
        playMode: String = "natural",
        enableWelcome: Boolean = true,
        enableReply: Boolean = true,
        enableTimeAnnounce: Boolean = true,
        ignoredNicknames: String = "",
        audioDedupEnabled: Boolean = true,
        rotateVoicesEnabled: Boolean = false,
        rotateVoiceIds: List<String> = emptyList(),
        rotateIntervalMin: Int = 30,
    ): JSONObject {
        val voiceIdsArr = JSONArray().apply {
            rotateVoiceIds.forEach { put(it) }
        }
        val body = JSONObject()
            .put("title", title)
            .put("host_voice_id", hostVoiceId)
            .put("assistant_voice_id", assistantVoiceId)
            .put("script_text", scriptText)
            .put("product_desc", productDesc)
            .put("play_mode", playMode)
            .put("enable_welcome", enableWelcome)
            .put("enable_reply", enableReply)
            .put("enable_time_announce", enableTimeAnnounce)
            .put("ignored_nicknames", ignoredNicknames)
            .put("audio_dedup_enabled", audioDedupEnabled)
            .put("rotate_voices_enabled", rotateVoicesEnabled)
            .put("rotate_voice_ids", voiceIdsArr)
            .put("rotate_interval_min", rotateIntervalMin)
        val result = executeJson("PUT", "/api/store/tasks/$taskId", body)
        runCatching { fetchProfile() }
        return result
    }

    suspend fun fetchVideoProjects(): JSONObject =
        executeJson("GET", "/api/store/videos")

    /**
     * Copies the picked content into a temp file in cacheDir, then posts it as multipart on
     * uploadClient. The copy step throws IllegalStateException when the source cannot be read or
     * is under 2048 bytes.
     */
    suspend fun uploadVideoClipUri(uri: Uri): JSONObject =
        withContext(Dispatchers.IO) {
            var displayName = ""
            // A failed query or an empty cursor leaves displayName blank, so the extension is
            // taken from the MIME type instead.
            runCatching {
                appCtx.contentResolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)
                    ?.use { cursor ->
                        if (cursor.moveToFirst()) {
                            displayName = cursor.getString(0).orEmpty()
                        }
                    }
            }
            val mime = appCtx.contentResolver.getType(uri)?.takeIf { it.startsWith("video/") } ?: "video/mp4"
            // Prefer the picked file's own extension, otherwise derive one from the MIME type.
            val ext = when {
                // For example, "Shop.Clip.MOV" gives ".mov". The extension is cut to 6 characters,
                // so "a.verylongext" gives ".verylo".
                displayName.contains('.') -> ".${displayName.substringAfterLast('.').lowercase().take(6)}"
                mime.contains("quicktime") || mime.contains("mov") -> ".mov"
                mime.contains("webm") -> ".webm"
                mime.contains("x-matroska") || mime.contains("mkv") -> ".mkv"
                mime.contains("3gpp") -> ".3gp"
                else -> ".mp4"
            }
            // The server receives a timestamped name rather than the picked file's name. The local
            // temp file gets a separate nanoTime name.
            val fileName = "clip_${System.currentTimeMillis()}$ext"
            val tmp = File(appCtx.cacheDir, "upload_${System.nanoTime()}$ext")
            try {
                val copied = runCatching {
                    // openInputStream can return null. The asset file descriptor is tried next,
                    // and only when both give nothing does copied become false.
                    val stream = appCtx.contentResolver.openInputStream(uri)
                        ?: appCtx.contentResolver.openAssetFileDescriptor(uri, "r")?.createInputStream()
                    if (stream == null) return@runCatching false
                    stream.use { input ->
                        tmp.outputStream().use { output ->
                            input.copyTo(output)
                        }
                    }
                    true
                }.getOrElse { error ->
                    throw IllegalStateException("无法读取所选视频：${error.message}")
                }
                if (!copied) {
                    throw IllegalStateException("无法打开所选视频文件，请确认已允许访问相册")
                }
                // Files below 2048 bytes are rejected before any network call. The message
                // includes the actual size, for example 0 bytes for an empty file.
                if (tmp.length() < 2048) {
                    throw IllegalStateException("视频文件过小或为空（${tmp.length()} 字节）")
                }
                val body = MultipartBody.Builder()
                    .setType(MultipartBody.FORM)
                    .addFormDataPart(
                        "video",
                        fileName,
                        tmp.asRequestBody(mime.toMediaType()),
                    )
                    .build()
                val req = Request.Builder().url(fullUrl("/api/store/videos/upload-clip"))
                    .header("Authorization", "Bearer ${prefs.authToken}")
                    .post(body)
                    .build()
                // ApiException passes through unchanged. Any other failure, such as a timeout or
                // connection error, becomes IllegalStateException with the server address in its
                // message.
                try {
                    uploadClient.newCall(req).execute().use { resp ->
                        val text = resp.body?.string().orEmpty()
                        val json = runCatching { JSONObject(text) }.getOrNull()
                        if (!resp.isSuccessful) {
                            val detail = json?.optString("detail").orEmpty()
                                .ifBlank {
                                    "HTTP ${resp.code}（请检查服务端地址 ${prefs.serverUrl}）"
                                }
                            throw ApiException(resp.code, detail)
                        }
                        json ?: JSONObject()
                    }
                } catch (error: ApiException) {
                    throw error
                } catch (error: Exception) {
                    throw IllegalStateException("连接服务端失败（${prefs.serverUrl}）：${error.message}")
                }
            } finally {
                // Runs on success and on every failure path above, so the temp copy never stays in
                // cacheDir.
                tmp.delete()
            }
        }

    /**
     * task_id is added only when taskId is positive. clip_urls keeps the list order, customScript
     * defaults to "" and variantCount defaults to 1.
     */
    suspend fun createVideoProject(
        taskId: Int?,
        title: String,
        promoBadge: String,
        voiceId: String,
        style: String,
        clipUrls: List<String>,
        customScript: String = "",
        variantCount: Int = 1,
    ): JSONObject {
        val urlsArr = JSONArray().apply { clipUrls.forEach { put(it) } }
        val body = JSONObject()
            .put("title", title)
            .put("promo_badge", promoBadge)
            .put("voice_id", voiceId)
            .put("style", style)
            .put("clip_urls", urlsArr)
            .put("custom_script", customScript)
            .put("variant_count", variantCount)
        if (taskId != null && taskId > 0) body.put("task_id", taskId)
        return executeJson("POST", "/api/store/videos/create", body)
    }

    suspend fun deleteVideoProject(projectId: Int): JSONObject =
        executeJson("DELETE", "/api/store/videos/$projectId")

    /**
     * Returns a local file for the URL, downloading it only on a cache miss. The request carries
     * no Authorization header.
     */
    suspend fun downloadVideoCachedOrThrow(videoUrl: String): File =
        withContext(Dispatchers.IO) {
            if (videoUrl.startsWith("file://")) {
                return@withContext File(videoUrl.removePrefix("file://"))
            }
            // The key hashes the URL as given, before fullUrl. A relative path therefore maps to
            // the same cache file whatever the server address is.
            val key = sha256Short(videoUrl)
            val cached = File(videoCacheDir, "$key.mp4")
            // A zero-length file counts as a miss and is downloaded again over it.
            if (cached.exists() && cached.length() > 0) return@withContext cached
            val absolute = fullUrl(videoUrl)
            val req = Request.Builder().url(absolute).get().build()
            client.newCall(req).execute().use { resp ->
                if (!resp.isSuccessful) {
                    throw ApiException(resp.code, "视频下载失败")
                }
                // A missing body is reported as an error instead of returning an empty cache file. A
                // download cut off partway is deleted, so the cache never serves it.
                resp.body?.byteStream()?.use { input ->
                    try { cached.outputStream().use { output -> input.copyTo(output) } }
                    catch (e: Exception) { cached.delete(); throw e }
                } ?: throw ApiException(resp.code, "视频内容为空")
            }
            cached
        }

    /**
     * The profile refresh after deletion ignores failures, like the other task calls.
     */
    suspend fun deleteTask(taskId: Int): JSONObject {
        val result = executeJson("DELETE", "/api/store/tasks/$taskId")
        runCatching { fetchProfile() }
        return result
    }

    /**
     * target_chars is fixed at 2200. existing_script is sent even when rewriteExisting is false.
     */
    suspend fun generateTaskLongScript(
        taskId: Int,
        title: String,
        productDesc: String,
        rewriteExisting: Boolean,
        existingScript: String,
    ): JSONObject {
        val body = JSONObject()
            .put("title", title)
            .put("product_desc", productDesc)
            .put("target_chars", 2200)
            .put("rewrite_existing", rewriteExisting)
            .put("existing_script", existingScript)
        val result = executeJson("POST", "/api/store/tasks/$taskId/generate-script", body)
        runCatching { fetchProfile() }
        return result
    }

    /**
     * The code is trimmed before sending. Refreshing the profile afterwards updates the cached
     * store data from the server.
     */
    suspend fun redeemCardKey(code: String): JSONObject {
        val body = JSONObject().put("code", code.trim())
        val result = executeJson("POST", "/api/store/cards/redeem", body)
        runCatching { fetchProfile() }
        return result
    }

    /**
     * hours is sent as a Double, so fractional values such as 1.5 reach the server. Unlike
     * redeemCardKey, no profile refresh follows.
     */
    suspend fun submitSelfRecharge(hours: Double, remark: String = ""): JSONObject {
        val body = JSONObject()
            .put("hours", hours)
            .put("remark", remark)
        return executeJson("POST", "/api/store/recharge/submit", body)
    }

    suspend fun fetchPayPackages(): JSONObject =
        executeJson("GET", "/api/pay/packages")

    /**
     * package_id is sent only when positive, and custom_hours only when above 0. Both, one or
     * neither may be sent, while pay_method is always present.
     */
    suspend fun createOnlinePayOrder(
        packageId: Int? = null,
        customHours: Double? = null,
        payMethod: String = "wechat",
    ): JSONObject {
        val body = JSONObject().put("pay_method", payMethod)
        if (packageId != null && packageId > 0) body.put("package_id", packageId)
        if (customHours != null && customHours > 0) body.put("custom_hours", customHours)
        return executeJson("POST", "/api/store/pay/orders", body)
    }

    suspend fun fetchStorePayOrders(): JSONObject =
        executeJson("GET", "/api/store/pay/orders")

    /**
     * lines become a JSON array in the given order. node_count is sent as passed and is not
     * checked against the list size.
     */
    suspend fun uploadDebugDump(
        packageName: String,
        nodeCount: Int,
        lines: List<String>,
    ): JSONObject {
        val arr = JSONArray().apply { lines.forEach { put(it) } }
        val body = JSONObject()
            .put("package_name", packageName)
            .put("node_count", nodeCount)
            .put("lines", arr)
        return executeJson("POST", "/api/store/debug/accessibility-dump", body)
    }

    suspend fun downloadAudioCachedOrThrow(audioUrl: String): File =
        withContext(Dispatchers.IO) {
            val key = sha256Short(audioUrl)
            // Audio is always cached with an .mp3 name, whatever format the server returns. The
            // cache rules match downloadVideoCachedOrThrow.
            val cached = File(audioCacheDir, "$key.mp3")
            if (cached.exists() && cached.length() > 0) {
                return@withContext cached
            }
            val absolute = fullUrl(audioUrl)
            val req = Request.Builder().url(absolute).get().build()
            client.newCall(req).execute().use { resp ->
                if (!resp.isSuccessful) {
                    throw ApiException(resp.code, "拉取语音失败")
                }
                resp.body?.byteStream()?.use { input ->
                    try { cached.outputStream().use { output -> input.copyTo(output) } }
                    catch (e: Exception) { cached.delete(); throw e }
                } ?: throw ApiException(resp.code, "语音内容为空")
            }
            cached
        }

    /**
     * Formats every digest byte as two lowercase hex characters, giving 64, then keeps the first
     * 24. Those cover the first 12 bytes of the SHA-256 hash, so equal inputs always give the same
     * name.
     */
    internal fun sha256Short(text: String): String {
        val digest = MessageDigest.getInstance("SHA-256")
            .digest(text.toByteArray(Charsets.UTF_8))
        return digest.joinToString("") { "%02x".format(it) }.take(24)
    }
}

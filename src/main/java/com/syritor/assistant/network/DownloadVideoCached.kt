/*
 * Downloads a video URL into videoCacheDir as v_<hash>.mp4 through uploadClient, reusing an
 * existing file over 4 KB. There is no size cap here, and the whole body is copied to a temp file
 * and then renamed.
 */
package com.syritor.assistant.network

import java.io.File

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import okhttp3.Request

/**
 * 下载视频到本地缓存（同一 URL 已存在则直接返回,不重复下载）。
 */
suspend fun ApiClient.downloadVideoCached(videoUrl: String): File? =
    withContext(Dispatchers.IO) {
        if (videoUrl.isBlank()) return@withContext null
        val full = fullUrl(videoUrl)
        val key = sha256Short(full)
        val out = File(videoCacheDir, "v_$key.mp4")
        // 已缓存且体积足够(>4KB) — 直接复用
        if (out.exists() && out.length() > 4 * 1024) return@withContext out
        // Any exception from the call or the copy returns null.
        runCatching {
            uploadClient.newCall(Request.Builder().url(full).get().build()).execute().use { resp ->
                if (!resp.isSuccessful) return@withContext null
                val body = resp.body ?: return@withContext null
                // 先写入 .tmp, 完成后再改名为正式文件
                val tmp = File(videoCacheDir, "v_${key}_${System.nanoTime()}.tmp")
                body.byteStream().use { input ->
                    tmp.outputStream().use { output -> input.copyTo(output) }
                }
                // Downloads under 4,096 bytes are discarded as too small to keep.
                if (tmp.length() < 4 * 1024) { tmp.delete(); return@withContext null }
                tmp.renameTo(out)
                out
            }
        }.getOrNull()
    }

/*
 * Fetches an audio URL into audioCacheDir under a name made from a short SHA-256 of the full URL,
 * so repeat requests reuse the file. The body streams into a uniquely named temp file under an 8
 * MB cap and is then renamed into place, and any failure returns null.
 */
package com.syritor.assistant.network

import java.io.File

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import okhttp3.Request

/**
 * 下载 MP3 到 audioCacheDir; 同一 URL 已存在则直接返回.
 *
 * 单文件硬限 8MB, 超限立即删除返回 null.
 */
suspend fun ApiClient.downloadAudioCached(audioUrl: String): File? = withContext(Dispatchers.IO) {
    if (audioUrl.isBlank()) return@withContext null
    val full = fullUrl(audioUrl)
    val key = sha256Short(full)
    val out = File(audioCacheDir, "$key.mp3")
    // A cached file of 256 bytes or less counts as incomplete and is downloaded again.
    if (out.exists() && out.length() > 256) return@withContext out
    // Network and I/O exceptions are caught here and returned as null.
    runCatching {
        client.newCall(Request.Builder().url(full).get().build()).execute().use { resp ->
            if (!resp.isSuccessful) return@withContext null
            val body = resp.body ?: return@withContext null
            // Content-Length 已知且超过 8MB 直接放弃
            if (body.contentLength() > 8L * 1024 * 1024) return@withContext null
            // 流式写, 边下边数总字节, 突破上限立即中断删文件
            val tmp = File(audioCacheDir, "${key}_${System.nanoTime()}.tmp")
            // 8 * 1024 * 1024 = 8,388,608 bytes, and counting the stream also covers bodies whose
            // length is unknown (-1) or understated.
            val maxBytes = 8L * 1024 * 1024
            var total = 0L
            body.byteStream().use { input ->
                tmp.outputStream().use { os ->
                    val buf = ByteArray(8 * 1024)
                    while (true) {
                        val n = input.read(buf)
                        if (n <= 0) break
                        total += n
                        // Going one byte over the cap deletes the partial temp file, so no
                        // oversized data reaches the cache.
                        if (total > maxBytes) { tmp.delete(); return@withContext null }
                        os.write(buf, 0, n)
                    }
                }
            }
            // Totals under 256 bytes are rejected, in line with the reuse check above.
            if (total < 256) { tmp.delete(); return@withContext null }
            tmp.renameTo(out)
            out
        }
    }.getOrNull()
}

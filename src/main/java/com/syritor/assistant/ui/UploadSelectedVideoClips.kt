/*
 * Uploads each chosen clip in order, appending returned clip URLs to uploadedClipUrls; a failed
 * clip doesn't stop the loop. Afterwards both pick buttons are re-enabled and a summary status is
 * shown.
 */
package com.syritor.assistant.ui

import android.net.Uri
import android.widget.Toast

/** 上传多段实拍视频为合成素材（拍几段上传几段，这里支持 N 段不定长） */
suspend fun MainActivity.uploadSelectedVideoClips(uris: List<Uri>) {
  var ok = 0
  // Holds only the latest failure, and stays non-blank once any clip fails.
  var lastError = ""
  uris.forEachIndexed { i, uri ->
    binding.tvVidClipsStatus.text = "正在上传第 ${i + 1}/${uris.size} 段实拍视频..."
    try {
      val res = api.uploadVideoClipUri(uri)
      val url = res.optJSONObject("clip")?.optString("clip_url") ?: ""
      if (url.isNotBlank()) {
        uploadedClipUrls.add(url); ok++
      } else lastError = "服务端未返回素材路径"
    } catch (e: Exception) {
      lastError = e.message ?: "未知错误"
      Toast.makeText(this, "第 ${i + 1} 段上传失败：$lastError", Toast.LENGTH_LONG).show()
    }
  }
  binding.btnVidSelectClips.isEnabled = true; binding.btnVidSelectFiles.isEnabled = true
  // Example: 3 clips with one failure give ok=2 and a non-blank lastError, so the partial branch
  // shows; the total also counts earlier uploads.
  binding.tvVidClipsStatus.text = if (ok > 0 && lastError.isBlank())
    "✅ 已就绪素材：${uploadedClipUrls.size} 段（本次上传 +${ok} 段），可点击下方绿色按钮一键成片！"
  else if (ok > 0) "⚠️ 已就绪 ${uploadedClipUrls.size} 段（成功 ${ok} 段，部分失败：$lastError）"
    else "❌ 上传失败：$lastError"
}

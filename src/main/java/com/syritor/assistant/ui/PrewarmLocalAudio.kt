/*
 * Fetches prewarm phrases from the server, syncs them to the phone off the main thread and reports
 * the synced count; the button is re-enabled whatever happens.
 */
package com.syritor.assistant.ui

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray

/** 预缓存本地音频短句，直播时从手机直接播放 */
suspend fun MainActivity.prewarmLocalAudio() {
  try {
    val res = api.prewarmAudio()
    // A missing items array is treated as empty, so the log shows 0/0.
    val items = res.optJSONArray("items") ?: JSONArray()
    var cached = 0
    withContext(Dispatchers.IO) { syncPrewarmItems(items) { cached++ } }
    binding.tvTestLog.text = "本地音频缓存就绪！共同步 $cached/${items.length()} 条短句，直播 0 延迟秒播。"
  } catch (e: Exception) {
    binding.tvTestLog.text = "预缓存失败：${e.message}"
  } finally {
    binding.btnPrewarmLocal.isEnabled = true
  }
}

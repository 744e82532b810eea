package com.syritor.assistant.ui

import com.syritor.assistant.network.downloadAudioCached
import kotlin.jvm.internal.Ref
import org.json.JSONArray

suspend fun MainActivity.downloadAudioItems(items: JSONArray, downloaded: Ref.IntRef) {
    for (i in 0 until items.length()) {
        // Missing items or audio_url become blank and are skipped.
        val url = items.optJSONObject(i)?.optString("audio_url").orEmpty()
        if (url.isBlank()) continue
        // Only non-null results are counted, into the caller's shared counter.
        if (api.downloadAudioCached(url) != null) {
            downloaded.element++
        }
    }
}

/*
 * Downloads each array item's audio_url through the cache, calling the callback once per
 * successful download.
 */
package com.syritor.assistant.ui

import com.syritor.assistant.network.downloadAudioCached
import org.json.JSONArray

suspend fun MainActivity.downloadAudioItems(items: JSONArray, onDownloaded: () -> Unit) {
    for (i in 0 until items.length()) {
        val url = items.optJSONObject(i)?.optString("audio_url").orEmpty()
        // Non-object entries and missing keys become blank and are skipped.
        if (url.isBlank()) continue
        // Only non-null results are reported to the caller.
        if (api.downloadAudioCached(url) != null) {
            onDownloaded()
        }
    }
}

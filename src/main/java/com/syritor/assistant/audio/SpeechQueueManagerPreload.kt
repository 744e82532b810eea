/*
 * Prepares a player for one later segment and publishes it with its index through the shared
 * references.
 */
package com.syritor.assistant.audio

import android.media.MediaPlayer

import com.syritor.assistant.network.downloadAudioCached

import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicReference

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.isActive

/**
 * 预加载下一段分段音频，准备好的播放器存入 [preloadedNextRef]。
 */
suspend fun SpeechQueueManager.preloadNextTrack(
    scope: CoroutineScope,
    task: SpeechTask,
    nextIdx: Int,
    preloadedNextRef: AtomicReference<MediaPlayer?>,
    preloadedIndexRef: AtomicInteger
) {
    val file = apiClient.downloadAudioCached(task.audioUrls[nextIdx])
    // A cancelled scope or a null file stores nothing.
    if (!scope.isActive || file == null) return
    preparePlayerForFile(file)?.let { mp ->
        if (!scope.isActive) {
            runCatching { mp.release() }
            return
        }
        // Any older preloaded player is swapped out and released, so only one is held.
        preloadedNextRef.getAndSet(mp)?.let { old -> runCatching { old.release() } }
        preloadedIndexRef.set(nextIdx)
    }
}

/*
 * Fetches a task's first clip before returning, launches unawaited background fetches for the
 * rest, then may preempt current speech.
 */
package com.syritor.assistant.audio

import com.syritor.assistant.network.downloadAudioCached

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * 预取任务音频（分轨后台缓存；并触发预取时的平滑抢占）。
 */
suspend fun SpeechQueueManager.prefetchTaskAudio(scope: CoroutineScope, task: SpeechTask) {
    // 第一段尽量先拿到
    val first = runCatching { apiClient.downloadAudioCached(task.audioUrls[0]) }.getOrNull()
    // 后续分段只做并发预取（不阻塞）
    for (i in 1 until task.audioUrls.size) {
        scope.launch {
            runCatching { apiClient.downloadAudioCached(task.audioUrls[i]) }
        }
    }

    // 预取时若已拿到第一段且当前不够优先级，平滑抢占
    if (task.priority <= 1 && first != null && isSpeaking() && currentTaskPriority >= 3) {
        // Task priority 1 with current priority 3 preempts; task priority 2, or a failed first
        // fetch, does not.
        smoothPreemptIdle()
    }
}

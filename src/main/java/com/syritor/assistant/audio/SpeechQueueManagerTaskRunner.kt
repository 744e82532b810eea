/*
 * withTimeoutOrNull cancels playTask on timeout and returns null, so nothing is thrown.
 */
package com.syritor.assistant.audio

import kotlinx.coroutines.withTimeoutOrNull

// 单个任务最长播放 3 分钟，超时放弃
internal suspend fun SpeechQueueManager.runTaskWithTimeout(task: SpeechTask) {
    withTimeoutOrNull(180_000L) { playTask(task) }
}

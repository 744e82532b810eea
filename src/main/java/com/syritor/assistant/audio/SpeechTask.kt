package com.syritor.assistant.audio

import java.util.concurrent.atomic.AtomicLong

/**
 * 播报任务（自带优先级 + 自身超时窗口）
 *
 * @param priority 数字越小越优先
 * @param text    原始文本
 * @param audioUrls 音频链接
 * @param maxWaitMs 从创建时刻起的存活窗口
 * @param seq 同优先级下的入队序 — 同优先级 FIFO
 */
data class SpeechTask(
    val priority: Int,
    val text: String,
    val audioUrls: List<String>,
    val createdAtMs: Long = System.currentTimeMillis(),
    val maxWaitMs: Long = when (priority) {
        /**
         * Lifetime counted from createdAtMs: 35 s for priority 1, 25 s for priority 2, 10 minutes
         * otherwise.
         */
        1 -> 35_000L
        2 -> 25_000L
        else -> 600_000L
    },
    val seq: Long = seqGen.incrementAndGet()
) : Comparable<SpeechTask> {
    // Smaller priority sorts first; equal priorities fall back to seq, which grows per
    // construction, giving FIFO.
    override fun compareTo(other: SpeechTask): Int {
        val r = priority.compareTo(other.priority)
        return if (r != 0) r else seq.compareTo(other.seq)
    }
    companion object {
        private val seqGen = AtomicLong(0)
    }
}

/*
 * Picks the status line by precedence paused, ducked, speaking, listening, and keeps the minimised
 * button label in step with pause.
 */
package com.syritor.assistant.service

internal fun FloatingControlService.updateStatusText(ducked: Boolean, speaking: Boolean) {
    val text = when {
        isPaused -> "● 已暂停 · $activeTaskTitle"
        ducked -> "● 真人插话静音中"
        speaking -> "● 正在播报 · $activeTaskTitle"
        else -> "● 监听抖音中 · $activeTaskTitle"
    }
    tvStatus?.text = text
    // mini 按钮文案同步
    tvMiniLabel?.text = if (isPaused) "⏸ 已暂停 · 展开" else "🎙 助播中 · 展开"
}

/*
 * Uses creation time only when the base comparator ties.
 */
package com.syritor.assistant.audio

/**
 * 在优先级比较之后，再按 [SpeechTask.createdAtMs] **降序**（同优先级内较新的排在前面）。
 */
class SpeechTaskCreatedDescComparator(
    private val base: Comparator<SpeechTask>
) : Comparator<SpeechTask> {
    override fun compare(a: SpeechTask, b: SpeechTask): Int {
        val c = base.compare(a, b)
        if (c != 0) return c
        // createdAtMs 200 versus 100 gives compareValues(100, 200) < 0, so the task at 200 sorts
        // first.
        return compareValues(b.createdAtMs, a.createdAtMs)
    }
}

package com.syritor.assistant.audio

/**
 * 在优先级比较之后，再按 [SpeechTask.createdAtMs] **降序**（同优先级内较新的排在前面）。
 */
class SpeechTaskCreatedDescComparator<T>(
    private val base: Comparator<T>
) : Comparator<T> {
    override fun compare(a: T, b: T): Int {
        val c = base.compare(a, b)
        if (c != 0) return c
        val ta = a as SpeechTask
        val tb = b as SpeechTask
        // Arguments are swapped so that newer createdAtMs sorts first when the base compares
        // equal.
        return compareValues(tb.createdAtMs, ta.createdAtMs)
    }
}

package com.syritor.assistant.audio

class SpeechTaskPriorityComparator<T> : Comparator<T> {
    override fun compare(a: T, b: T): Int {
        val ta = a as SpeechTask
        val tb = b as SpeechTask
        // Lower priority values sort first; elements that are not SpeechTask throw
        // ClassCastException.
        return compareValues(ta.priority, tb.priority)
    }
}

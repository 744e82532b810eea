package com.syritor.assistant.audio

class SpeechTaskPriorityComparator : Comparator<SpeechTask> {
    override fun compare(a: SpeechTask, b: SpeechTask): Int {
        // Lower priority values sort first.
        return compareValues(a.priority, b.priority)
    }
}

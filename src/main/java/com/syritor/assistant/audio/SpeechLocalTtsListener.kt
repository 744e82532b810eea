/*
 * Ends a local text-to-speech wait when its own utterance finishes, is stopped or fails; each case
 * calls finishLocalTtsOnce with the shared flag and continuation.
 */
package com.syritor.assistant.audio

import android.speech.tts.UtteranceProgressListener

import java.util.concurrent.atomic.AtomicBoolean

import kotlinx.coroutines.CancellableContinuation

class SpeechLocalTtsListener(
    private val uid: String,
    private val finished: AtomicBoolean,
    private val cont: CancellableContinuation<Unit>
) : UtteranceProgressListener() {
    override fun onStart(utteranceId: String?) = Unit
    override fun onDone(utteranceId: String?) {
        // Callbacks for any other utterance id, including null, are ignored, so another request
        // never resumes this wait.
        if (utteranceId == uid) finishLocalTtsOnce(finished, cont)
    }

    override fun onStop(utteranceId: String?, interrupted: Boolean) {
        if (utteranceId == uid) finishLocalTtsOnce(finished, cont)
    }

    @Deprecated("Deprecated in Java")
    override fun onError(utteranceId: String?) {
        if (utteranceId == uid) finishLocalTtsOnce(finished, cont)
    }
}

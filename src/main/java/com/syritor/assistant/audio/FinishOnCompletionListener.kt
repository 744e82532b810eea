/*
 * Hands a finished MediaPlayer to finishPlaybackOnce with the shared once-only flag, queue manager
 * and suspended continuation, so completion resumes the waiting playback.
 */
package com.syritor.assistant.audio

import android.media.MediaPlayer

import java.util.concurrent.atomic.AtomicBoolean

import kotlinx.coroutines.CancellableContinuation

internal class FinishOnCompletionListener(
    private val finished: AtomicBoolean,
    private val manager: SpeechQueueManager,
    private val cont: CancellableContinuation<Unit>
) : MediaPlayer.OnCompletionListener {
    override fun onCompletion(mediaPlayer: MediaPlayer) {
        finishPlaybackOnce(finished, manager, cont, mediaPlayer)
    }
}

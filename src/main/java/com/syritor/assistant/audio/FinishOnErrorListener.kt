/*
 * Routes MediaPlayer errors into finishPlaybackOnce, so a failed track still resumes the waiting
 * coroutine.
 */
package com.syritor.assistant.audio

import android.media.MediaPlayer

import java.util.concurrent.atomic.AtomicBoolean

import kotlinx.coroutines.CancellableContinuation

internal class FinishOnErrorListener(
    private val finished: AtomicBoolean,
    private val manager: SpeechQueueManager,
    private val cont: CancellableContinuation<Unit>
) : MediaPlayer.OnErrorListener {
    /**
     * Returning true keeps MediaPlayer from also calling the completion listener.
     */
    override fun onError(mediaPlayer: MediaPlayer, what: Int, extra: Int): Boolean {
        finishPlaybackOnce(finished, manager, cont, mediaPlayer)
        // 错误已处理
        return true
    }
}

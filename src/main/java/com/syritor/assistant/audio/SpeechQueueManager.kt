package com.syritor.assistant.audio

import android.content.Context
import android.media.MediaPlayer
import com.syritor.assistant.network.ApiClient
import kotlinx.coroutines.CancellableContinuation
import java.io.File
import java.util.concurrent.atomic.AtomicBoolean

class SpeechQueueManager(
    context: Context,
    val apiClient: ApiClient,
    private val onSpeakingChanged: ((isSpeaking: Boolean, isIdleSpeech: Boolean) -> Unit)? = null,
) {
    @Volatile var isPaused = false
    @Volatile var currentTaskPriority = Int.MAX_VALUE
    fun start(vadEnabled: Boolean): Unit = TODO()
    fun release(): Unit = TODO()
    fun skipCurrent(): Unit = TODO()
    fun enqueue(task: SpeechTask): Unit = TODO()
    fun hasQueuedIdle(): Boolean = TODO()
    fun isSpeaking(): Boolean = TODO()
    fun smoothPreemptIdle(): Unit = TODO()
    fun preparePlayerForFile(file: File): MediaPlayer? = TODO()
    suspend fun playTask(task: SpeechTask): Unit = TODO()
}

internal fun playPreparedPlayerSuspendFinishOnce(
    finished: AtomicBoolean, manager: SpeechQueueManager, cont: CancellableContinuation<Unit>, player: MediaPlayer,
): Unit = TODO()

internal fun speakLocalTtsSuspendFinishOnce(finished: AtomicBoolean, cont: CancellableContinuation<Unit>): Unit = TODO()

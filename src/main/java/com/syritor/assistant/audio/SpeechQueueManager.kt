package com.syritor.assistant.audio

import android.annotation.SuppressLint
import android.content.Context
import android.media.AudioAttributes
import android.media.AudioFormat
import android.media.AudioRecord
import android.media.MediaPlayer
import android.media.MediaRecorder
import android.os.Bundle
import android.os.SystemClock
import android.speech.tts.TextToSpeech
import android.util.Log
import com.syritor.assistant.network.ApiClient
import com.syritor.assistant.network.downloadAudioCached
import kotlinx.coroutines.CancellableContinuation
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withTimeoutOrNull
import java.io.File
import java.util.Locale
import java.util.PriorityQueue
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicReference
import kotlin.coroutines.resume
import kotlin.math.sqrt

/**
 * 播报队列：单线程按优先级播放（过期丢弃、分段下载 + 预加载、无音频时本地 TTS、闲时话术平滑抢占、真人插话压低音量）。
 *
 * @param onSpeakingChanged 开始/结束播报（以及插话静音切换）时回调
 */
class SpeechQueueManager(
    context: Context,
    val apiClient: ApiClient,
    private val onSpeakingChanged: ((isSpeaking: Boolean, isIdleSpeech: Boolean) -> Unit)? = null,
) {
    private val appCtx = context.applicationContext
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main +
        CoroutineExceptionHandler { _, e -> Log.w("SpeechQueue", "播报异常", e) })
    private val pending = PriorityQueue(16, SpeechTaskCreatedDescComparator(SpeechTaskPriorityComparator()))
    private val wake = Channel<Unit>(Channel.CONFLATED)
    private val prefetching = ConcurrentHashMap<Long, Job>()
    private var worker: Job? = null
    @Volatile private var currentJob: Job? = null
    @Volatile private var player: MediaPlayer? = null
    @Volatile private var speaking = false
    private var tts: TextToSpeech? = null
    private val ttsReady = CompletableDeferred<Boolean>()
    private var vadJob: Job? = null
    @Volatile private var recorder: AudioRecord? = null

    /** 暂停时不开始新的播报；恢复时唤醒队列 */
    @Volatile var isPaused = false
        set(value) { field = value; if (!value) wake.trySend(Unit) }
    @Volatile var currentTaskPriority = Int.MAX_VALUE
    /** 真人插话中（麦克风音量超过阈值），播放音量被压低 */
    @Volatile var isDucked = false
        private set

    private val volume get() = if (isDucked) 0.2f else 1f

    fun start(vadEnabled: Boolean) {
        if (worker != null) return
        worker = scope.launch {
            while (isActive) {
                val task = synchronized(pending) { if (isPaused) null else pending.poll() }
                if (task == null) { wake.receive(); continue }
                // 超过存活窗口的任务不再播
                if (System.currentTimeMillis() - task.createdAtMs > task.maxWaitMs) continue
                val job = scope.launch { runTaskWithTimeout(task) }
                currentJob = job
                job.join()
                currentJob = null
            }
        }
        if (vadEnabled) startDucking()
    }

    fun release() {
        vadJob?.cancel()
        runCatching { recorder?.stop() }
        scope.cancel()
        prefetching.clear()
        player?.let { runCatching { it.release() } }
        player = null
        tts?.let { runCatching { it.stop(); it.shutdown() } }
        tts = null
    }

    fun skipCurrent() {
        currentJob?.cancel()
    }

    fun enqueue(task: SpeechTask) {
        synchronized(pending) { pending.add(task) }
        wake.trySend(Unit)
        if (task.audioUrls.isNotEmpty()) {
            val job = scope.launch { prefetchTaskAudio(this, task) }
            prefetching[task.seq] = job
            job.invokeOnCompletion { prefetching.remove(task.seq, job) }
        }
    }

    fun hasQueuedIdle(): Boolean =
        (speaking && currentTaskPriority >= 3) || synchronized(pending) { pending.any { it.priority >= 3 } }

    fun isSpeaking(): Boolean = speaking

    /** 闲时话术渐弱后结束，让紧急回复先播 */
    fun smoothPreemptIdle() {
        val job = currentJob ?: return
        if (currentTaskPriority < 3) return
        scope.launch {
            val mp = player
            for (k in 4 downTo 1) {
                if (mp != null) runCatching { mp.setVolume(volume * k / 5f, volume * k / 5f) }
                delay(80)
            }
            if (currentJob === job) job.cancel()
        }
    }

    fun preparePlayerForFile(file: File): MediaPlayer? {
        val mp = MediaPlayer()
        return try {
            mp.setAudioAttributes(
                AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_MEDIA)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH).build()
            )
            mp.setDataSource(file.absolutePath)
            mp.prepare()
            mp
        } catch (e: Exception) {
            runCatching { mp.release() }
            null
        }
    }

    suspend fun playTask(task: SpeechTask) {
        currentTaskPriority = task.priority
        setSpeaking(true)
        val nextRef = AtomicReference<MediaPlayer?>(null)
        val nextIdx = AtomicInteger(-1)
        try {
            // 等预取写完缓存，免得读到半截文件
            prefetching[task.seq]?.join()
            var played = false
            coroutineScope {
                for (i in task.audioUrls.indices) {
                    val pre = nextRef.getAndSet(null)
                    val mp = if (pre != null && nextIdx.get() == i) pre else {
                        pre?.let { runCatching { it.release() } }
                        runCatching { apiClient.downloadAudioCached(task.audioUrls[i]) }.getOrNull()
                            ?.let { preparePlayerForFile(it) }
                    } ?: continue
                    val preload = if (i + 1 < task.audioUrls.size) launch {
                        runCatching { preloadNextTrack(this, task, i + 1, nextRef, nextIdx) }
                    } else null
                    playPrepared(mp)
                    played = true
                    preload?.join()
                }
            }
            // 没有链接或音频拿不到时用手机 TTS 念
            if (!played) { currentCoroutineContext().ensureActive(); speakLocalTts(task.text) }
        } finally {
            nextRef.getAndSet(null)?.let { runCatching { it.release() } }
            currentTaskPriority = Int.MAX_VALUE
            setSpeaking(false)
        }
    }

    private suspend fun playPrepared(mp: MediaPlayer) = suspendCancellableCoroutine<Unit> { cont ->
        val finished = AtomicBoolean(false)
        mp.setOnCompletionListener(FinishOnCompletionListener(finished, this, cont))
        mp.setOnErrorListener(FinishOnErrorListener(finished, this, cont))
        cont.invokeOnCancellation { if (finished.compareAndSet(false, true)) dropPlayer(mp) }
        player = mp
        try {
            mp.setVolume(volume, volume)
            mp.start()
        } catch (e: Exception) {
            finishPlaybackOnce(finished, this, cont, mp)
        }
    }

    internal fun dropPlayer(mp: MediaPlayer) {
        if (player === mp) player = null
        runCatching { mp.stop() }
        runCatching { mp.release() }
    }

    private suspend fun speakLocalTts(text: String) {
        if (text.isBlank()) return
        val engine = tts ?: TextToSpeech(appCtx) { status ->
            if (status == TextToSpeech.SUCCESS) tts?.setLanguage(Locale.CHINESE)
            ttsReady.complete(status == TextToSpeech.SUCCESS)
        }.also { tts = it }
        if (withTimeoutOrNull(8_000L) { ttsReady.await() } != true) return
        val uid = "speech_${System.nanoTime()}"
        suspendCancellableCoroutine<Unit> { cont ->
            val finished = AtomicBoolean(false)
            engine.setOnUtteranceProgressListener(SpeechLocalTtsListener(uid, finished, cont))
            cont.invokeOnCancellation { runCatching { engine.stop() } }
            val params = Bundle().apply { putFloat(TextToSpeech.Engine.KEY_PARAM_VOLUME, volume) }
            if (engine.speak(text, TextToSpeech.QUEUE_FLUSH, params, uid) != TextToSpeech.SUCCESS) {
                finishLocalTtsOnce(finished, cont)
            }
        }
    }

    private fun setSpeaking(value: Boolean) {
        speaking = value
        onSpeakingChanged?.invoke(value, value && currentTaskPriority >= 3)
    }

    // 麦克风音量（RMS）超过阈值视为真人插话，静下来 800ms 后恢复
    @SuppressLint("MissingPermission")
    private fun startDucking() {
        vadJob = scope.launch(Dispatchers.IO) {
            val rate = 16_000
            val size = AudioRecord.getMinBufferSize(rate, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT)
                .coerceAtLeast(3200)
            val rec = runCatching {
                AudioRecord(MediaRecorder.AudioSource.MIC, rate, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, size)
            }.getOrNull() ?: return@launch
            if (rec.state != AudioRecord.STATE_INITIALIZED) { rec.release(); return@launch }
            recorder = rec
            val buf = ShortArray(size / 2)
            var loudAt = 0L
            try {
                rec.startRecording()
                while (isActive) {
                    val n = rec.read(buf, 0, buf.size)
                    if (n <= 0) { delay(50); continue }
                    var sum = 0.0
                    for (k in 0 until n) sum += buf[k].toDouble() * buf[k]
                    val now = SystemClock.uptimeMillis()
                    if (sqrt(sum / n) > 2500) { loudAt = now; setDucked(true) }
                    else if (isDucked && now - loudAt > 800) setDucked(false)
                }
            } finally {
                recorder = null
                runCatching { rec.stop() }
                rec.release()
                setDucked(false)
            }
        }
    }

    private fun setDucked(value: Boolean) {
        if (isDucked == value) return
        isDucked = value
        scope.launch {
            player?.let { runCatching { it.setVolume(volume, volume) } }
            onSpeakingChanged?.invoke(speaking, speaking && currentTaskPriority >= 3)
        }
    }
}

internal fun finishPlaybackOnce(
    finished: AtomicBoolean, manager: SpeechQueueManager, cont: CancellableContinuation<Unit>, player: MediaPlayer,
) {
    if (!finished.compareAndSet(false, true)) return
    manager.dropPlayer(player)
    if (cont.isActive) cont.resume(Unit)
}

internal fun finishLocalTtsOnce(finished: AtomicBoolean, cont: CancellableContinuation<Unit>) {
    if (finished.compareAndSet(false, true) && cont.isActive) cont.resume(Unit)
}

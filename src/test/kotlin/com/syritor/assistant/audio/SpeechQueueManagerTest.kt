/*
 * Exercises SpeechQueueManager with Robolectric shadows for TextToSpeech, MediaPlayer and
 * AudioRecord, and a MockWebServer as its HTTP endpoint. setUp saves the mock server's address in
 * PrefsManager before the ApiClient and manager are built, and makes every shadow player report a
 * 60-second clip. Tests cover queue order and expiry with a TTS fallback, skipping while paused,
 * fetching a truncated download again, and lowering playback volume while the microphone is loud.
 * idleUntil and readyTts connect the background work to the paused main looper.
 */
package com.syritor.assistant.audio

import android.os.Looper
import android.speech.tts.TextToSpeech
import com.syritor.assistant.network.ApiClient
import com.syritor.assistant.prefs.PrefsManager
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okhttp3.mockwebserver.SocketPolicy
import okio.Buffer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAudioRecord
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowTextToSpeech

@RunWith(RobolectricTestRunner::class)
class SpeechQueueManagerTest {
    private val ctx = RuntimeEnvironment.getApplication()
    private val server = MockWebServer()
    private lateinit var speech: SpeechQueueManager

    @Before fun setUp() {
        // The body is queued before start, so the first request the server receives gets 2048 zero
        // bytes.
        server.enqueue(MockResponse().setBody(Buffer().write(ByteArray(2048))))
        server.start()
        PrefsManager(ctx).serverUrl = "http://127.0.0.1:${server.port}"
        // MediaInfo(60_000, 0) means a 60 s duration with no preparation delay, so playback stays
        // in progress for the length of a test.
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(60_000, 0) }
        speech = SpeechQueueManager(ctx, ApiClient(ctx))
    }

    /**
     * The manager is released before the server shuts down, so it never outlives its endpoint.
     */
    @After fun tearDown() { speech.release(); server.shutdown() }

    private fun idleUntil(cond: () -> Boolean) {
        // The condition is checked before each round, so a condition that already holds returns at
        // once. 800 rounds of idle plus a 10 ms sleep give roughly eight seconds before the test
        // fails.
        repeat(800) { if (cond()) return; shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(10) }
        throw AssertionError("condition not reached")
    }

    /** 等 TTS 被创建后模拟初始化完成，返回它的 shadow */
    private fun readyTts(): ShadowTextToSpeech {
        // Waits for the manager to create a TextToSpeech and then invokes its stored init listener
        // with SUCCESS, which marks the engine as ready to speak.
        idleUntil { ShadowTextToSpeech.getLastTextToSpeechInstance() != null }
        val tts = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance())
        tts.onInitListener.onInit(TextToSpeech.SUCCESS)
        return tts
    }

    @Test fun playsByPriorityNewestFirstDropsExpiredAndSpeaksWhenNoAudio() {
        val now = System.currentTimeMillis()
        speech.enqueue(SpeechTask(2, "旧回复", emptyList(), createdAtMs = now - 2_000))
        speech.enqueue(SpeechTask(3, "闲时话术", emptyList(), createdAtMs = now))
        // This task is a minute old. The expected spoken list leaves it out, so it must be dropped
        // instead of spoken.
        speech.enqueue(SpeechTask(1, "过期欢迎", emptyList(), createdAtMs = now - 60_000))
        speech.enqueue(SpeechTask(2, "新回复", emptyList(), createdAtMs = now - 1_000))
        // 音频拿不到（端口无人监听）也改用 TTS 念
        speech.enqueue(SpeechTask(1, "欢迎", listOf("http://127.0.0.1:1/none.wav"), createdAtMs = now - 3_000))
        // hasQueuedIdle is true while the priority-3 task is pending and is expected to be false
        // after the queue drains.
        assertTrue(speech.hasQueuedIdle())
        // This passes false; the ducking test passes true together with a loud microphone source.
        speech.start(false)
        val tts = readyTts()
        idleUntil { tts.spokenTextList.size == 4 && !speech.isSpeaking() }
        // Worked order: priority 1 goes first, spoken by TTS because its audio URL on port 1
        // cannot be fetched. Priority 2 follows, with the 1 s old reply ahead of the 2 s old one.
        // The priority-3 task comes last.
        assertEquals(listOf("欢迎", "新回复", "旧回复", "闲时话术"), tts.spokenTextList)
        assertFalse(speech.hasQueuedIdle())
    }

    @Test fun skipEndsTheLineAndPauseHoldsTheNextUntilResumed() {
        val players = mutableListOf<ShadowMediaPlayer>()
        // Records every shadow player as it is created, so the test can inspect the one that plays
        // this task's audio.
        ShadowMediaPlayer.setCreateListener { _, p -> players += p }
        speech.start(false)
        speech.enqueue(SpeechTask(1, "长回复", listOf("/media/audio/a.wav")))
        idleUntil { players.any { it.isReallyPlaying } }
        assertTrue(speech.isSpeaking())
        speech.enqueue(SpeechTask(2, "下一句", emptyList()))
        // 与浮窗暂停按钮相同：先暂停再跳过
        speech.isPaused = true
        speech.skipCurrent()
        shadowOf(Looper.getMainLooper()).idle()
        // END shows that skipping released the current player rather than pausing it.
        assertEquals(ShadowMediaPlayer.State.END, players.single().state)
        assertFalse(speech.isSpeaking())
        // With the queue paused, the skip must not start the next task; no TextToSpeech exists
        // yet.
        assertNull(ShadowTextToSpeech.getLastTextToSpeechInstance())
        speech.isPaused = false
        // Unpausing lets the queued task run, and with no audio list it is spoken through TTS.
        val tts = readyTts()
        idleUntil { tts.spokenTextList == listOf("下一句") }
    }

    @Test fun downloadCutOffPartwayIsFetchedAgain() {
        val api = ApiClient(ctx)
        val full = ByteArray(64 * 1024) { 1 }
        var calls = 0
        // 每个地址第一次下载传到一半断线，第二次完整
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest) = MockResponse().setBody(Buffer().write(full))
                .apply { if (calls++ % 2 == 0) socketPolicy = SocketPolicy.DISCONNECT_DURING_RESPONSE_BODY }
        }
        runBlocking {
            for (download in listOf(api::downloadAudioCachedOrThrow, api::downloadVideoCachedOrThrow)) {
                assertTrue(runCatching { download("/media/cut") }.isFailure)
                // The 65 536-byte length shows that the second call fetched the whole file, not a
                // partial one left by the failed attempt.
                assertEquals(full.size.toLong(), download("/media/cut").length())
            }
        }
    }

    @Test fun loudMicrophoneLowersPlayback() {
        ShadowAudioRecord.setSourceProvider { object : ShadowAudioRecord.AudioRecordSource {
            /**
             * Every read fills the requested span with amplitude 8000 and reports it fully read,
             * so the microphone looks loud all the time.
             */
            override fun readInShortArray(a: ShortArray, off: Int, size: Int, blocking: Boolean): Int {
                a.fill(8000, off, off + size); return size
            }
        } }
        val players = mutableListOf<ShadowMediaPlayer>()
        ShadowMediaPlayer.setCreateListener { _, p -> players += p }
        speech.start(true)
        speech.enqueue(SpeechTask(1, "回复", listOf("/media/audio/a.wav")))
        // 插话期间播放音量降到 0.2
        idleUntil { speech.isDucked && players.any { it.isReallyPlaying && it.leftVolume == 0.2f } }
    }
}

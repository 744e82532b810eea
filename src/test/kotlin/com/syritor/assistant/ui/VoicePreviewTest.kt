/*
 * Robolectric test of a voice preview tap on VoiceActivity. Instead of logging in, it points
 * PrefsManager at a MockWebServer and seeds one voice. Playback is confirmed through
 * ShadowMediaPlayer: the speaker reports speaking while the clip plays and stops once the 2-second
 * clip has run out.
 */
package com.syritor.assistant.ui

import android.os.Looper
import android.widget.Button
import android.widget.LinearLayout
import com.syritor.assistant.prefs.PrefsManager
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okio.Buffer
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class VoicePreviewTest {
    @Test fun previewTapPlaysTheVoiceThroughTheQueue() {
        val server = MockWebServer()
        server.dispatcher = object : Dispatcher() {
            // The preview path answers with a relative audio_url. Every other path, including that
            // audio, answers with 4096 zero bytes.
            override fun dispatch(request: RecordedRequest) =
                if (request.path == "/api/store/voices/preview") MockResponse().setBody("""{"audio_url":"/media/audio/v1.wav"}""")
                else MockResponse().setBody(Buffer().write(ByteArray(4096)))
        }
        server.start()
        // The seeded address, token and one-entry voice list make the screen show a single row
        // without a login.
        PrefsManager(RuntimeEnvironment.getApplication()).apply {
            serverUrl = "http://127.0.0.1:${server.port}"
            authToken = "t"
            voicesJson = JSONArray().put(JSONObject().put("id", "v1").put("name", "温柔女声").put("style", "亲切")).toString()
        }
        // Every media source reports a 2000 ms duration, so idling 3 s later is enough for
        // playback to end.
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(2_000, 0) }
        val players = mutableListOf<ShadowMediaPlayer>()
        ShadowMediaPlayer.setCreateListener { _, p -> players += p }
        val activity = Robolectric.buildActivity(VoiceActivity::class.java).setup().get()

        ((activity.binding.llVoiceList.getChildAt(0) as LinearLayout).getChildAt(1) as Button).performClick()
        var tries = 0
        // Polls up to 800 times, idling the looper and sleeping 10 ms each round, until some
        // created player is really playing.
        while (players.none { it.isReallyPlaying } && tries++ < 800) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(10) }
        assertTrue(activity.speaker.isSpeaking())
        // 预取下载一次，播放读缓存
        assertEquals(2, server.requestCount)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))
        assertFalse(activity.speaker.isSpeaking())
        // Exactly one player was created, and END means it was released after finishing.
        assertEquals(ShadowMediaPlayer.State.END, players.single().state)
        server.shutdown()
    }
}

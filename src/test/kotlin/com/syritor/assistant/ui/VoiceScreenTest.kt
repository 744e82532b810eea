/*
 * Robolectric tests of VoiceActivity against a logged-in StubServer. One test checks that the list
 * marks the active voice and that choosing another voice switches it on the server. The other
 * checks that uploading a clone needs a recording, that recording needs microphone permission, and
 * that the uploaded clone then appears as the last row.
 */
package com.syritor.assistant.ui

import android.Manifest.permission.RECORD_AUDIO
import android.content.pm.PackageManager.PERMISSION_DENIED
import android.os.Looper
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import com.syritor.assistant.R
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import stub.StubServer
import java.io.File
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class VoiceScreenTest {
    private val server = StubServer()
    private val api = logIn(server)
    private val activity = Robolectric.buildActivity(VoiceActivity::class.java).setup().get()

    @After
    fun stop() = server.close()

    private fun rows() = activity.findViewById<LinearLayout>(R.id.llVoiceList).let { l -> (0 until l.childCount).map { l.getChildAt(it) as ViewGroup } }
    /**
     * Joins the name and description from the row's first child group with the row's third child,
     * the action button. For example, the active preset reads 安然|温柔亲切女声 · 当前默认|使用中.
     */
    private fun row(r: ViewGroup) = (r.getChildAt(0) as ViewGroup).let { listOf(it.getChildAt(0), it.getChildAt(1), r.getChildAt(2)) }
        .joinToString("|") { (it as TextView).text }
    private fun button(id: Int) = activity.findViewById<Button>(id)

    @Test
    fun listMarksTheActiveVoiceAndChoosingAnotherMakesItActive() {
        assertEquals(listOf("安然|温柔亲切女声 · 当前默认|使用中", "安欢|活泼热情女声|选用", "沉稳|沉稳大气男声|选用"), rows().map(::row))
        // Clicks the third row's button. The switch goes through the server, so the test waits for
        // the toast.
        rows()[2].getChildAt(2).performClick()
        waitUntil { ShadowToast.shownToastCount() > 0 }
        assertEquals("已切换为：沉稳", ShadowToast.getTextOfLatestToast())
        assertEquals("沉稳|沉稳大气男声 · 当前默认|使用中", row(rows()[2]))
        // The server's store must now name preset_chenwen as its active voice.
        assertEquals("preset_chenwen", runBlocking { api.fetchProfile() }.getJSONObject("store").getString("active_voice_id"))
    }

    @Test
    fun uploadNeedsARecordingAndRecordNeedsTheMicThenTheCloneIsListed() {
        button(R.id.btnUploadClone).performClick()
        assertEquals("请先录制 10 秒声音样本", ShadowToast.getTextOfLatestToast())

        // The first record tap only requests RECORD_AUDIO. Passing a denial into
        // onRequestPermissionsResult must produce the explanatory toast.
        button(R.id.btnRecordToggle).performClick()
        val ask = shadowOf(activity).lastRequestedPermission
        assertEquals(listOf(RECORD_AUDIO), ask.requestedPermissions.toList())
        activity.onRequestPermissionsResult(ask.requestCode, ask.requestedPermissions, intArrayOf(PERMISSION_DENIED))
        assertEquals("需要麦克风权限才能录制声音样本", ShadowToast.getTextOfLatestToast())

        shadowOf(activity.application).grantPermissions(RECORD_AUDIO)
        // With the permission granted, the tap starts recording and the label shows the 10-second
        // countdown.
        button(R.id.btnRecordToggle).performClick()
        assertEquals("录音中 (10s)", button(R.id.btnRecordToggle).text)
        File(activity.cacheDir, "owner_voice_sample.m4a").writeBytes(ByteArray(4096) { it.toByte() }) // what the microphone writes
        // Advancing 10 seconds ends the recording, and the button turns into the re-record label.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10))
        assertEquals("重新录 10 秒", button(R.id.btnRecordToggle).text)

        activity.findViewById<EditText>(R.id.etCloneName).setText("老板原声")
        button(R.id.btnUploadClone).performClick()
        waitUntil { button(R.id.btnUploadClone).isEnabled }
        // The reported 4096 bytes are the sample file written above.
        assertEquals("已用 4096 字节录音复刻音色「老板原声」", activity.findViewById<TextView>(R.id.tvCloneStatus).text.toString())
        // The uploaded clone is listed last, with a star and marked as the store's clone.
        assertEquals("★ 老板原声（门店克隆）|门店复刻音色|选用", row(rows().last()))
    }
}

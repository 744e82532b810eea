package com.syritor.assistant.ui

import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.os.Looper
import android.provider.Settings
import android.view.View
import android.view.ViewGroup
import android.widget.CompoundButton
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.syritor.assistant.R
import com.syritor.assistant.prefs.PrefsManager
import com.syritor.assistant.service.FloatingControlService
import com.syritor.assistant.service.LiveEventBus
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowSettings
import org.robolectric.shadows.ShadowToast
import stub.StubServer
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class TaskDetailScreenTest {
    private val server = StubServer()
    private val api = logIn(server)
    private val app = RuntimeEnvironment.getApplication()
    private val prefs = PrefsManager(app)
    private lateinit var activity: TaskDetailActivity

    @After
    fun stop() { LiveEventBus.liveServiceRunning = false; server.close() }

    private fun open(taskId: Int?) = Robolectric.buildActivity(TaskDetailActivity::class.java,
        Intent(app, TaskDetailActivity::class.java).apply { if (taskId != null) putExtra(TaskDetailActivity.EXTRA_TASK_ID, taskId) })
        .setup().get().also { activity = it }
    private fun type(id: Int, s: String) = activity.findViewById<EditText>(id).setText(s)
    private fun tap(id: Int) = activity.findViewById<View>(id).performClick()
    private fun text(id: Int) = activity.findViewById<TextView>(id).text.toString()
    private fun dialog() = ShadowDialog.getLatestDialog() as AlertDialog
    private fun choose(vararg items: Int) = items.forEach { dialog().listView.performItemClick(null, it, it.toLong()) }
    private fun press(which: Int) { dialog().getButton(which).performClick(); shadowOf(Looper.getMainLooper()).idle() }
    private fun saveAndWait(id: Int) { val n = ShadowToast.shownToastCount(); tap(id); waitUntil { ShadowToast.shownToastCount() > n } }
    private fun views(v: View): List<View> = listOf(v) + if (v is ViewGroup) (0 until v.childCount).flatMap { views(v.getChildAt(it)) } else emptyList()

    private fun createTask() = runBlocking {
        api.createTask("午市专场", "preset_anhuan", "preset_chenwen", "老话术第一句\n老话术第二句", "牛肉面", "exact",
            enableReply = false, rotateVoicesEnabled = true, rotateVoiceIds = listOf("preset_anran", "preset_anhuan"), rotateIntervalMin = 15)
    }.getJSONObject("task").getInt("id")

    @Test
    fun newTaskIsEditedThenSaveCreatesAndUpdatesIt() {
        open(null)
        type(R.id.etTaskTitle, "晚市专场")
        type(R.id.etTaskScript, "第一段话术")
        tap(R.id.btnExpandDesc)
        val editor = views(ShadowDialog.getLatestDialog().window!!.decorView)
        editor.filterIsInstance<EditText>().single().setText("双人套餐 99 元")
        editor.filterIsInstance<TextView>().first { it.text == "完成" }.performClick()
        val replyOn = !activity.findViewById<CompoundButton>(R.id.cbEnableReply).isChecked
        tap(R.id.cbEnableReply)
        type(R.id.etIgnoredNicknames, "小号1")
        tap(R.id.btnPickHostVoice); choose(2)
        tap(R.id.btnPickAssistVoice); choose(0)
        tap(R.id.btnPickPlayMode); choose(1)
        tap(R.id.btnPickRotateVoices); press(AlertDialog.BUTTON_NEUTRAL); choose(2)
        tap(R.id.btnPickRotateVoices); choose(0, 1); press(AlertDialog.BUTTON_POSITIVE)
        assertEquals("沉稳", text(R.id.tvHostVoiceName))
        assertEquals("播报模式：严格照稿播报", text(R.id.tvPlayModeLabel))
        assertEquals("已选轮换：安然 / 安欢 · 每60分钟", text(R.id.tvRotateVoicesLabel))

        saveAndWait(R.id.btnSaveTaskTop)
        assertEquals("保存成功", ShadowToast.getTextOfLatestToast())
        val task = prefs.getTasksArray().getJSONObject(0)
        assertEquals("晚市专场|第一段话术|双人套餐 99 元|preset_chenwen|preset_anran|exact|$replyOn|小号1|true|[\"preset_anran\",\"preset_anhuan\"]|60",
            listOf("title", "script_text", "product_desc", "host_voice_id", "assistant_voice_id", "play_mode", "enable_reply",
                "ignored_nicknames", "rotate_voices_enabled", "rotate_voice_ids", "rotate_interval_min").joinToString("|") { task.get(it).toString() })
        type(R.id.etTaskTitle, "夜宵专场")
        saveAndWait(R.id.btnSaveTaskTop)
        assertEquals(1, prefs.getTasksArray().length())
        assertEquals("夜宵专场", prefs.findTaskById(task.getInt("id"))!!.optString("title"))
    }

    @Test
    fun taskOpensFilledAndAiWritesRewritesAndCopiesItsScript() {
        open(createTask())
        assertEquals("午市专场", text(R.id.etTaskTitle))
        assertEquals("牛肉面", text(R.id.etTaskProductDesc))
        assertEquals("安欢|沉稳", text(R.id.tvHostVoiceName) + "|" + text(R.id.tvAssistVoiceName))
        assertEquals("播报模式：严格照稿播报", text(R.id.tvPlayModeLabel))
        assertFalse(activity.findViewById<CompoundButton>(R.id.cbEnableReply).isChecked)
        assertEquals("已选轮换：安然 / 安欢 · 每15分钟", text(R.id.tvRotateVoicesLabel))

        tap(R.id.btnAiRewriteLong)
        waitUntil { activity.findViewById<View>(R.id.btnAiRewriteLong).isEnabled }
        assertEquals("换句话说，老话术第一句\n划重点，老话术第二句", text(R.id.etTaskScript))
        tap(R.id.btnAiWriteLong)
        waitUntil { activity.findViewById<View>(R.id.btnAiWriteLong).isEnabled }
        val script = text(R.id.etTaskScript)
        assertTrue(script.startsWith("欢迎来到「午市专场」直播间。\n今天给大家介绍：牛肉面。") && script.length >= 2000)

        tap(R.id.btnCopyScript)
        assertEquals(script, (app.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager).primaryClip!!.getItemAt(0).text)
        type(R.id.etTaskScript, " ")
        tap(R.id.btnCopyScript)
        assertEquals("当前话术为空", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun startAsksForOverlayThenSavesAndStartsTheServiceAndASecondTapStopsIt() {
        val id = createTask()
        open(id)
        tap(R.id.btnStartTaskLive)
        assertEquals("请先开启悬浮窗权限", ShadowToast.getTextOfLatestToast())
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, shadowOf(activity).nextStartedActivity.action)
        assertNull(shadowOf(app).peekNextStartedService())

        ShadowSettings.setCanDrawOverlays(true)
        type(R.id.etTaskTitle, "改名专场")
        tap(R.id.btnStartTaskLive)
        waitUntil { shadowOf(app).peekNextStartedService() != null }
        val started = shadowOf(app).nextStartedService
        assertEquals(FloatingControlService::class.java.name, started.component!!.className)
        assertEquals(id, started.getIntExtra("extra_task_id", 0))
        assertEquals(id, prefs.activeTaskId)
        assertEquals("改名专场", prefs.findTaskById(id)!!.optString("title"))

        LiveEventBus.liveServiceRunning = true
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        assertEquals("点我关闭：AI 主播运行中", text(R.id.btnStartTaskLive))
        tap(R.id.btnStartTaskLive)
        assertEquals(FloatingControlService::class.java.name, shadowOf(app).nextStoppedService.component!!.className)
    }
}

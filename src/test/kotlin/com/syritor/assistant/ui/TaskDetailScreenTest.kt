/*
 * Robolectric tests of TaskDetailActivity. One test edits a new task (id 0) and saves twice, which
 * creates one task and then updates it. Another opens an existing task with its fields filled,
 * lets AI write and rewrite its script and copies it. A third starts the live service after
 * overlay permission and stops it on a second tap. The helpers drive the latest AlertDialog
 * through ShadowDialog, and `open` must run first because every helper reads `activity`.
 */
package com.syritor.assistant.ui

import android.content.ClipboardManager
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

    /**
     * The live-service flag is reset in case a test left it set, so it cannot leak into later
     * tests.
     */
    @After
    fun stop() { LiveEventBus.liveServiceRunning = false; server.close() }

    private fun open(taskId: Int) = Robolectric.buildActivity(TaskDetailActivity::class.java,
        Intent(app, TaskDetailActivity::class.java).putExtra(TaskDetailActivity.EXTRA_TASK_ID, taskId)).setup().get().also { activity = it }
    private fun type(id: Int, s: String) = activity.findViewById<EditText>(id).setText(s)
    private fun tap(id: Int) = activity.findViewById<View>(id).performClick()
    private fun text(id: Int) = activity.findViewById<TextView>(id).text.toString()
    private fun dialog() = ShadowDialog.getLatestDialog() as AlertDialog
    /**
     * Clicks each list position of the latest dialog in the order given. In a multi-choice list
     * each click toggles that item.
     */
    private fun choose(vararg items: Int) = items.forEach { dialog().listView.performItemClick(null, it, it.toLong()) }
    /**
     * Idling after the click lets work posted by the button's handler run before the next step.
     */
    private fun press(which: Int) { dialog().getButton(which).performClick(); shadowOf(Looper.getMainLooper()).idle() }
    private fun generate(id: Int) { tap(id); waitUntil { activity.findViewById<View>(id).isEnabled } }
    /**
     * The toast count before the tap is recorded so the wait ends at a new toast even if its text
     * repeats an earlier one.
     */
    private fun save() { val n = ShadowToast.shownToastCount(); tap(R.id.btnSaveTaskTop); waitUntil { ShadowToast.shownToastCount() > n } }

    /**
     * Creates the task directly through the API. Reply is off and rotation is on with two voices
     * every 15 minutes, which the filled-screen test then reads back.
     */
    private fun createTask() = runBlocking {
        api.createTask("午市专场", "preset_anhuan", "preset_chenwen", "第一句\n第二句", "牛肉面", "exact",
            enableReply = false, rotateVoicesEnabled = true, rotateVoiceIds = listOf("preset_anran", "preset_anhuan"), rotateIntervalMin = 15)
    }.getJSONObject("task").getInt("id")

    @Test
    fun newTaskIsEditedThenSaveCreatesAndUpdatesIt() {
        open(0)
        type(R.id.etTaskTitle, "晚市")
        type(R.id.etTaskScript, "话术")
        type(R.id.etTaskProductDesc, "套餐")
        // Holds the opposite of the checkbox's starting state, because the single tap below
        // toggles it.
        val replyOn = !activity.findViewById<CompoundButton>(R.id.cbEnableReply).isChecked
        tap(R.id.cbEnableReply)
        type(R.id.etIgnoredNicknames, "小号")
        // In voice order 安然, 安欢, 沉稳, item 2 saves as preset_chenwen for the host and item 0 as
        // preset_anran for the assistant. Play-mode item 1 saves as exact.
        tap(R.id.btnPickHostVoice); choose(2)
        tap(R.id.btnPickAssistVoice); choose(0)
        tap(R.id.btnPickPlayMode); choose(1)
        // The first opening goes through the neutral button to a second list, where item 2 gives
        // the 60-minute interval expected below.
        tap(R.id.btnPickRotateVoices); press(AlertDialog.BUTTON_NEUTRAL); choose(2)
        // The second opening ticks items 0 and 1 and confirms, giving
        // ["preset_anran","preset_anhuan"].
        tap(R.id.btnPickRotateVoices); choose(0, 1); press(AlertDialog.BUTTON_POSITIVE)
        save()
        val task = prefs.getTasksArray().getJSONObject(0)
        // Joins the saved task's fields in the order of the key list, so a failure shows which
        // field differs.
        assertEquals("晚市|话术|套餐|preset_chenwen|preset_anran|exact|$replyOn|小号|true|[\"preset_anran\",\"preset_anhuan\"]|60",
            ("title script_text product_desc host_voice_id assistant_voice_id play_mode enable_reply ignored_nicknames " +
                "rotate_voices_enabled rotate_voice_ids rotate_interval_min").split(" ").joinToString("|") { task[it].toString() })
        // Saving again after a title change must update the same task. The main screen therefore
        // lists one row whose first text is 夜宵.
        type(R.id.etTaskTitle, "夜宵")
        save()
        val home = Robolectric.buildActivity(MainActivity::class.java).setup().get().findViewById<ViewGroup>(R.id.llTaskList)
        assertEquals(1, home.childCount)
        assertEquals("夜宵", (((home.getChildAt(0) as ViewGroup).getChildAt(0) as ViewGroup).getChildAt(0) as TextView).text)
    }

    @Test
    fun taskOpensFilledAndAiWritesRewritesAndCopiesItsScript() {
        open(createTask())
        // The rotate label turns the saved ids into voice names and shows the 15-minute interval
        // set by `createTask`.
        assertEquals("午市专场|牛肉面|安欢|沉稳|播报模式：严格照稿播报|已选轮换：安然 / 安欢 · 每15分钟", listOf(R.id.etTaskTitle,
            R.id.etTaskProductDesc, R.id.tvHostVoiceName, R.id.tvAssistVoiceName, R.id.tvPlayModeLabel, R.id.tvRotateVoicesLabel).joinToString("|") { text(it) })
        assertFalse(activity.findViewById<CompoundButton>(R.id.cbEnableReply).isChecked)

        generate(R.id.btnAiRewriteLong)
        // The rewrite works line by line on "第一句\n第二句", keeping the line structure.
        assertEquals("换句话说，第一句\n划重点，第二句", text(R.id.etTaskScript))
        generate(R.id.btnAiWriteLong)
        val script = text(R.id.etTaskScript)
        // The long script must open with the task's title and product and reach at least 2000
        // characters.
        assertTrue(script.startsWith("欢迎来到「午市专场」直播间。\n今天给大家介绍：牛肉面。") && script.length >= 2000)

        tap(R.id.btnCopyScript)
        assertEquals(script, app.getSystemService(ClipboardManager::class.java).primaryClip!!.getItemAt(0).text)
        // A script of spaces only counts as empty when copying.
        type(R.id.etTaskScript, " ")
        tap(R.id.btnCopyScript)
        assertEquals("当前话术为空", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun startAsksForOverlayThenSavesAndStartsTheServiceAndASecondTapStopsIt() {
        val id = createTask()
        open(id)
        tap(R.id.btnStartTaskLive)
        // Without overlay permission, the tap shows a toast and opens the overlay settings screen,
        // and no service is started.
        assertEquals("请先开启悬浮窗权限", ShadowToast.getTextOfLatestToast())
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, shadowOf(activity).nextStartedActivity.action)
        assertNull(shadowOf(app).peekNextStartedService())

        ShadowSettings.setCanDrawOverlays(true)
        type(R.id.etTaskTitle, "改名")
        // Once permission is granted, the tap first saves the edited title and then starts
        // FloatingControlService with the task id in extra_task_id.
        tap(R.id.btnStartTaskLive)
        waitUntil { shadowOf(app).peekNextStartedService() != null }
        val started = shadowOf(app).nextStartedService
        assertEquals(FloatingControlService::class.java.name to id, started.component!!.className to started.getIntExtra("extra_task_id", 0))
        assertEquals("改名", prefs.findTaskById(id)!!.optString("title"))

        LiveEventBus.liveServiceRunning = true
        // Advancing the main looper by one second lets the screen pick up the flag and relabel the
        // button. The next tap must then stop the service.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        assertEquals("点我关闭：AI 主播运行中", text(R.id.btnStartTaskLive))
        tap(R.id.btnStartTaskLive)
        assertEquals(FloatingControlService::class.java.name, shadowOf(app).nextStoppedService.component!!.className)
    }
}

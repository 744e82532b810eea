/*
 * Runs a whole live session. A StubServer holds the demo store and its hours, and ApiClient logs
 * in and creates a task. FloatingControlService is then started with that task id, as the detail
 * screen does. A DouyinAccessibilityService reads a shared root node: screenAdds appends a line
 * and fires a content-changed event. The test expects each line to reach the backend and come back
 * as a reply shown on the floating panel and played. Players last 60 s and keep playing until
 * stopped. Tests cover replies with skip and pause, the clock, folding, diagnostics, stopping, a
 * service destroyed mid-start, and a store with no hours.
 */
package com.syritor.assistant.service

import android.Manifest
import android.content.Intent
import android.os.Looper
import android.view.MotionEvent
import android.view.View
import android.view.accessibility.AccessibilityEvent
import android.view.accessibility.AccessibilityNodeInfo
import android.widget.TextView
import com.syritor.assistant.R
import com.syritor.assistant.network.ApiClient
import com.syritor.assistant.prefs.PrefsManager
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ServiceController
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowToast
import stub.StubServer
import java.time.Duration

/** 助播全流程：开播计费、读屏事件到后端再到播报、浮窗按钮 */
@RunWith(RobolectricTestRunner::class)
class LiveAssistantTest {
    private val server = StubServer()
    private val app = RuntimeEnvironment.getApplication()
    private val api = ApiClient(app)
    private val players = mutableListOf<ShadowMediaPlayer>()
    /**
     * The root is created once per test, so lines added by screenAdds pile up over the test.
     */
    private val room = AccessibilityNodeInfo.obtain().apply { packageName = "com.ss.android.ugc.aweme" }
    private val reader = Robolectric.buildService(DouyinAccessibilityService::class.java).create()
    private var live: ServiceController<FloatingControlService>? = null

    @Before fun setUp() {
        // 每段回复音频 60 秒，只在推进时钟时播完
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(60_000, 0) }
        ShadowMediaPlayer.setCreateListener { _, p -> players += p }
        // The permission is granted before any floating service is built in this test.
        shadowOf(app).grantPermissions(Manifest.permission.SYSTEM_ALERT_WINDOW)
        // 系统连接无障碍服务
        DouyinAccessibilityService::class.java.getDeclaredMethod("onServiceConnected").apply { isAccessible = true }.invoke(reader.get())
        shadowOf(reader.get()).setRootInActiveWindow(room)
    }

    /**
     * The live service is destroyed while the stub server is still open.
     */
    @After fun tearDown() { destroyLive(); reader.destroy(); server.close() }

    private fun destroyLive() { live?.destroy(); live = null }

    private fun waitFor(what: String, cond: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 15_000
        // Each round checks the deadline, sleeps, and drains the main looper; the failure names
        // what was awaited.
        while (!cond()) { check(System.currentTimeMillis() < deadline) { "等待超时：$what" }; Thread.sleep(20); shadowOf(Looper.getMainLooper()).idle() }
    }

    /** 登录演示门店、建任务，像任务详情页一样启动助播 */
    private fun startLive(hours: Double): FloatingControlService {
        // Hours are granted only when positive, so startLive(0.0) leaves the store with none.
        if (hours > 0) server.grantHours("demo", hours)
        val taskId = runBlocking {
            api.login(server.url, "demo", "demo123")
            // The task id is read from the task object nested in the create reply.
            api.createTask("周末直播", "preset_anran", "preset_anran", "招牌牛肉面现点现做。", "牛肉面").getJSONObject("task").getInt("id")
        }
        PrefsManager(app).activeTaskId = taskId
        val intent = Intent(app, FloatingControlService::class.java).putExtra(FloatingControlService.EXTRA_TASK_ID, taskId)
        // startCommand(0, 1) delivers the intent with flags 0 and start id 1.
        live = Robolectric.buildService(FloatingControlService::class.java, intent).create().startCommand(0, 1)
        return live!!.get()
    }

    private fun ready(svc: FloatingControlService): View {
        // The panel root is returned only after the status shows the session ready.
        waitFor("会话开通") { svc.tvStatus?.text?.startsWith("● 助播已就绪") == true }
        return svc.tvStatus!!.rootView
    }

    private fun View.text(id: Int) = findViewById<TextView>(id).text.toString()

    /** 直播间公屏新增一行并触发内容变化事件 */
    private fun screenAdds(line: String) {
        shadowOf(room).addChild(AccessibilityNodeInfo.obtain().apply { text = line })
        reader.get().onAccessibilityEvent(AccessibilityEvent.obtain(AccessibilityEvent.TYPE_WINDOW_CONTENT_CHANGED)
            .apply { packageName = "com.ss.android.ugc.aweme" })
    }

    /**
     * No player reaches its 60 s end, so this lists the players that are started and not yet
     * stopped.
     */
    private fun playing() = players.filter { it.isReallyPlaying }

    @Test fun capturedRoomReachesBackendAndRepliesAreSpokenSkippedAndPaused() {
        val svc = startLive(2.0)
        val panel = ready(svc)
        assertEquals("2.0h", panel.text(R.id.tvFloatQuota))
        assertTrue(LiveEventBus.isLiveServiceRunning())

        screenAdds("小王 来了")
        // Worked: "小王 来了" should give a reply starting with 小王's name and exactly one playing
        // player.
        waitFor("欢迎回复播出") { panel.text(R.id.tvFloatLastReply).startsWith("🎙 小王，") && playing().size == 1 }
        screenAdds("小李：几点关门呀")
        waitFor("评论回复") { panel.text(R.id.tvFloatLastReply) == "🎙 小李问“几点关门呀”，收到啦，欢迎到店详细了解。" }
        // After one entrance and one comment, the counters read welcome 1, comment 1 and replies
        // 2.
        assertEquals(listOf("1", "1", "2"), listOf(R.id.tvStatWelcome, R.id.tvStatComment, R.id.tvStatReply).map { panel.text(it) })
        val welcome = playing().single()

        // 跳过：欢迎语停下，排队的评论回复接着播
        panel.findViewById<View>(R.id.btnFloatSkip).performClick()
        waitFor("评论回复开播") { playing().size == 1 && playing().single() !== welcome }

        // 暂停：正在播的停下，新公屏不上报；继续后恢复
        panel.findViewById<View>(R.id.btnFloatPause).performClick()
        assertEquals("● 已暂停 · 周末直播", panel.text(R.id.tvFloatStatus))
        screenAdds("小张：有包间吗")
        waitFor("停播") { !svc.speechManager.isSpeaking() }
        // The comment counter staying at 1 shows that the line added while paused was not
        // reported.
        assertEquals("1", panel.text(R.id.tvStatComment))
        panel.findViewById<View>(R.id.btnFloatPause).performClick()
        assertEquals("暂停", panel.text(R.id.btnFloatPause))
        screenAdds("小赵：停车方便吗")
        // After resuming, the next comment is counted as 2 and its reply plays.
        waitFor("恢复上报") { panel.text(R.id.tvStatComment) == "2" && playing().size == 1 }
    }

    @Test fun panelShowsClockFoldsDiagnosesAndStopClosesTheSession() {
        val svc = startLive(1.0)
        val panel = ready(svc)
        Thread.sleep(1_100)
        // The real sleep lets more than a second of wall-clock time pass. idleFor then runs the
        // main-looper work due within one second, after which the duration shows 00:01.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        assertEquals("00:01", panel.text(R.id.tvStatDuration))

        // 收起成胶囊，点胶囊展开
        panel.findViewById<View>(R.id.btnFloatFold).performClick()
        assertEquals(View.GONE, panel.findViewById<View>(R.id.floatingExpandedCard).visibility)
        val pill = panel.findViewById<View>(R.id.floatingMiniPill)
        assertEquals(View.VISIBLE, pill.visibility)
        // A down and an up at the same point with no move in between should act as a tap that
        // reopens the card.
        listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP).forEach { pill.dispatchTouchEvent(MotionEvent.obtain(0, 0, it, 5f, 5f, 0)) }
        assertEquals(View.VISIBLE, panel.findViewById<View>(R.id.floatingExpandedCard).visibility)

        // 诊断：读屏树上报服务器
        shadowOf(room).addChild(AccessibilityNodeInfo.obtain().apply { className = "android.widget.TextView"; text = "小王 来了" })
        panel.findViewById<View>(R.id.btnFloatQuick1).performClick()
        waitFor("诊断上报") { panel.text(R.id.tvFloatLastEvent).startsWith("诊断已上报") }
        // Worked: the root plus the one added TextView gives 2 nodes, and only the child has text,
        // so 1 line.
        assertEquals("诊断已上报：2节点 / 1行文本", panel.text(R.id.tvFloatLastEvent))

        // 退出：服务自停，销毁时结单
        val sid = svc.sessionId!!
        panel.findViewById<View>(R.id.btnFloatStop).performClick()
        assertTrue(shadowOf(svc).isStoppedBySelf)
        destroyLive()
        assertFalse(LiveEventBus.isLiveServiceRunning())
        // Closing the session after destroy is asynchronous. The heartbeat is polled until the
        // server answers that the session should not continue.
        waitFor("会话结束") { runBlocking { !api.sendHeartbeat(sid, 0, null).optBoolean("should_continue") } }
    }

    @Test fun serviceClosedWhileTheSessionStartsClosesThatSession() {
        startLive(2.0)
        // 开播请求已到服务端（会话已开）时关掉服务，主线程尚未收到应答
        synchronized(server) { while (server.openSessions("demo") == 0) { shadowOf(Looper.getMainLooper()).idle(); (server as Object).wait(5) } }
        destroyLive()
        // The session opened just before destroy must still be closed by the server.
        waitFor("孤儿会话结单") { server.openSessions("demo") == 0 }
    }

    @Test fun storeWithoutHoursIsRefusedWithTheServersMessage() {
        val svc = startLive(0.0)
        waitFor("拒绝开播") { shadowOf(svc).isStoppedBySelf }
        // The service stops itself and shows the server's refusal as a toast.
        assertEquals("开播失败：算力时长不足，请先充值", ShadowToast.getTextOfLatestToast())
    }
}

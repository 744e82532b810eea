package com.syritor.assistant.service

import android.view.accessibility.AccessibilityEvent
import android.view.accessibility.AccessibilityNodeInfo
import org.robolectric.RuntimeEnvironment
import com.syritor.assistant.prefs.PrefsManager
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** 读屏规则：各类互动短语、评论行、重复行与前台切换 */
@RunWith(RobolectricTestRunner::class)
class DouyinCaptureTest {
    @After fun tearDown() { LiveEventBus.onEventCaptured = null; LiveEventBus.onDebugStatus = null }

    @Test fun linesBecomeEventsOnceByCachedRules() {
        PrefsManager(RuntimeEnvironment.getApplication()).douyinRulesJson =
            """{"enter_keywords":["来了"],"follow_keywords":["关注了主播"],"like_keywords":["为主播点赞"],
               "encourage_keywords":["送出了"],"order_keywords":["下单了"]}"""
        val svc = Robolectric.setupService(DouyinAccessibilityService::class.java)
        val got = mutableListOf<String>()
        var statusCalls = 0
        LiveEventBus.onEventCaptured = { got.add("${it.eventType}|${it.nickname}|${it.text}") }
        LiveEventBus.onDebugStatus = { statusCalls++ }

        fun show(vararg lines: String, pkg: String = "com.ss.android.ugc.aweme") {
            val root = AccessibilityNodeInfo.obtain()
            lines.forEach { t -> shadowOf(root).addChild(AccessibilityNodeInfo.obtain().apply { text = t }) }
            shadowOf(svc).setRootInActiveWindow(root)
            svc.onAccessibilityEvent(AccessibilityEvent.obtain(AccessibilityEvent.TYPE_WINDOW_CONTENT_CHANGED).apply { packageName = pkg })
        }
        show("阿华 关注了主播", "小美 为主播点赞", "老陈 送出了小心心", "王姐 下单了", "1.2万人看过", "小李：几点关门")
        show("小李：几点关门", "小李：有停车位吗", pkg = "com.other.app")
        show("小李：几点关门", "新人 来了")
        assertEquals(listOf("FOLLOW|阿华|关注了主播", "LIKE|小美|为主播点赞", "ENCOURAGE|老陈|送出了小心心",
            "ORDER|王姐|下单了", "COMMENT|小李|几点关门", "ENTER|新人|来了"), got)
        assertEquals(true, LiveEventBus.isDouyinInForeground())

        svc.onAccessibilityEvent(AccessibilityEvent.obtain(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED).apply { packageName = "com.android.launcher" })
        assertEquals(false, LiveEventBus.isDouyinInForeground())
        assertEquals(2, statusCalls)
    }
}

package com.syritor.assistant.service

import android.accessibilityservice.AccessibilityService
import android.content.Intent
import android.view.accessibility.AccessibilityEvent
import android.view.accessibility.AccessibilityNodeInfo
import com.syritor.assistant.prefs.PrefsManager
import org.json.JSONObject

/** 读取抖音直播间公屏：进场、关注、点赞、加油、下单与评论 */
class DouyinAccessibilityService : AccessibilityService() {

    // 已处理过的公屏行；按访问顺序淘汰，屏上仍在的行不会被重复识别
    private val seenLines = object : LinkedHashMap<String, Boolean>(64, 0.75f, true) {
        override fun removeEldestEntry(eldest: MutableMap.MutableEntry<String, Boolean>?) = size > MAX_SEEN_LINES
    }

    override fun onServiceConnected() {
        super.onServiceConnected()
        activeInstance = this
    }

    override fun onAccessibilityEvent(event: AccessibilityEvent?) {
        val pkg = event?.packageName?.toString() ?: return
        when (event.eventType) {
            AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED -> LiveEventBus.updateForeground(pkg == DOUYIN_PACKAGE)
            AccessibilityEvent.TYPE_WINDOW_CONTENT_CHANGED -> if (pkg == DOUYIN_PACKAGE) {
                LiveEventBus.updateForeground(true)
                scanLiveRoom()
            }
        }
    }

    private fun scanLiveRoom() {
        val root = rootInActiveWindow ?: return
        val rules = PrefsManager(this).getDouyinRulesObject()
        val texts = mutableListOf<String>()
        collectTexts(root, texts)
        for (line in texts) {
            if (seenLines.put(line, true) != null) continue
            parseLine(line, rules)?.let { LiveEventBus.emit(it) }
        }
    }

    private fun collectTexts(node: AccessibilityNodeInfo?, out: MutableList<String>) {
        node ?: return
        node.text?.toString()?.trim()?.takeIf { it.isNotEmpty() }?.let { out.add(it) }
        for (i in 0 until node.childCount) collectTexts(node.getChild(i), out)
    }

    /** 先按规则短语识别互动（昵称取短语前的文字），否则“昵称：内容”视为评论 */
    private fun parseLine(line: String, rules: JSONObject): CapturedLiveEvent? {
        for ((key, type) in RULE_TYPES) {
            val phrases = rules.optJSONArray(key) ?: continue
            for (i in 0 until phrases.length()) {
                val phrase = phrases.optString(i)
                val at = if (phrase.isBlank()) -1 else line.indexOf(phrase)
                if (at >= 0) return CapturedLiveEvent(type, line.substring(0, at).trim(), line.substring(at).trim())
            }
        }
        val m = COMMENT_LINE.matchEntire(line) ?: return null
        return CapturedLiveEvent("COMMENT", m.groupValues[1].trim(), m.groupValues[2].trim())
    }

    fun dumpNow(): DebugDumpSnapshot {
        val root = rootInActiveWindow
        val lines = mutableListOf<String>()
        var count = 0
        fun walk(node: AccessibilityNodeInfo?, depth: Int) {
            node ?: return
            count++
            val text = node.text?.toString().orEmpty()
            val desc = node.contentDescription?.toString().orEmpty()
            val id = node.viewIdResourceName.orEmpty()
            if (text.isNotBlank() || desc.isNotBlank() || id.isNotBlank()) {
                lines.add("${"  ".repeat(depth)}${node.className} | text=$text | desc=$desc | id=$id")
            }
            for (i in 0 until node.childCount) walk(node.getChild(i), depth + 1)
        }
        walk(root, 0)
        return DebugDumpSnapshot(root?.packageName?.toString().orEmpty(), count, lines)
    }

    override fun onInterrupt() {}

    override fun onUnbind(intent: Intent?): Boolean {
        if (activeInstance === this) activeInstance = null
        return super.onUnbind(intent)
    }

    override fun onDestroy() {
        if (activeInstance === this) activeInstance = null
        super.onDestroy()
    }

    companion object {
        @Volatile var activeInstance: DouyinAccessibilityService? = null
        private const val DOUYIN_PACKAGE = "com.ss.android.ugc.aweme"
        private const val MAX_SEEN_LINES = 300
        private val RULE_TYPES = listOf(
            "enter_keywords" to "ENTER", "follow_keywords" to "FOLLOW", "like_keywords" to "LIKE",
            "encourage_keywords" to "ENCOURAGE", "order_keywords" to "ORDER"
        )
        private val COMMENT_LINE = Regex("^([^：:]{1,32})[：:]\\s*(.+)$")
    }
}

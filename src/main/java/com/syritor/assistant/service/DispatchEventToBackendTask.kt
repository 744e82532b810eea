/*
 * Shows one recognised event in the overlay, reports it to the backend and queues any spoken
 * reply. IDLE leaves the overlay untouched, while other events update the last-event line and, for
 * interaction types, the counters. The request runs on the IO dispatcher, and a should_speak reply
 * becomes a SpeechTask for speechManager. IDLE and TIME_ANNOUNCE clear pendingIdleDispatch
 * whatever the outcome.
 */
package com.syritor.assistant.service

import android.widget.Toast
import com.syritor.assistant.audio.SpeechTask
import com.syritor.assistant.network.ApiException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray

/**
 * 把识别事件送到后端，由后端决定要不要播报。
 */
internal suspend fun FloatingControlService.dispatchEventToBackendTask(eventType: String, nickname: String, text: String, loopRound : Int) {
    // 静默 IDLE 不更新浮窗
    if (eventType == "TIME_ANNOUNCE") {
        tvLastEvent?.text = "[报时] 直播间穿插实时北京时间"
    } else if (eventType != "IDLE") {
        val typeName = when (eventType) {
            "ENTER" -> "欢迎"
            "FOLLOW" -> "关注"
            "LIKE" -> "点赞"
            "ENCOURAGE" -> "鼓励"
            "ORDER" -> "下单"
            "COMMENT" -> "公屏"
            else -> eventType
        }
        tvLastEvent?.text = "[$typeName] ${if (nickname.isNotBlank()) "${nickname}：" else ""}$text"

        // 直接在 Service 里累加欢迎/对话统计
        if (eventType in listOf("ENTER", "FOLLOW", "LIKE", "ENCOURAGE", "ORDER")) {
            // All interaction types except COMMENT count as welcomes, and COMMENT has its own
            // counter.
            statWelcomeCount++; tvWelcome?.text = statWelcomeCount.toString()
        } else if (eventType == "COMMENT") {
            statCommentCount++; tvComment?.text = statCommentCount.toString()
        }
    }

    try {
        // Whole minutes since the session started, e.g. 150000 ms gives 2; it is 0 when no start
        // time is set and never negative.
        val minsSession = if (sessionStartedAtMs > 0) ((System.currentTimeMillis() - sessionStartedAtMs) / 60000L).toInt().coerceAtLeast(0) else 0
        val resp = withContext(Dispatchers.IO) {
            // The task id is sent as null unless it is positive.
            api.sendLiveEvent(sessionId, eventType, nickname, text, currentTaskId.takeIf { it > 0 }, loopRound, minsSession)
        }
        // The service may be destroyed during the request, so UI and speech are skipped, though
        // finally still runs.
        if (isDestroyedFlag) return

        val should = resp.optBoolean("should_speak", false)
        if (should) {
            val replyText = resp.optString("reply_text")
            val priority = resp.optInt("priority", 2)

            val segs = resp.optJSONArray("audio_segments") ?: JSONArray()
            val urlsArr = mutableListOf<String>()
            for (i in 0 until segs.length()) {
                // Entries without an object or URL give blank strings and are dropped, so the list
                // may be empty.
                val url = segs.optJSONObject(i)?.optString("audio_url") ?: ""
                if (url.isNotBlank()) urlsArr.add(url)
            }

            // IDLE 与 TIME_ANNOUNCE 是后台周期播报，不算对用户的回复
            if (eventType != "IDLE" && eventType != "TIME_ANNOUNCE") {
                statReplyCount++; tvReply?.text = statReplyCount.toString()
            }
            tvLastReply?.text = "🎙 ${replyText}"
            speechManager.enqueue(SpeechTask(priority, replyText, urlsArr))
        }
    } catch (e: ApiException) {
        // These HTTP statuses stop the service with a long toast, and any other API error only
        // shows in the reply line.
        if (e.httpCode in listOf(401, 402, 403, 409)) {
            Toast.makeText(this, "助播已停止：${e.message}", Toast.LENGTH_LONG).show()
            stopSelf()
        } else {
            tvLastReply?.text = "请求异常：${e.message}"
        }
    } catch (e: Exception) {
        tvLastReply?.text = "网络异常：${e.message}"
    } finally {
        // 无论成功失败/空回复，IDLE 与报时事件都清 pendingIdleDispatch
        if (eventType == "IDLE" || eventType == "TIME_ANNOUNCE") {
            pendingIdleDispatch = false
        }
    }
}

/*
 * Runs a foreground service that shows a draggable overlay panel, opens a billed remote session
 * and keeps speech and event traffic going while that session lives. onCreate sets up prefs, the
 * API client and the speech queue, then promotes the service to foreground and attaches the
 * overlay. Only after the overlay is attached does it start the session coroutine, so a failed
 * overlay stops the service before any session is opened. Once a session is granted, three
 * coroutines on the main-thread scope run side by side: a one-second clock, a sixty-second
 * heartbeat that can end the service, and an idle loop that sends script paragraphs or time
 * announcements to the backend. Captured live events arrive through LiveEventBus callbacks and
 * take the same backend route unless paused. onDestroy sets isDestroyedFlag first, then cancels
 * the loops and closes the remote session from a separate IO scope.
 */
package com.syritor.assistant.service

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Intent
import android.graphics.PixelFormat
import android.os.Build
import android.os.IBinder
import android.view.Gravity
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.WindowManager
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.core.app.NotificationCompat
import androidx.core.app.ServiceCompat
import androidx.core.content.ContextCompat
import com.syritor.assistant.R
import com.syritor.assistant.audio.SpeechQueueManager
import com.syritor.assistant.network.ApiClient
import com.syritor.assistant.network.ApiException
import com.syritor.assistant.prefs.PrefsManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONArray

class FloatingControlService : Service() {

    /**
     * SupervisorJob means a failed child coroutine does not cancel its siblings, and
     * Dispatchers.Main lets every launch here update views directly.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
    private lateinit var prefs: PrefsManager
    internal lateinit var api: ApiClient
    internal lateinit var speechManager: SpeechQueueManager
    private lateinit var windowManager: WindowManager
    private var floatingView: View? = null
    private var layoutParams: WindowManager.LayoutParams? = null

    /**
     * Null until startAssistantSession receives a session. stopRemoteSession clears it before
     * closing, so a second close does nothing, and the heartbeat loop exits when it finds it null.
     */
    @Volatile internal var sessionId: String? = null
    // 当前播报任务 ID
    @Volatile internal var currentTaskId: Int = 0
    /**
     * Set when the session is granted, and the clock loop derives the mm:ss display from it.
     */
    internal var sessionStartedAtMs: Long = 0L
    /**
     * Starts at the session start and moves forward on each successful heartbeat.
     * stopRemoteSession bills only the seconds since this value, capped at 60.
     */
    private var lastHeartbeatAtMs: Long = 0L
    /**
     * Together with firstTimeAnnounceDone it sets the time-announce interval: 75 s until the first
     * announcement, then 180 s, measured from this value, which starts at the session start.
     */
    private var lastTimeAnnounceAtMs: Long = 0L
    private var firstTimeAnnounceDone: Boolean = false
    /**
     * The pause button mirrors this into speechManager.isPaused. While it is true, captured events
     * and idle dispatches are dropped rather than queued.
     */
    @Volatile internal var isPaused = false
    /**
     * Set first thing in onDestroy. Callbacks, loops and the in-flight session start check it
     * because they can still run after teardown has begun.
     */
    @Volatile internal var isDestroyedFlag = false

    // 语音脚本（跟随任务话术）
    private var scriptParagraphs: List<String> = emptyList()
    /**
     * Counts paragraphs dispatched since the last reload, and both the paragraph index and the
     * round number are derived from it.
     */
    private var idleCursor = 0
    /**
     * While this is true the idle loop sends nothing new. The loop sets it just before each idle
     * or time-announce dispatch.
     */
    @Volatile internal var pendingIdleDispatch = false
    // 当前任务标题（供通知栏 / 悬浮窗标题展示）
    internal var activeTaskTitle: String = "门店直播"

    /**
     * Each start method cancels its previous job before launching, so calling a start twice leaves
     * only one loop of each kind running.
     */
    private var idleJob: Job? = null
    private var heartbeatJob: Job? = null
    private var clockJob: Job? = null

    // 悬浮UI视图元素引用
    private var miniPill: LinearLayout? = null
    private var expandedCard: LinearLayout? = null
    internal var tvMiniLabel: TextView? = null
    internal var tvStatus: TextView? = null
    private var tvAcc: TextView? = null
    private var tvDuration: TextView? = null
    private var tvQuota: TextView? = null
    internal var tvWelcome: TextView? = null
    internal var tvComment: TextView? = null
    internal var tvReply: TextView? = null
    internal var tvLastEvent: TextView? = null
    internal var tvLastReply: TextView? = null
    private var btnPause: Button? = null
    private var isFolded = false

    internal var statWelcomeCount = 0
    internal var statCommentCount = 0
    internal var statReplyCount = 0

    companion object {
        /**
         * Intent extra naming the task to broadcast. In onStartCommand a value of 0 or below, or
         * one equal to the current task, changes nothing.
         */
        const val EXTRA_TASK_ID = "extra_task_id"
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // A null intent or a missing extra yields 0, which the check below treats as no switch.
        val taskId = intent?.getIntExtra(EXTRA_TASK_ID, 0) ?: 0
        // On a switch, the scripts are reloaded, the current utterance is dropped so the new
        // task's speech can start, and the labels are updated.
        if (taskId > 0 && taskId != currentTaskId) {
            currentTaskId = taskId
            // Persisted so a later onCreate resumes this task through activeTaskId.
            prefs.activeTaskId = taskId
            reloadTaskScripts()
            // The check avoids an UninitializedPropertyAccessException if this runs before
            // onCreate has assigned the speech manager.
            if (::speechManager.isInitialized) speechManager.skipCurrent()
            tvStatus?.text = "● 正在播报 · $activeTaskTitle"
            tvLastEvent?.text = "已切换任务：${scriptParagraphs.size} 段话术"
        }
        // START_STICKY asks the system to recreate the service after it is killed. The recreating
        // call may carry a null intent, which leaves currentTaskId as onCreate loaded it from
        // prefs.
        return START_STICKY
    }

    override fun onCreate() {
        super.onCreate()
        prefs = PrefsManager(this)
        api = ApiClient(this)
        windowManager = getSystemService(WINDOW_SERVICE) as WindowManager

        // 确定当前播报任务与话术：优先读取任务模块，未选择时兜底使用默认话术
        currentTaskId = prefs.activeTaskId
        reloadTaskScripts()

        // The callback posts its view updates through the main-thread scope and stops posting once
        // isDestroyedFlag is set. The label dims to 0.6 alpha when neither regular nor idle speech
        // is playing.
        speechManager = SpeechQueueManager(this, api) { isSpeaking, isIdleSpeech ->
            if (!isDestroyedFlag) scope.launch {
                // 播报状态变化时刷新悬浮胶囊的显示
                tvMiniLabel?.alpha = if (isSpeaking || isIdleSpeech) 1f else 0.6f
                updateStatusText(speechManager.isDucked, isSpeaking)
            }
        }

        // 启动并绑定前台通知服务
        val storeObj = prefs.getStoreObject()
        // The same pair of conditions, the ducking setting and a granted RECORD_AUDIO permission,
        // decides both the microphone service type and the canVAD argument below.
        val vadDuckingOn = storeObj.optBoolean("vad_ducking_enabled", false)
        val hasMic = ContextCompat.checkSelfPermission(
            this, android.Manifest.permission.RECORD_AUDIO
        ) == android.content.pm.PackageManager.PERMISSION_GRANTED
        // Below Android Q no service type is passed, so the value is 0.
        val type = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            var t = android.content.pm.ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK
            if (vadDuckingOn && hasMic) t = t or android.content.pm.ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE
            t
        } else 0
        // If the typed start throws, the plain startForeground call is tried with the same
        // notification id 1001. An exception from that fallback call is not caught.
        try {
            ServiceCompat.startForeground(this, 1001, buildNotification(), type)
        } catch (e: Exception) {
            startForeground(1001, buildNotification())
        }

        // 首先挂载悬浮窗
        if (!attachFloatingWindow()) {
            stopSelf()
            return
        }

        // 开启或启动直播音频通道
        startAssistantSession(vadDuckingOn && hasMic)
    }

    /** 从任务模块重新加载当前任务信息（标题 + 口播话术），供切换任务时刷新 */
    private fun reloadTaskScripts() {
        // When the task is found, its own id field replaces currentTaskId and its title is
        // applied.
        val task = prefs.findTaskById(currentTaskId)
        if (task != null) {
            currentTaskId = task.optInt("id", currentTaskId)
            activeTaskTitle = task.optString("title", "门店直播")
            val raw = task.optString("script_text", "")
            // The text is split on runs of newlines, trimmed, and only lines of 6 or more
            // characters are kept. For example, "欢迎来到门店\n\n好" yields one paragraph, because "好" is
            // too short.
            val paragraphs = raw.trim().split(Regex("\\n+"))
                .map { it.trim() }
                .filter { it.length >= 6 }
            // If the task has no usable paragraphs, the code falls through to the store's
            // idle_scripts but keeps the task's title.
            if (paragraphs.isNotEmpty()) {
                scriptParagraphs = paragraphs
                idleCursor = 0
                return
            }
        }
        // 未选择任务时兜底使用默认话术，确保服务可直接运行
        val scripts = prefs.getStoreObject().optJSONArray("idle_scripts") ?: JSONArray()
        scriptParagraphs = (0 until scripts.length())
            .map { scripts.optString(it).trim() }
            .filter { it.isNotBlank() }
        // Both branches reset the cursor, so after a reload speech begins again at the first
        // paragraph in round 0.
        idleCursor = 0
    }

    override fun onDestroy() {
        isDestroyedFlag = true
        // Clearing the bus callbacks stops new events from reaching this instance once it is being
        // destroyed.
        LiveEventBus.liveServiceRunning = false
        LiveEventBus.onEventCaptured = null
        LiveEventBus.onDebugStatus = null

        // 取消协程任务
        heartbeatJob?.cancel()
        idleJob?.cancel()
        clockJob?.cancel()
        // A session start still in flight is not cancelled by this. startAssistantSession sees
        // isDestroyedFlag when it returns and closes the new session itself.
        scope.cancel()

        // 执行异步计费结单业务
        stopRemoteSession()

        // 释放播放队列
        speechManager.release()

        // 摧毁视图层级
        floatingView?.let {
            // runCatching keeps a removeView failure from stopping the rest of onDestroy,
            // including the call to super.
            runCatching { windowManager.removeView(it) }
        }
        floatingView = null
        super.onDestroy()
    }

    override fun onBind(intent: Intent?): IBinder? = null

    private fun buildNotification(): Notification {
        val channelId = "store_live_assistant_channel"
        val channelName = "星声门店助播运行中"
        val channel = NotificationChannel(channelId, channelName, NotificationManager.IMPORTANCE_LOW)
        // Creating a channel with an id that already exists does not create a second one, so
        // calling this more than once is harmless.
        getSystemService(NotificationManager::class.java).createNotificationChannel(channel)

        return NotificationCompat.Builder(this, channelId)
            .setSmallIcon(android.R.drawable.ic_btn_speak_now)
            .setContentTitle("星声门店助播 · $activeTaskTitle")
            .setContentText("正在实景直播语音播报与抖音公屏互动")
            .setOngoing(true)
            .build()
    }

    /**
     * 挂载悬浮窗视图图层、配置拖拽及各项点击监听器。
     * @return 挂载是否成功
     */
    private fun attachFloatingWindow(): Boolean {
        val inflater = LayoutInflater.from(this)
        val view = inflater.inflate(R.layout.view_floating_panel, null)
        floatingView = view

        // Adding this window type needs the overlay permission. Without it, addView throws and the
        // catch below reports the failure.
        val type = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY

        // 设定悬浮窗口参数：窗口不获取焦点，不阻碍直播软件的输入
        val flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE

        val params = WindowManager.LayoutParams(
            WindowManager.LayoutParams.WRAP_CONTENT,
            WindowManager.LayoutParams.WRAP_CONTENT,
            type,
            flags,
            PixelFormat.TRANSLUCENT
        )
        // The window starts 20 px from the left and 160 px from the top. Dragging changes these
        // same params.
        params.gravity = Gravity.TOP or Gravity.START
        params.x = 20
        params.y = 160
        layoutParams = params

        // 绑定视图组件
        miniPill = view.findViewById(R.id.floatingMiniPill)
        expandedCard = view.findViewById(R.id.floatingExpandedCard)
        tvMiniLabel = view.findViewById(R.id.tvMiniLabel)
        tvStatus = view.findViewById(R.id.tvFloatStatus)
        tvQuota = view.findViewById(R.id.tvFloatQuota)
        tvDuration = view.findViewById(R.id.tvStatDuration)
        tvWelcome = view.findViewById(R.id.tvStatWelcome)
        tvComment = view.findViewById(R.id.tvStatComment)
        tvReply = view.findViewById(R.id.tvStatReply)
        tvAcc = view.findViewById(R.id.tvStatAcc)
        tvLastEvent = view.findViewById(R.id.tvFloatLastEvent)
        tvLastReply = view.findViewById(R.id.tvFloatLastReply)
        btnPause = view.findViewById(R.id.btnFloatPause)

        // 拖放拖拽处理
        val header = view.findViewById<View>(R.id.floatingHeader)
        // The header only drags. The mini pill also drags, but a tap on it without movement
        // unfolds the panel. miniPill!! throws if the layout has no view with that id.
        bindDraggable(params, view, header)
        bindDraggable(params, view, miniPill!!) { toggleFold(false) }

        // 折叠切换
        view.findViewById<Button>(R.id.btnFloatFold).setOnClickListener {
            toggleFold(true)
        }

        // 播报暂停切换
        btnPause?.setOnClickListener {
            // Pausing also skips the current utterance so speech stops at once, and resuming does
            // not replay it.
            isPaused = !isPaused
            speechManager.isPaused = isPaused
            if (isPaused) {
                speechManager.skipCurrent()
            }
            btnPause?.text = if (isPaused) "继续" else "暂停"
            tvStatus?.text = if (isPaused) "● 已暂停 · $activeTaskTitle" else "● 监听抖音中 · $activeTaskTitle"
        }

        // 跳过
        view.findViewById<Button>(R.id.btnFloatSkip).setOnClickListener {
            speechManager.skipCurrent()
        }

        // 读屏验证入口（Debug）
        view.findViewById<Button>(R.id.btnFloatQuick1).setOnClickListener {
            runAccessibilityDiagnostics()
        }

        // 退出
        view.findViewById<Button>(R.id.btnFloatStop).setOnClickListener {
            // stopSelf leads to onDestroy, which does all the teardown, including closing the
            // session.
            stopSelf()
        }

        // On failure floatingView is cleared, so onDestroy does not try to remove a view that was
        // never added. The caller then stops the service.
        return try {
            windowManager.addView(view, params)
            true
        } catch (e: Exception) {
            floatingView = null
            Toast.makeText(this, "无法显示悬浮窗，请确认已开启悬浮窗权限", Toast.LENGTH_LONG).show()
            false
        }
    }

    /**
     * Each handle keeps its own press state in this closure. A move of more than 8 px on either
     * axis marks the gesture as a drag, which suppresses onClick on release, while the window
     * still follows smaller moves. Example: press at (100,200) and release at (105,203) moves the
     * window by 5 and 3, is not a drag, and so runs onClick.
     */
    private fun bindDraggable(
        params: WindowManager.LayoutParams,
        view: View,
        dragHandle: View,
        onClick: (() -> Unit)? = null
    ) {
        var initialX = 0
        var initialY = 0
        var touchX = 0f
        var touchY = 0f
        var dragging = false

        dragHandle.setOnTouchListener { _, event ->
            when (event.action) {
                MotionEvent.ACTION_DOWN -> {
                    // Raw screen coordinates are used because the window moves under the finger,
                    // so view-relative coordinates would shift during the drag.
                    initialX = params.x
                    initialY = params.y
                    touchX = event.rawX
                    touchY = event.rawY
                    dragging = false
                    // Returning true on ACTION_DOWN is what makes the view receive the later MOVE
                    // and UP events.
                    true
                }
                MotionEvent.ACTION_MOVE -> {
                    val deltaX = (event.rawX - touchX).toInt()
                    val deltaY = (event.rawY - touchY).toInt()
                    if (Math.abs(deltaX) > 8 || Math.abs(deltaY) > 8) {
                        dragging = true
                    }
                    params.x = initialX + deltaX
                    params.y = initialY + deltaY
                    // The update is wrapped in runCatching in case the view is no longer attached
                    // when a move arrives.
                    runCatching { windowManager.updateViewLayout(view, params) }
                    true
                }
                MotionEvent.ACTION_UP -> {
                    if (!dragging && onClick != null) {
                        onClick()
                    }
                    true
                }
                else -> false
            }
        }
    }

    /**
     * fold=true shows only the pill and false shows only the card. Re-applying the layout params
     * lets the WRAP_CONTENT window resize to whichever child is visible.
     */
    private fun toggleFold(fold: Boolean) {
        isFolded = fold
        expandedCard?.visibility = if (fold) View.GONE else View.VISIBLE
        miniPill?.visibility = if (fold) View.VISIBLE else View.GONE
        floatingView?.let {
            layoutParams?.let { p ->
                runCatching { windowManager.updateViewLayout(it, p) }
            }
        }
    }

    private fun startAssistantSession(canVAD: Boolean) {
        scope.launch {
            // 1. 预拉取账户档案信息
            runCatching { api.fetchProfile() }

            // 2. 初始化直播任务关联，获得 Session
            try {
                if (isDestroyedFlag) return@launch

                // 重新加载最新的任务话术与标题
                reloadTaskScripts()

                // 携带任务 ID；未选任务传 null
                val taskIdArg = if (currentTaskId > 0) currentTaskId else null

                // NonCancellable hands back a session granted after onDestroy cancelled `scope`, so
                // the check below can close it.
                val sessionData = withContext(NonCancellable) { api.startSession("douyin", taskId = taskIdArg) }
                if (isDestroyedFlag) {
                    // 服务在网络请求期间已被销毁：立刻通知服务端关闭这单计费会话，避免孤儿扣费
                    val zombie = sessionData.optString("session_id")
                    if (zombie.isNotBlank()) {
                        CoroutineScope(Dispatchers.IO).launch {
                            runCatching {
                                api.stopSession(
                                    sessionId = zombie,
                                    finalElapsedSeconds = 0,
                                    taskId = if (currentTaskId > 0) currentTaskId else null
                                )
                            }
                        }
                    }
                    return@launch
                }

                sessionId = sessionData.optString("session_id")
                sessionStartedAtMs = System.currentTimeMillis()
                lastHeartbeatAtMs = sessionStartedAtMs
                lastTimeAnnounceAtMs = sessionStartedAtMs
                firstTimeAnnounceDone = false

                val quotaObj = sessionData.optJSONObject("quota")
                // A missing quota object shows as 0.0h. A balance of 2.5 shows as "2.5h".
                val hours = quotaObj?.optDouble("balance_hours", 0.0) ?: 0.0
                tvQuota?.text = "${hours}h"
                tvAcc?.text = if (DouyinAccessibilityService.activeInstance != null) "已连接" else "未开启"

                // 3. 开启音频通道
                val vadEnabled = canVAD && prefs.getStoreObject().optBoolean("vad_ducking_enabled", false)
                speechManager.start(vadEnabled)

                LiveEventBus.markSessionStarted()

                // 监听中转总线接收弹幕、或各角色/动作命中
                LiveEventBus.onEventCaptured = { event ->
                    if (!isDestroyedFlag && !isPaused) {
                        // 事件统一上报服务端处理
                        dispatchEventToBackend(event.eventType, event.nickname, event.text)
                    }
                }

                LiveEventBus.onDebugStatus = {
                    if (!isDestroyedFlag) scope.launch {
                        tvAcc?.text = if (LiveEventBus.isDouyinInForeground()) "抖音中" else "已连接"
                    }
                }

                // 4. 初始化各个心跳和播讲循环
                startClockLoop()
                startHeartbeatLoop()
                startIdleScriptLoop()

                // 设置初始文案
                tvStatus?.text = "● 助播已就绪 · $activeTaskTitle"
                tvLastEvent?.text = "已加载 ${scriptParagraphs.size} 段话术 · 切抖音即互动"

            } catch (e: Exception) {
                // A start that fails after onDestroy lands here too. The flag keeps that case from
                // showing a toast or calling stopSelf again.
                if (!isDestroyedFlag) {
                    Toast.makeText(this@FloatingControlService, "开播失败：${e.message}", Toast.LENGTH_LONG).show()
                    stopSelf()
                }
            }
        }
    }

    /**
     * Example: 125000 ms after the start gives 125 s, which shows as "02:05". Sessions over 99
     * minutes show three-digit minutes.
     */
    private fun startClockLoop() {
        clockJob?.cancel()
        clockJob = scope.launch {
            while (isActive && !isDestroyedFlag) {
                // The lower bound of 0 keeps the display from going negative if the system clock
                // moves back before the session start.
                val elapsedSec = ((System.currentTimeMillis() - sessionStartedAtMs) / 1000L).coerceAtLeast(0L)
                val m = elapsedSec / 60L
                val s = elapsedSec % 60L
                tvDuration?.text = String.format("%02d:%02d", m, s)

                // 持续同步无障碍存活与抖音前台状态
                val isAccOk = DouyinAccessibilityService.activeInstance != null
                val isFg = LiveEventBus.isDouyinInForeground()
                tvAcc?.text = when {
                    !isAccOk -> "未开启"
                    isFg -> "抖音中"
                    else -> "已连接"
                }
                delay(1000)
            }
        }
    }

    private fun startHeartbeatLoop() {
        heartbeatJob?.cancel()
        heartbeatJob = scope.launch {
            var consecutiveErrors = 0
            while (isActive && !isDestroyedFlag) {
                // Delaying first means the first heartbeat lands 60 s after start, which matches
                // the fixed elapsedSeconds = 60 reported on each beat.
                delay(60_000L)
                // The loop exits once sessionId is cleared, for example by stopRemoteSession.
                val sid = sessionId ?: break
                try {
                    val taskIdArg = if (currentTaskId > 0) currentTaskId else null
                    val response = api.sendHeartbeat(sessionId = sid, elapsedSeconds = 60, taskId = taskIdArg)
                    // A success resets the count, so only three failures in a row stop the
                    // service.
                    consecutiveErrors = 0
                    lastHeartbeatAtMs = System.currentTimeMillis()

                    // 动态对接余额与状态
                    val quotaObj = response.optJSONObject("quota")
                    tvQuota?.text = "${quotaObj?.optDouble("balance_hours", 0.0) ?: 0.0}h"

                    // 检验是否达到停单条件
                    val shouldContinue = response.optBoolean("should_continue", true)
                    // The server can end the session. Its reason is shown, with a default text if
                    // none is given.
                    if (!shouldContinue) {
                        val reason = response.optString("reason", "算力余额不足或月卡到期")
                        Toast.makeText(this@FloatingControlService, reason, Toast.LENGTH_LONG).show()
                        stopSelf()
                        break
                    }
                } catch (e: ApiException) {
                    // 若返回 4xx 特定的账户超限/404异常，主动停单
                    // Other codes count as errors and stop the service on the third in a row.
                    if (e.httpCode in listOf(400, 401, 402, 403, 404, 409) || ++consecutiveErrors >= 3) {
                        Toast.makeText(this@FloatingControlService, "助播已停止：${e.message}", Toast.LENGTH_LONG).show()
                        stopSelf()
                        break
                    }
                } catch (e: Exception) {
                    // 连续网络异常达到 3 次则强行终止以安全计费
                    consecutiveErrors++
                    if (consecutiveErrors >= 3) {
                        Toast.makeText(this@FloatingControlService, "网络连接中断超时，助播已自动停止", Toast.LENGTH_LONG).show()
                        stopSelf()
                        break
                    }
                }
            }
        }
    }

    /**
     * The loop polls every 300 ms until the first script paragraph is sent, then every 900 ms.
     * Time announcements are held back while awaitingFirstIdle is true, so the first paragraph
     * always goes out before any announcement.
     */
    private fun startIdleScriptLoop() {
        idleJob?.cancel()
        idleJob = scope.launch {
            // 首段话术派发前以较短间隔轮询，之后放慢轮询节奏
            var awaitingFirstIdle = true
            while (isActive && !isDestroyedFlag) {
                delay(if (awaitingFirstIdle) 300 else 900)
                if (!isPaused && !pendingIdleDispatch) {
                    val storeObj = prefs.getStoreObject()
                    // Idle speech is on unless the store explicitly disables it.
                    val enabled = storeObj.optBoolean("idle_enabled", true)

                    if (enabled) {
                        val activeTask = prefs.findTaskById(currentTaskId)
                        // Time announcements default to on, including when no task is found.
                        val timeAnnounceEnabled = activeTask?.optBoolean("enable_time_announce", true) ?: true

                        val now = System.currentTimeMillis()
                        val timeInterval = if (firstTimeAnnounceDone) 180_000L else 75_000L

                        // 1. 如果满足报时播报条件，派发 Event
                        if (timeAnnounceEnabled && !awaitingFirstIdle && now - lastTimeAnnounceAtMs >= timeInterval) {
                            lastTimeAnnounceAtMs = now
                            firstTimeAnnounceDone = true
                            pendingIdleDispatch = true
                            dispatchEventToBackend("TIME_ANNOUNCE", "", "")
                        }
                        // 2. 否则如果脚本队列是空闲的，循环派发话术段落
                        else if (!speechManager.hasQueuedIdle()) {
                            // An empty list is reloaded on each poll, so scripts added to prefs
                            // later are picked up.
                            if (scriptParagraphs.isEmpty()) reloadTaskScripts()
                            if (scriptParagraphs.isNotEmpty()) {
                                // Example: with 4 paragraphs and a cursor of 9, paragraph 1 is
                                // sent in round 2, and the cursor becomes 10.
                                val roundIndex = idleCursor / scriptParagraphs.size
                                val script = scriptParagraphs[idleCursor % scriptParagraphs.size]
                                idleCursor++
                                pendingIdleDispatch = true
                                dispatchEventToBackend("IDLE", "", script, roundIndex = roundIndex)
                                awaitingFirstIdle = false
                            }
                        }
                    }
                }
            }
        }
    }

    /** 对抖音无障碍进行读屏诊断，将 UI 树结构上报服务器排查失效原因。 */
    private fun runAccessibilityDiagnostics() {
        val inst = DouyinAccessibilityService.activeInstance
        if (inst == null) {
            tvLastEvent?.text = "⚠️ 无障碍未连接！请去系统无障碍重开"
            Toast.makeText(this, "无障碍未连接，请在系统无障碍关闭再重新开启", Toast.LENGTH_LONG).show()
            return
        }
        scope.launch {
            tvLastEvent?.text = "正在扫描当前抖音屏幕并上报诊断..."
            // The accessibility tree is read on the main thread, and only the upload runs on IO.
            val snapshot = withContext(Dispatchers.Main) {
                dumpSnapshot(inst)
            }
            try {
                withContext(Dispatchers.IO) { uploadDebugDump(snapshot) }
                tvLastEvent?.text = "诊断已上报：${snapshot.nodeCount}节点 / ${snapshot.lines.size}行文本"
                Toast.makeText(this@FloatingControlService, "诊断上报成功(${snapshot.lines.size}行)！", Toast.LENGTH_SHORT).show()
            } catch (e: Exception) {
                // An upload failure is shown only in the label, with no toast.
                tvLastEvent?.text = "诊断上报失败：${e.message}"
            }
        }
    }

    private fun dispatchEventToBackend(eventType: String, nickname: String, text: String, roundIndex: Int = 0) {
        // Calls made after teardown are ignored. Otherwise dispatchEventToBackendTask runs on the
        // main-thread scope, with roundIndex passed as loopRound.
        if (isDestroyedFlag) return
        scope.launch { dispatchEventToBackendTask(eventType, nickname, text, loopRound = roundIndex) }
    }

    private fun stopRemoteSession() {
        // Clearing sessionId first makes a repeat call return at once and ends the heartbeat loop
        // at its next check.
        val id = sessionId ?: return
        sessionId = null
        // Only the seconds since the last beat are billed, clamped to the range 0 to 60. If the
        // last beat was 42.7 s ago, 42 is sent. If no heartbeat ever succeeded, lastHeartbeatAtMs
        // is still the session start, so a 3-minute session reports 60.
        val elapsedSinceLastBeat = ((System.currentTimeMillis() - lastHeartbeatAtMs) / 1000L).toInt().coerceIn(0, 60)
        val taskIdArg = if (currentTaskId > 0) currentTaskId else null
        // 主 scope 已取消，需要派发至独立 Scope 完成结单请求
        CoroutineScope(Dispatchers.IO).launch {
            runCatching {
                api.stopSession(sessionId = id, finalElapsedSeconds = elapsedSinceLastBeat, taskId = taskIdArg)
            }
        }
    }
}

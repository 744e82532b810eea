package com.syritor.assistant.service

/** 无障碍读屏与悬浮助播之间的事件中转 */
object LiveEventBus {
    @Volatile var liveServiceRunning = false
    @Volatile var onEventCaptured: ((CapturedLiveEvent) -> Unit)? = null
    @Volatile var onDebugStatus: (() -> Unit)? = null
    @Volatile private var douyinInForeground = false

    fun isLiveServiceRunning(): Boolean = liveServiceRunning

    // 会话开通后即视为助播运行中，服务 onDestroy 时复位
    fun markSessionStarted() {
        liveServiceRunning = true
    }

    fun isDouyinInForeground(): Boolean = douyinInForeground

    fun updateForeground(inDouyin: Boolean) {
        if (douyinInForeground == inDouyin) return
        douyinInForeground = inDouyin
        onDebugStatus?.invoke()
    }

    fun emit(event: CapturedLiveEvent) {
        onEventCaptured?.invoke(event)
    }
}

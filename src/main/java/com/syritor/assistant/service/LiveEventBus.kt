package com.syritor.assistant.service

object LiveEventBus {
    @Volatile var liveServiceRunning = false
    @Volatile var onEventCaptured: ((CapturedLiveEvent) -> Unit)? = null
    @Volatile var onDebugStatus: (() -> Unit)? = null
    fun isLiveServiceRunning(): Boolean = TODO()
    fun markSessionStarted(): Unit = TODO()
    fun isDouyinInForeground(): Boolean = TODO()
}

package com.syritor.assistant.service

import android.accessibilityservice.AccessibilityService
import android.view.accessibility.AccessibilityEvent

class DouyinAccessibilityService : AccessibilityService() {
    override fun onAccessibilityEvent(event: AccessibilityEvent?): Unit = TODO()
    override fun onInterrupt(): Unit = TODO()
    fun dumpNow(): DebugDumpSnapshot = TODO()

    companion object {
        @Volatile var activeInstance: DouyinAccessibilityService? = null
    }
}

package com.syritor.assistant.service

/**
 * 让 Service 触发一次 accessibility dump
 */
internal suspend fun FloatingControlService.dumpSnapshot(svc: DouyinAccessibilityService): DebugDumpSnapshot {
    // The dump runs on the passed service instance.
    return svc.dumpNow()
}

/*
 * Force-stops all live sessions, refreshes profile and UI, and toasts the outcome.
 */
package com.syritor.assistant.ui

import android.widget.Toast

suspend fun MainActivity.forceStopAndRefresh() {
    try {
        // Any exception here skips the remaining steps.
        api.forceStopAllSessions()
        api.fetchProfile()
        renderAllFromPrefs()
        Toast.makeText(this, "已强制关闭所有直播会话并停止计费", Toast.LENGTH_SHORT).show()
    } catch (e: Exception) {
        Toast.makeText(this, "强制关播失败：${e.message}", Toast.LENGTH_SHORT).show()
    }
}

/*
 * Deletes a task, ignoring any failure, then re-renders everything from preferences.
 */
package com.syritor.assistant.ui

suspend fun MainActivity.deleteTaskAndRender(tid: Int) {
    runCatching { api.deleteTask(tid) }
    renderAllFromPrefs()
}

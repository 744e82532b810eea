/*
 * Deletes a video project, ignoring any failure, then reloads video projects regardless.
 */
package com.syritor.assistant.ui

suspend fun MainActivity.deleteVideoProjectAndReload(pid: Int) {
    runCatching { api.deleteVideoProject(pid) }
    loadVideoProjects()
}

/*
 * Creates a server task with the stored active voice, refreshes the screen from prefs and opens
 * its detail view; any exception only shows a toast.
 */
package com.syritor.assistant.ui

import android.content.Intent
import android.widget.Toast

suspend fun MainActivity.createTaskAndOpen(title: String, desc: String) {
  try {
    val vid = prefs.getStoreObject().optString("active_voice_id", "preset_anran")
    val res = api.createTask(title, vid, vid, "", desc)
    // A missing task object or id yields 0, which is still passed to the detail screen.
    val taskId = res.optJSONObject("task")?.optInt("id", 0) ?: 0
    renderAllFromPrefs()
    startActivity(Intent(this, TaskDetailActivity::class.java).putExtra(TaskDetailActivity.EXTRA_TASK_ID, taskId))
  } catch (e: Exception) {
    Toast.makeText(this, "创建失败：${e.message}", Toast.LENGTH_SHORT).show()
  }
}

/*
 * Uploads the snapshot's package name, node count and lines, and returns the backend's JSON reply.
 */
package com.syritor.assistant.service

import org.json.JSONObject

/**
 * 上传当前屏幕 hierarchy 文本到后端
 */
internal suspend fun FloatingControlService.uploadDebugDump(snap: DebugDumpSnapshot): JSONObject {
    return api.uploadDebugDump(snap.packageName, snap.nodeCount, snap.lines)
}

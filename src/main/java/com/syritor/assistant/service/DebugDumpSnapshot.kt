package com.syritor.assistant.service

/** 调试转储快照：包名、节点数与逐行内容 */
data class DebugDumpSnapshot(
    val packageName: String,
    val nodeCount: Int,
    val lines: List<String>
)

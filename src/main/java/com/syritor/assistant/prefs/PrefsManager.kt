/*
 * Wraps one private SharedPreferences file that holds the server URL, login token, a generated
 * device id, the store snapshot, voice and rule JSON, and the active task id. JSON is stored as
 * raw strings, and the get helpers parse them, falling back to empty JSON when parsing fails. Task
 * lookups read the "tasks" array inside the store snapshot, so they see whatever storeJson last
 * held. Every write uses apply, which commits to disk asynchronously.
 */
package com.syritor.assistant.prefs

import android.content.Context
import android.content.SharedPreferences
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

/** 本地缓存：令牌、门店快照、音库、当前任务 ID */
class PrefsManager(context: Context) {
    /**
     * Uses the application context so the instance does not keep the caller's context alive.
     */
    private val sp: SharedPreferences =
        context.applicationContext.getSharedPreferences("store_live_prefs", Context.MODE_PRIVATE)

    var serverUrl: String
        get() {
            // A missing stored value reads as the default before the reset checks below run.
            val raw = (sp.getString(KEY_SERVER_URL, DEFAULT_SERVER_URL) ?: DEFAULT_SERVER_URL).trim().trimEnd()
            // 存值为空、为旧开发地址，或默认地址为 HTTPS 而存值为明文内网地址时，重置为 DEFAULT_SERVER_URL
            if (raw == LEGACY_LAN_URL || raw.isBlank() ||
                (DEFAULT_SERVER_URL.startsWith("https://") && (
                    raw.startsWith("http://192.168.") ||
                    raw.startsWith("http://10.") ||
                    raw.startsWith("http://127.")
                ))
            ) {
                sp.edit().putString(KEY_SERVER_URL, DEFAULT_SERVER_URL).apply()
                return DEFAULT_SERVER_URL
            }
            return raw
        }
        set(value) {
            // 不做校验；纠正在 getter 中进行
            sp.edit().putString(KEY_SERVER_URL, value.trim().trimEnd()).apply()
        }

    /** 登录令牌 */
    var authToken: String
        get() = sp.getString(KEY_AUTH_TOKEN, "") ?: ""
        set(value) {
            sp.edit().putString(KEY_AUTH_TOKEN, value).apply()
        }

    /**
     * 设备标识，首次生成后落盘复用。
     */
    val deviceId: String
        get() {
            val existed = sp.getString(KEY_DEVICE_ID, null)
            // A blank stored id is treated like a missing one and regenerated.
            if (!existed.isNullOrBlank()) return existed
            // Drops the dashes from the UUID and keeps its first 14 hex characters, giving an
            // 18-character id after the "and_" prefix.
            val gen = "and_" + UUID.randomUUID().toString().replace("-", "").take(14)
            sp.edit().putString(KEY_DEVICE_ID, gen).apply()
            return gen
        }

    var storeJson: String
        get() = sp.getString(KEY_STORE_JSON, "{}") ?: "{}"
        set(value) {
            sp.edit().putString(KEY_STORE_JSON, value).apply()
        }

    var voicesJson: String
        get() = sp.getString(KEY_VOICES_JSON, "[]") ?: "[]"
        set(value) {
            sp.edit().putString(KEY_VOICES_JSON, value).apply()
        }

    /** 抖音规则缓存（JSON） */
    var douyinRulesJson: String
        get() = sp.getString(KEY_DOUYIN_RULES_JSON, "{}") ?: "{}"
        set(value) {
            sp.edit().putString(KEY_DOUYIN_RULES_JSON, value).apply()
        }

    /**
     * Reads 0 when no task has been selected.
     */
    var activeTaskId: Int
        get() = sp.getInt(KEY_ACTIVE_TASK_ID, 0)
        set(value) {
            sp.edit().putInt(KEY_ACTIVE_TASK_ID, value).apply()
        }

    /**
     * Malformed JSON yields an empty object instead of throwing.
     */
    fun getStoreObject(): JSONObject =
        runCatching { JSONObject(storeJson) }.getOrDefault(JSONObject())

    fun getVoicesArray(): JSONArray =
        runCatching { JSONArray(voicesJson) }.getOrDefault(JSONArray())

    /**
     * A missing or non-array "tasks" field gives an empty array.
     */
    fun getTasksArray(): JSONArray =
        getStoreObject().optJSONArray("tasks") ?: JSONArray()

    fun getDouyinRulesObject(): JSONObject =
        runCatching { JSONObject(douyinRulesJson) }.getOrDefault(JSONObject())

    fun findTaskById(taskId: Int): JSONObject? {
        val arr = getTasksArray()
        for (i in 0 until arr.length()) {
            val o = arr.optJSONObject(i) ?: continue
            // optInt gives 0 for a missing id, so taskId 0 matches a task that has no id.
            if (o.optInt("id") == taskId) return o
        }
        // When no id matches, the first task is returned. With task ids [3, 7] and taskId 5, the
        // task with id 3 comes back.
        return if (arr.length() > 0) arr.optJSONObject(0) else null
    }

    /**
     * Server URL, device id, voices, rules and active task id survive the logout.
     */
    fun clearSession() {
        sp.edit()
            .remove(KEY_AUTH_TOKEN)
            .remove(KEY_STORE_JSON)
            .apply()
    }

    companion object {
        /** 默认服务器地址；为空表示不预置主机 */
        val DEFAULT_SERVER_URL = ""
        /** 旧开发默认地址；若本机仍存此值则自动改成 DEFAULT */
        private const val LEGACY_LAN_URL = "http://192.168.0.143:8000"
        private const val KEY_SERVER_URL = "server_url"
        private const val KEY_AUTH_TOKEN = "auth_token"
        private const val KEY_STORE_JSON = "store_json"
        private const val KEY_VOICES_JSON = "voices_json"
        private const val KEY_DOUYIN_RULES_JSON = "douyin_rules_json"
        private const val KEY_ACTIVE_TASK_ID = "active_task_id"
        private const val KEY_DEVICE_ID = "device_id"
    }
}

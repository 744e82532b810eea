// A stand-in for the store backend, for local runs and tests: one in-memory HTTP server on
// 127.0.0.1 (a free port) answering every path ApiClient calls. Plain data is really kept (accounts,
// store, tasks, voices, sessions and hours, clips, projects, orders, dumps); AI text is built from the
// request, speech is a short generated WAV tone, cloning stores the sample, a video is its first clip.
// Billing stays unpaid: 0 hours, orders unpaid, recharges pending, cards refused; only tests call
// grantHours. Seeded login: demo / demo123.
package stub

import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartReader
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okio.Buffer
import org.json.JSONArray
import org.json.JSONObject
import java.io.Closeable
import java.net.InetAddress
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.UUID
import java.util.logging.Level
import java.util.logging.Logger
import kotlin.math.PI
import kotlin.math.min
import kotlin.math.roundToLong
import kotlin.math.sin

class StubServer : Closeable {
    private class Session(val store: JSONObject, val taskId: Int, var active: Boolean = true)

    private val log = Logger.getLogger(MockWebServer::class.java.name).apply { level = Level.WARNING }
    private val server = MockWebServer()
    private val passwords = hashMapOf("demo" to "demo123")
    private val stores = HashMap<String, JSONObject>()
    private val tokens = HashMap<String, JSONObject>()
    private val sessions = HashMap<String, Session>()
    private val voices = JSONArray()
    private val samples = HashMap<String, ByteArray>()
    private val clips = HashMap<Int, ByteArray>()
    private val projects = JSONArray()
    private val orders = JSONArray()
    private val recharges = JSONArray()
    private val dumps = JSONArray()
    private var audioCount = 0
    private var nextId = 1

    private val rules = JSONObject()
        .put("enter_keywords", JSONArray(listOf("来了", "加入了直播间", "进入直播间")))
        .put("follow_keywords", JSONArray(listOf("关注了主播")))
        .put("like_keywords", JSONArray(listOf("为主播点赞", "点赞了")))
        .put("encourage_keywords", JSONArray(listOf("为主播加油", "送出了")))
        .put("order_keywords", JSONArray(listOf("下单了", "购买了", "正在去买")))
    private val packages = JSONArray(listOf(Triple("体验包", 10, 99.0), Triple("月度包", 60, 499.0), Triple("季度包", 200, 1399.0))
        .mapIndexed { i, (name, hours, price) -> JSONObject().put("id", i + 1).put("name", name).put("hours", hours).put("price", price) })
    private val taskKeys = listOf("title", "host_voice_id", "assistant_voice_id", "script_text", "product_desc", "play_mode",
        "enable_welcome", "enable_reply", "enable_time_announce", "ignored_nicknames", "audio_dedup_enabled",
        "rotate_voices_enabled", "rotate_voice_ids", "rotate_interval_min")

    /** http://127.0.0.1:<port>, the address to type into the login screen */
    val url: String

    init {
        voices.put(voice("preset_anran", "安然", "温柔亲切女声")).put(voice("preset_anhuan", "安欢", "活泼热情女声"))
            .put(voice("preset_chenwen", "沉稳", "沉稳大气男声"))
        stores["demo"] = JSONObject()
            .put("id", nextId++).put("name", "演示门店").put("account", "demo").put("industry", "餐饮美食")
            .put("expire_at", "2027-06-30").put("quota", JSONObject().put("balance_hours", 0.0))
            .put("total_live_hours", 0.0).put("active_voice_id", "preset_anran")
            .put("clone_slots", JSONObject().put("used", 0).put("total", 1).put("expire_at", "2027-06-30"))
            .put("store_profile", JSONObject().put("store_name", "演示门店")
                .put("highlights", "招牌牛肉面、现熬骨汤").put("address", "人民路 88 号"))
            .put("welcome_templates", JSONArray(listOf("欢迎来到直播间", "喜欢的话点个关注")))
            .put("idle_scripts", JSONArray(listOf("今天直播间下单立减十元。", "招牌牛肉面现点现做。")))
            .put("faqs", JSONArray(listOf("营业时间：十点到二十二点")))
            .put("idle_enabled", true).put("vad_ducking_enabled", false).put("tasks", JSONArray())
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest) = handle(request)
        }
        server.start(InetAddress.getByName("127.0.0.1"), 0)
        url = "http://127.0.0.1:${server.port}"
    }

    /** Test code only: gives a store hours. */
    @Synchronized
    fun grantHours(account: String, hours: Double) {
        val quota = stores.getValue(account).getJSONObject("quota")
        quota.put("balance_hours", round(quota.optDouble("balance_hours", 0.0) + hours))
    }

    /** Test code only: counts a store's sessions that are still billing. */
    @Synchronized
    fun openSessions(account: String) = sessions.values.count { it.store === stores[account] && it.active }

    override fun close() = server.shutdown()

    @Synchronized
    private fun handle(r: RecordedRequest): MockResponse = try {
        route(r)
    } catch (e: Exception) {
        err(if (e is org.json.JSONException) 400 else 500, "请求处理失败：${e.message}")
    }

    private fun route(r: RecordedRequest): MockResponse {
        val p = r.path.orEmpty().substringBefore('?')
        if (r.method == "GET" && p.startsWith("/media/")) return media(p)
        val b by lazy { r.body.readUtf8().let { if (it.isBlank()) JSONObject() else JSONObject(it) } }
        val call = r.method + " " + p.removePrefix("/api/store/").replace(Regex("/\\d+(?=/|$)"), "/#")
        val id = Regex("/(\\d+)(?=/|$)").find(p)?.groupValues?.get(1)?.toIntOrNull() ?: 0
        if (call == "POST login") return login(b)
        val store = tokens[r.getHeader("Authorization").orEmpty().removePrefix("Bearer ").trim()]
            ?: return err(401, "登录已失效，请重新登录")
        val tasks = store.getJSONArray("tasks")
        val ti = indexOf(tasks, id)
        return when (call) {
            "GET profile" -> ok(profile(store))
            "PUT config" -> {
                if (b.has("active_voice_id") && b.optString("active_voice_id") !in voiceIds(store)) return err(400, "音色不存在")
                val fixed = setOf("id", "account", "expire_at", "quota", "total_live_hours", "clone_slots", "tasks")
                b.keys().forEach { if (it !in fixed) store.put(it, b.get(it)) }
                ok(JSONObject().put("store", store))
            }
            "POST scripts/generate" -> generateScripts(store, b)
            "POST voices/preview" -> if (b.optString("voice_id") in voiceIds(store) && b.optString("text").isNotBlank()) {
                ok(JSONObject().put("audio_url", newAudio()))
            } else err(400, "音色不存在或试听文本为空")
            "POST voices/clone-file", "POST voices/clone" -> clone(store, parts(r))
            "POST audio/prewarm" -> ok(JSONObject().put("items", JSONArray((texts(store, "welcome_templates") + texts(store, "idle_scripts"))
                .map { JSONObject().put("text", it).put("audio_url", newAudio()) })))
            "POST session/start" -> {
                val taskId = b.optInt("task_id", 0)
                if (taskId > 0 && indexOf(tasks, taskId) == null) return err(404, "任务不存在")
                if (balance(store) <= 0) return err(402, "算力时长不足，请先充值")
                val sid = "s_" + UUID.randomUUID().toString().take(8)
                sessions[sid] = Session(store, taskId)
                ok(JSONObject().put("session_id", sid).put("quota", store.getJSONObject("quota")))
            }
            "POST session/heartbeat" -> charge(store, b, stop = false)
            "POST session/stop" -> charge(store, b, stop = true)
            "POST session/force-stop" -> {
                val live = sessions.values.filter { it.store === store && it.active }
                live.forEach { it.active = false }
                ok(JSONObject().put("stopped", live.size).put("message", "已结束 ${live.size} 个直播会话"))
            }
            "POST events" -> event(store, b)
            "POST tasks" -> {
                if (b.optString("title").isBlank()) return err(400, "任务标题不能为空")
                val task = JSONObject().put("id", nextId++).put("total_live_hours", 0.0)
                taskKeys.forEach { if (b.has(it)) task.put(it, b.get(it)) }
                tasks.put(task)
                ok(JSONObject().put("task", task))
            }
            "PUT tasks/#", "DELETE tasks/#", "POST tasks/#/generate-script" -> {
                val task = ti?.let { tasks.getJSONObject(it) } ?: return err(404, "任务不存在")
                when (r.method) {
                    "PUT" -> {
                        if (b.has("title") && b.optString("title").isBlank()) return err(400, "任务标题不能为空")
                        taskKeys.forEach { if (b.has(it)) task.put(it, b.get(it)) }
                        ok(JSONObject().put("task", task))
                    }
                    "DELETE" -> { tasks.remove(ti!!); ok(JSONObject().put("ok", true)) }
                    else -> longScript(task, b)
                }
            }
            "GET videos" -> ok(JSONObject().put("projects", mine(projects, store)))
            "POST videos/upload-clip" -> {
                val video = parts(r)["video"]?.takeIf { it.isNotEmpty() } ?: return err(400, "请上传视频素材")
                val n = nextId++
                clips[n] = video
                ok(JSONObject().put("clip", JSONObject().put("clip_url", "/media/clips/$n.mp4")))
            }
            "POST videos/create" -> {
                val first = b.optJSONArray("clip_urls")?.optString(0).orEmpty()
                if (first.isBlank()) return err(400, "请先上传视频素材")
                val project = add(projects, store, JSONObject().put("title", b.optString("title").ifBlank { "门店宣传视频" })
                    .put("status", "done").put("video_url", first).put("created_at", now("yyyy-MM-dd HH:mm:ss"))
                    .put("voice_id", b.optString("voice_id")).put("style", b.optString("style"))
                    .put("promo_badge", b.optString("promo_badge")).put("task_id", b.optInt("task_id", 0)))
                ok(JSONObject().put("project", project).put("message", "视频已生成"))
            }
            "DELETE videos/#" -> {
                val i = indexOf(projects, id)?.takeIf { projects.getJSONObject(it).optInt("store_id") == store.getInt("id") }
                    ?: return err(404, "视频不存在")
                projects.remove(i)
                ok(JSONObject().put("ok", true))
            }
            "POST cards/redeem" -> err(400, "卡密无效或已被使用")
            "POST recharge/submit" -> {
                val hours = b.optDouble("hours", 0.0)
                if (!(hours > 0)) return err(400, "请填写充值时长")
                val req = add(recharges, store, JSONObject().put("hours", hours).put("remark", b.optString("remark")).put("status", "pending"))
                ok(JSONObject().put("message", "充值申请已提交，等待审核").put("request", req))
            }
            "GET /api/pay/packages" -> ok(JSONObject().put("packages", packages))
            "POST pay/orders" -> {
                val pkg = packages.objs().firstOrNull { it.getInt("id") == b.optInt("package_id") }
                val custom = b.optDouble("custom_hours", 0.0)
                val (hours, amount) = when {
                    pkg != null -> pkg.getDouble("hours") to pkg.getDouble("price")
                    custom > 0 -> custom to round(custom * 10.0)
                    else -> return err(400, "请选择套餐或填写时长")
                }
                val order = add(orders, store, JSONObject().put("order_no", "SO" + now("yyyyMMddHHmmss") + nextId)
                    .put("hours", hours).put("amount", amount).put("pay_method", b.optString("pay_method", "wechat"))
                    .put("status", "unpaid").put("created_at", now("yyyy-MM-dd HH:mm:ss")))
                ok(JSONObject().put("order", order).put("message", "订单已创建，等待支付"))
            }
            "GET pay/orders" -> ok(JSONObject().put("orders", mine(orders, store)))
            "POST debug/accessibility-dump" -> {
                val dump = add(dumps, store, JSONObject().put("package_name", b.optString("package_name"))
                    .put("node_count", b.optInt("node_count")).put("lines", b.optJSONArray("lines") ?: JSONArray()))
                ok(JSONObject().put("ok", true).put("dump_id", dump.getInt("id")))
            }
            else -> err(404, "接口不存在：$call")
        }
    }

    private fun login(b: JSONObject): MockResponse {
        val account = b.optString("account").trim()
        if (passwords[account] != b.optString("password")) return err(401, "账号或密码错误")
        val token = "tk_" + UUID.randomUUID().toString().replace("-", "")
        tokens[token] = stores.getValue(account)
        return ok(profile(stores.getValue(account)).put("token", token))
    }

    private fun profile(store: JSONObject) = JSONObject().put("store", store)
        .put("voices", storeVoices(store)).put("douyin_rules", JSONObject().put("rules", rules))

    private fun generateScripts(store: JSONObject, b: JSONObject): MockResponse {
        val name = b.optString("store_name").ifBlank { store.optString("name") }
        val products = b.optString("products")
        val address = b.optString("address")
        if (name.isBlank() || products.isBlank()) return err(400, "请填写门店名称和主推亮点")
        val shapes = listOf("欢迎来到$name，今天主推$products。", "${products}今天直播间下单更划算。", "门店在$address，欢迎来坐坐。")
        val idle = JSONArray((0 until b.optInt("script_count", 5).coerceIn(1, 10)).map { shapes[it % shapes.size] })
        val faqs = JSONArray(listOf("门店在哪：$address", "主推什么：$products", "怎么下单：点击下方小黄车"))
        val welcomes = JSONArray(listOf("欢迎来到${name}的直播间", "今天的${products}别错过"))
        if (b.optBoolean("apply_to_store", true)) {
            store.put("idle_scripts", idle).put("faqs", faqs).put("welcome_templates", welcomes)
                .put("store_profile", JSONObject().put("store_name", name).put("highlights", products).put("address", address))
        }
        return ok(JSONObject().put("idle_scripts", idle).put("faqs", faqs).put("welcome_templates", welcomes))
    }

    private fun clone(store: JSONObject, parts: Map<String, ByteArray>): MockResponse {
        val audio = parts["audio"]?.takeIf { it.isNotEmpty() } ?: return err(400, "请上传录音")
        val slots = store.getJSONObject("clone_slots")
        if (slots.optInt("used") >= slots.optInt("total")) return err(400, "复刻名额已用完")
        val text = { key: String -> parts[key]?.toString(Charsets.UTF_8)?.trim().orEmpty() }
        val name = text("name").ifBlank { "我的音色" }
        val v = voice("clone_${nextId++}", name, text("style").ifBlank { "门店复刻音色" })
            .put("store_id", store.getInt("id")).put("gender", text("gender"))
            .put("clone_note", "已用 ${audio.size} 字节录音复刻音色「$name」")
        samples[v.getString("id")] = audio
        voices.put(v)
        slots.put("used", slots.optInt("used") + 1)
        return ok(JSONObject().put("voice", v))
    }

    // Heartbeat and stop both charge the reported seconds and add them to the live hours; 0 ends it.
    private fun charge(store: JSONObject, b: JSONObject, stop: Boolean): MockResponse {
        val s = sessions[b.optString("session_id")]?.takeIf { it.store === store } ?: return err(404, "会话不存在")
        val quota = store.getJSONObject("quota")
        if (s.active) {
            val secs = b.optInt(if (stop) "final_elapsed_seconds" else "elapsed_seconds", 0).coerceAtLeast(0)
            val used = min(balance(store), secs / 3600.0)
            quota.put("balance_hours", round(balance(store) - used))
            val tasks = store.getJSONArray("tasks")
            (listOf(store) + listOfNotNull(indexOf(tasks, s.taskId)?.let { tasks.getJSONObject(it) })).forEach {
                it.put("total_live_hours", round(it.optDouble("total_live_hours", 0.0) + used))
            }
            if (stop || balance(store) <= 0) s.active = false
        }
        if (stop) return ok(JSONObject().put("ok", true).put("quota", quota))
        val reason = if (s.active) "" else if (balance(store) <= 0) "算力时长已用完，请充值后再开播" else "会话已结束"
        return ok(JSONObject().put("quota", quota).put("should_continue", s.active).put("reason", reason))
    }

    private fun event(store: JSONObject, b: JSONObject): MockResponse {
        val type = b.optString("event_type")
        val nick = b.optString("nickname").trim()
        val text = b.optString("text").trim()
        val tasks = store.getJSONArray("tasks")
        val task = indexOf(tasks, b.optInt("task_id", 0))?.let { tasks.getJSONObject(it) } ?: JSONObject()
        val ignored = task.optString("ignored_nicknames").split(',', '，', '\n').map { it.trim() }.filter { it.isNotEmpty() }
        val who = nick.ifBlank { "这位朋友" }
        val reply = when (type) {
            "ENTER" -> "$who，" + (texts(store, "welcome_templates").randomOrNull() ?: "欢迎来到直播间")
            "FOLLOW", "LIKE", "ENCOURAGE", "ORDER" ->
                "感谢$who" + mapOf("FOLLOW" to "的关注！", "LIKE" to "的点赞！", "ENCOURAGE" to "的加油！", "ORDER" to "下单，马上为您安排。")[type]
            "COMMENT" -> if (text.isEmpty()) "" else "${who}问“$text”，收到啦，欢迎到店详细了解。"
            "TIME_ANNOUNCE" -> "现在是北京时间${now("H点m分")}，直播已进行${b.optInt("elapsed_minutes")}分钟。"
            "IDLE" -> text
            else -> return err(400, "未知事件类型：$type")
        }
        val switch = when (type) { "COMMENT" -> "enable_reply"; "TIME_ANNOUNCE" -> "enable_time_announce"; "IDLE" -> ""; else -> "enable_welcome" }
        val speak = reply.isNotBlank() && (switch.isEmpty() || task.optBoolean(switch, true)) && nick !in ignored
        val segments = JSONArray()
        if (speak) segments.put(JSONObject().put("audio_url", newAudio()))
        val priority = when (type) { "ORDER", "FOLLOW", "COMMENT" -> 1; "IDLE", "TIME_ANNOUNCE" -> 3; else -> 2 }
        return ok(JSONObject().put("should_speak", speak).put("reply_text", if (speak) reply else "")
            .put("priority", priority).put("audio_segments", segments))
    }

    private fun longScript(task: JSONObject, b: JSONObject): MockResponse {
        val title = b.optString("title").ifBlank { task.optString("title") }
        val desc = b.optString("product_desc").ifBlank { task.optString("product_desc") }.ifBlank { title }
        val old = b.optString("existing_script").lines().map { it.trim() }.filter { it.isNotEmpty() }
        val text = if (b.optBoolean("rewrite_existing") && old.isNotEmpty()) {
            old.mapIndexed { i, line -> listOf("换句话说，", "划重点，")[i % 2] + line }.joinToString("\n")
        } else {
            val target = b.optInt("target_chars", 800).coerceIn(100, 3000)
            val shapes = listOf("欢迎来到「$title」直播间。", "今天给大家介绍：$desc。", "有问题打在公屏上。")
            buildString { var i = 0; while (length < target) append(shapes[i++ % shapes.size]).append('\n') }.trim()
        }
        task.put("script_text", text) // 写入任务，与 App 的“已自动保存到本任务”一致
        return ok(JSONObject().put("script_text", text))
    }

    private fun media(p: String): MockResponse {
        val n = p.substringAfterLast('/').substringBefore('.').toIntOrNull() ?: 0
        val bytes = when {
            p.startsWith("/media/audio/") && n in 1..audioCount -> wav(n)
            p.startsWith("/media/clips/") -> clips[n]
            else -> null
        } ?: return err(404, "文件不存在")
        return MockResponse().setHeader("Content-Type", if (p.endsWith(".wav")) "audio/wav" else "video/mp4")
            .setBody(Buffer().write(bytes))
    }

    // 16 kHz mono 16-bit, a 0.3 s sine tone; the pitch follows the number
    private fun wav(n: Int): ByteArray {
        val rate = 16000
        val count = rate * 3 / 10
        val buf = ByteBuffer.allocate(44 + count * 2).order(ByteOrder.LITTLE_ENDIAN)
        buf.put("RIFF".toByteArray()).putInt(36 + count * 2).put("WAVEfmt ".toByteArray()).putInt(16)
            .putShort(1).putShort(1).putInt(rate).putInt(rate * 2).putShort(2).putShort(16)
            .put("data".toByteArray()).putInt(count * 2)
        for (i in 0 until count) buf.putShort((sin(2 * PI * (440 + 40 * (n % 10)) * i / rate) * 8000).toInt().toShort())
        return buf.array()
    }

    private fun parts(r: RecordedRequest): Map<String, ByteArray> {
        val boundary = r.getHeader("Content-Type")?.toMediaTypeOrNull()?.parameter("boundary") ?: return emptyMap()
        val out = HashMap<String, ByteArray>()
        MultipartReader(r.body, boundary).use { reader ->
            while (true) {
                val part = reader.nextPart() ?: break
                val name = Regex("name=\"([^\"]*)\"").find(part.headers["Content-Disposition"].orEmpty())?.groupValues?.get(1)
                if (name != null) out[name] = part.body.readByteArray()
            }
        }
        return out
    }

    private fun ok(json: JSONObject) = MockResponse().setHeader("Content-Type", "application/json; charset=utf-8").setBody(json.toString())
    private fun err(code: Int, detail: String) = ok(JSONObject().put("detail", detail)).setResponseCode(code)
    private fun newAudio() = "/media/audio/${++audioCount}.wav"
    private fun balance(store: JSONObject) = store.getJSONObject("quota").optDouble("balance_hours", 0.0)
    private fun round(v: Double) = (v * 10000).roundToLong() / 10000.0
    private fun texts(store: JSONObject, key: String) = store.optJSONArray(key)
        .let { a -> (0 until (a?.length() ?: 0)).map { a!!.optString(it) }.filter { it.isNotBlank() } }
    private fun JSONArray.objs() = (0 until length()).map { getJSONObject(it) }
    private fun storeVoices(store: JSONObject) = JSONArray(voices.objs().filter { it.isNull("store_id") || it.optInt("store_id") == store.getInt("id") })
    private fun voiceIds(store: JSONObject) = storeVoices(store).objs().map { it.optString("id") }
    private fun mine(arr: JSONArray, store: JSONObject) = JSONArray(arr.objs().filter { it.optInt("store_id") == store.getInt("id") })
    private fun add(arr: JSONArray, store: JSONObject, o: JSONObject) =
        o.put("id", nextId++).put("store_id", store.getInt("id")).also { arr.put(it) }
    private fun indexOf(arr: JSONArray, id: Int) = arr.objs().indexOfFirst { it.optInt("id") == id }.takeIf { it >= 0 }
    private fun voice(id: String, name: String, style: String) =
        JSONObject().put("id", id).put("name", name).put("style", style).put("store_id", JSONObject.NULL)
    private fun now(pattern: String) = SimpleDateFormat(pattern, Locale.CHINA)
        .apply { timeZone = TimeZone.getTimeZone("Asia/Shanghai") }.format(Date())
}

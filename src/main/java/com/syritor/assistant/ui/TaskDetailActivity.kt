/*
 * Shows and edits one live-stream task, found in PrefsManager by the id passed in EXTRA_TASK_ID.
 * It saves the task through ApiClient and starts or stops FloatingControlService for it. onCreate
 * binds the views, fills them with loadTaskToUi and then wires the click handlers in setupActions.
 * Voice ids, play mode and the rotation list are kept in activity fields that dialogs change and
 * render methods show, while text fields and checkboxes are read only when saving. Both AI script
 * generation and the live button save first, and a taskId of 0 or below means the task does not
 * exist on the server yet.
 */
package com.syritor.assistant.ui

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.provider.Settings
import android.text.Editable
import android.text.TextWatcher
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope
import com.syritor.assistant.R
import com.syritor.assistant.databinding.ActivityTaskDetailBinding
import com.syritor.assistant.network.ApiClient
import com.syritor.assistant.prefs.PrefsManager
import com.syritor.assistant.service.FloatingControlService
import com.syritor.assistant.service.LiveEventBus
import kotlinx.coroutines.launch

class TaskDetailActivity : AppCompatActivity() {
    private lateinit var binding: ActivityTaskDetailBinding
    private lateinit var prefs: PrefsManager
    private lateinit var api: ApiClient
    /**
     * Starts at 0, which is also the value when the extra is missing, and saveCurrentTask replaces
     * it with the id returned on creation.
     */
    private var taskId: Int = 0

    /**
     * Defaults used when no stored task matches taskId; they are sent as they are on the first
     * save.
     */
    private var hostVoiceId: String = "preset_anran"
    private var assistantVoiceId: String = "preset_anhuan"
    private var playMode: String = "natural"
    /**
     * Ordered voice ids for timed rotation; both loadTaskToUi and the confirm step of the
     * multi-choice dialog skip blank ids.
     */
    private val rotateVoiceIds = mutableListOf<String>()
    /**
     * Loaded values are clamped to 5..180 minutes, while the interval dialog only offers 15, 30 or
     * 60.
     */
    private var rotateIntervalMin = 30

    companion object {
        const val EXTRA_TASK_ID = "task_id"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityTaskDetailBinding.inflate(layoutInflater)
        setContentView(binding.root)

        prefs = PrefsManager(this)
        api = ApiClient(this)
        taskId = intent.getIntExtra(EXTRA_TASK_ID, 0)

        binding.btnBackTask.setOnClickListener { AppleUiKit.finishWithSlide(this@TaskDetailActivity) }
        AppleUiKit.enableSmoothNestedScroll(binding.etTaskScript)
        AppleUiKit.enableSmoothNestedScroll(binding.etTaskProductDesc)

        val allBtns = arrayOf(
            binding.btnBackTask, binding.btnSaveTaskTop, binding.btnPickHostVoice, binding.btnPickAssistVoice,
            binding.btnAiWriteLong, binding.btnAiRewriteLong, binding.btnExpandScript, binding.btnCopyScript, binding.btnExpandDesc,
            binding.btnPickPlayMode, binding.btnPickRotateVoices
        )
        AppleUiKit.attachSpringPress(*allBtns)

        // The counter shows the current length against 5000, the same limit passed to the
        // fullscreen script editor; this watcher only displays it.
        binding.etTaskScript.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                binding.tvScriptCounter.text = "${s?.length ?: 0}/5000"
            }
            override fun afterTextChanged(s: Editable?) {}
        })

        loadTaskToUi()
        setupActions()
    }

    /**
     * Hardware back uses the same slide-out exit as the on-screen back button.
     */
    @Suppress("DEPRECATION")
    override fun onBackPressed() { AppleUiKit.finishWithSlide(this) }

    /**
     * Re-checks the service state on each return, since the service may have been stopped while
     * this screen was hidden.
     */
    override fun onResume() {
        super.onResume()
        renderLiveButton()
    }

    private fun loadTaskToUi() {
        // The balance comes from the store's quota object and is 0.0 when either the object or the
        // key is absent.
        val storeObj = prefs.getStoreObject()
        val quota = storeObj.optJSONObject("quota")
        val balance = quota?.optDouble("balance_hours", 0.0) ?: 0.0
        val task = prefs.findTaskById(taskId)
        // When no task matches, only the quota line is written, and every field keeps its default.
        if (task != null) {
            taskId = task.optInt("id", taskId)
            val title = task.optString("title", "未命名任务")
            // The host voice falls back to the store's active voice and then to the preset, and
            // the assistant voice falls back to whatever the host voice became.
            hostVoiceId = task.optString("host_voice_id", storeObj.optString("active_voice_id", "preset_anran"))
            assistantVoiceId = task.optString("assistant_voice_id", hostVoiceId)
            val scriptText = task.optString("script_text", "")
            val descText = task.optString("product_desc", "")
            val totalLiveHours = task.optDouble("total_live_hours", 0.0)

            binding.tvTaskHeaderTitle.text = title
            binding.tvTaskQuotaLine.text = "算力余额：$balance 小时 · 本任务累计已播 $totalLiveHours 小时"
            binding.etTaskTitle.setText(title)
            binding.etTaskScript.setText(scriptText)
            binding.etTaskProductDesc.setText(descText)
            binding.tvScriptCounter.text = "${scriptText.length}/5000"

            playMode = task.optString("play_mode", "natural")
            binding.cbEnableWelcome.isChecked = task.optBoolean("enable_welcome", true)
            binding.cbEnableReply.isChecked = task.optBoolean("enable_reply", true)
            binding.cbEnableTime.isChecked = task.optBoolean("enable_time_announce", true)
            binding.etIgnoredNicknames.setText(task.optString("ignored_nicknames", ""))
            binding.cbAudioDedup.isChecked = task.optBoolean("audio_dedup_enabled", true)
            binding.cbRotateVoices.isChecked = task.optBoolean("rotate_voices_enabled", false)
            // A stored 2 becomes 5 and a stored 300 becomes 180.
            rotateIntervalMin = task.optInt("rotate_interval_min", 30).coerceIn(5, 180)
            // Cleared before refilling, so a reload never appends to the ids picked earlier.
            rotateVoiceIds.clear()
            val arr = task.optJSONArray("rotate_voice_ids")
            if (arr != null) for (i in 0 until arr.length()) { val s = arr.optString(i); if (s.isNotBlank()) rotateVoiceIds += s }
        } else {
            binding.tvTaskQuotaLine.text = "算力余额：$balance 小时"
        }
        renderVoiceLabels()
        renderAdvancedLabels()
        renderLiveButton()
    }

    private fun renderAdvancedLabels() {
        binding.tvPlayModeLabel.text = if (playMode == "natural") "播报模式：全拟人即兴发挥（防重）" else "播报模式：严格照稿播报"
        // Shows up to three names, each cut before the first "·", plus a count when there are more
        // than three; with 5 ids the label is three names followed by " 等5个" and the interval.
        binding.tvRotateVoicesLabel.text = if (rotateVoiceIds.isEmpty()) "轮换音色列表：点击多选（每${rotateIntervalMin}分钟换班）"
        else "已选轮换：" + rotateVoiceIds.take(3).joinToString(" / ") { findVoiceName(it).substringBefore("·") } + (if (rotateVoiceIds.size > 3) " 等${rotateVoiceIds.size}个" else "") + " · 每${rotateIntervalMin}分钟"
    }

    private fun renderVoiceLabels() {
        binding.tvHostVoiceName.text = findVoiceName(hostVoiceId)
        binding.tvAssistVoiceName.text = findVoiceName(assistantVoiceId)
    }

    /**
     * Linear scan of the cached voices; an unknown id is returned as it is, so labels fall back to
     * showing the raw id.
     */
    private fun findVoiceName(vid: String): String {
        val arr = prefs.getVoicesArray()
        for (i in 0 until arr.length()) {
            val obj = arr.optJSONObject(i)
            if (obj != null && obj.optString("id") == vid) return obj.optString("name")
        }
        return vid
    }

    private fun pickVoiceDialog(isHost: Boolean) {
        val arr = prefs.getVoicesArray()
        if (arr.length() == 0) { Toast.makeText(this, "音色列表为空，请先回首页刷新", Toast.LENGTH_SHORT).show(); return }
        // 门店克隆的音色带 store_id，列表中加星标注
        val names = Array(arr.length()) { i -> val obj = arr.optJSONObject(i); val isStore = obj != null && !obj.isNull("store_id"); val base = obj?.optString("name") ?: ""; if (isStore) "★ $base（门店克隆）" else base }
        val ids = Array(arr.length()) { i -> arr.optJSONObject(i)?.optString("id") ?: "" }
        val currentVid = if (isHost) hostVoiceId else assistantVoiceId
        // An id missing from the list gives indexOf -1, which becomes 0, so the first row is
        // highlighted, but nothing is assigned until a row is tapped.
        var selectedIndex = ids.indexOf(currentVid).coerceAtLeast(0)
        // A tap assigns the id and closes the dialog at once; the choice is only local until the
        // task is saved.
        AlertDialog.Builder(this).setTitle(if (isHost) "选择主播发音人（连贯读长剧本）" else "选择助播发音人（欢迎与弹幕秒答）")
            .setSingleChoiceItems(names, selectedIndex) { dialog, which -> if (isHost) hostVoiceId = ids[which] else assistantVoiceId = ids[which]; renderVoiceLabels(); dialog.dismiss() }
            .setNegativeButton("取消", null).show()
    }

    private fun setupActions() {
        binding.btnPickHostVoice.setOnClickListener { pickVoiceDialog(isHost = true) }
        binding.btnPickAssistVoice.setOnClickListener { pickVoiceDialog(isHost = false) }
        binding.btnCopyScript.setOnClickListener {
            val t = binding.etTaskScript.text.toString()
            if (t.isBlank()) { Toast.makeText(this, "当前话术为空", Toast.LENGTH_SHORT).show(); return@setOnClickListener }
            AppleUiKit.copyToClipboard(this, "直播参考话术", t, "已复制全部参考话术（${t.length}字）")
        }
        // The edited text is written back into the field only, and the status tip asks for a save
        // to send it.
        binding.btnExpandScript.setOnClickListener { AppleUiKit.openFullscreenTextEditor(this, "编辑参考话术", binding.etTaskScript.text.toString(), 5000, "输入或精修长篇唠叨式直播逐字稿，空行分段...") { updated -> binding.etTaskScript.setText(updated); binding.tvTaskStatusTip.text = "已同步修改（${updated.length} 字），点右上角「保存」同步云端" } }
        binding.btnExpandDesc.setOnClickListener { AppleUiKit.openFullscreenTextEditor(this, "编辑智能客服商品描述", binding.etTaskProductDesc.text.toString(), 2500, "写明套餐价格、分量、停车、营业时间与地址...") { updated -> binding.etTaskProductDesc.setText(updated); binding.tvTaskStatusTip.text = "已更新商品描述，点右上角「保存」同步云端" } }

        // ==================== 💥 高级功能面板事件 ====================
        binding.btnPickPlayMode.setOnClickListener {
            val modes = arrayOf("全拟人即兴发挥（推荐，防判循环录音）", "严格照稿播报（100% 精准读原稿）")
            // Any stored mode other than "natural" is shown as index 1, and choosing index 1
            // stores "exact".
            val checked = if (playMode == "natural") 0 else 1
            AlertDialog.Builder(this).setTitle("选择播报发挥模式").setSingleChoiceItems(modes, checked) { d, w ->
                playMode = if (w == 0) "natural" else "exact"; renderAdvancedLabels(); d.dismiss()
            }.setNegativeButton("取消", null).show()
        }

        binding.btnPickRotateVoices.setOnClickListener { pickRotateVoicesDialog() }

        // Launched in lifecycleScope, so a save still running is cancelled if the activity is
        // destroyed.
        binding.btnSaveTaskTop.setOnClickListener { lifecycleScope.launch { saveCurrentTask(showToast = true) } }
        binding.btnAiWriteLong.setOnClickListener { runLongScriptAction(rewrite = false) }
        binding.btnAiRewriteLong.setOnClickListener { runLongScriptAction(rewrite = true) }

        // 本任务正在直播时按钮用于关闭服务，否则保存后启动
        binding.btnStartTaskLive.setOnClickListener {
            val running = LiveEventBus.isLiveServiceRunning()
            // Stops the service only when the running service belongs to this task; the label is
            // re-rendered after 350 ms instead of at once, so the running check happens after that
            // delay.
            if (running && prefs.activeTaskId == taskId) { stopService(Intent(this, FloatingControlService::class.java)); binding.btnStartTaskLive.postDelayed({ renderLiveButton() }, 350); return@setOnClickListener }
            // Without overlay permission, the system settings page for this package is opened and
            // the tap does nothing more; the user must tap again after granting it.
            if (!Settings.canDrawOverlays(this)) { Toast.makeText(this, "请先开启悬浮窗权限", Toast.LENGTH_SHORT).show(); startActivity(Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:$packageName"))); return@setOnClickListener }
            // Order matters: the task is saved first so a new task has its id, activeTaskId is set
            // only if that save succeeds so renderLiveButton matches, and then the service is
            // started with that id.
            lifecycleScope.launch { val ok = saveCurrentTask(showToast = false); if (!ok) return@launch; prefs.activeTaskId = taskId; val serviceIntent = Intent(this@TaskDetailActivity, FloatingControlService::class.java).putExtra(FloatingControlService.EXTRA_TASK_ID, taskId); ContextCompat.startForegroundService(this@TaskDetailActivity, serviceIntent); Toast.makeText(this@TaskDetailActivity, "已启动【${binding.etTaskTitle.text}】AI 助播，切去抖音即可", Toast.LENGTH_LONG).show(); binding.btnStartTaskLive.postDelayed({ renderLiveButton() }, 500) }
        }
    }

    private fun pickRotateVoicesDialog() {
        // An empty voice list returns silently, whereas the host and assistant picker shows a
        // toast.
        val arr = prefs.getVoicesArray(); if (arr.length() == 0) return
        val names = Array(arr.length()) { i -> arr.optJSONObject(i)?.optString("name") ?:"" }
        val ids = Array(arr.length()) { i -> arr.optJSONObject(i)?.optString("id") ?:"" }
        // Boxes start checked for ids already chosen; chosen ids missing from the cached list are
        // dropped when the dialog is confirmed.
        val checks = BooleanArray(arr.length()) { rotateVoiceIds.contains(ids[it]) }
        AlertDialog.Builder(this).setTitle("多选定时轮换主播音色（推荐 2~4 个）")
            .setMultiChoiceItems(names, checks) { _, w, c -> checks[w] = c }
            .setPositiveButton("确定") { _, _ ->
                rotateVoiceIds.clear(); for (i in checks.indices) if (checks[i] && ids[i].isNotBlank()) rotateVoiceIds += ids[i]
                // Two or more picks switch rotation on, but fewer picks never switch it off.
                if (rotateVoiceIds.size >= 2) binding.cbRotateVoices.isChecked = true
                renderAdvancedLabels()
            }.setNeutralButton("换班间隔(${rotateIntervalMin}分)") { _, _ -> val intervals = arrayOf("每 15 分钟换一次", "每 30 分钟换一次", "每 60 分钟换一次"); val vals = intArrayOf(15, 30, 60)
                AlertDialog.Builder(this).setTitle("选择主播音色轮换间隔").setItems(intervals) { _, i -> rotateIntervalMin = vals[i]; renderAdvancedLabels() }.show()
            }.setNegativeButton("取消", null).show()
    }

    /**
     * Reads every view at call time, sends an update for a positive id or otherwise a create, and
     * returns true only if the call did not throw; any exception's message goes to the status tip,
     * and false is returned.
     */
    private suspend fun saveCurrentTask(showToast: Boolean): Boolean {
        // A blank title is saved as the default name, but the title field itself is left blank.
        val title = binding.etTaskTitle.text.toString().trim().ifBlank { "未命名直播任务" }
        val script = binding.etTaskScript.text.toString().trim()
        val desc = binding.etTaskProductDesc.text.toString().trim()
        val welcome = binding.cbEnableWelcome.isChecked
        val replyOn = binding.cbEnableReply.isChecked
        val timeOn = binding.cbEnableTime.isChecked
        val ignored = binding.etIgnoredNicknames.text.toString().trim()
        val dedup = binding.cbAudioDedup.isChecked
        val rotate = binding.cbRotateVoices.isChecked

        binding.tvTaskStatusTip.text = "正在保存任务配置..."
        return try {
            if (taskId > 0) api.updateTask(taskId, title, hostVoiceId, assistantVoiceId, script, desc, playMode, welcome, replyOn, timeOn, ignored, dedup, rotate, rotateVoiceIds, rotateIntervalMin)
            else {
                // 新建任务后记下服务端分配的 id
                val data = api.createTask(title, hostVoiceId, assistantVoiceId, script, desc, playMode, welcome, replyOn, timeOn, ignored, dedup, rotate, rotateVoiceIds, rotateIntervalMin)
                // If the response has no task object, taskId becomes 0 again, so the next save
                // creates another task.
                val newTask = data.optJSONObject("task"); taskId = newTask?.optInt("id", 0) ?: 0
            }
            binding.tvTaskHeaderTitle.text = title
            binding.tvTaskStatusTip.text = "已保存并同步到云端（${script.length} 字 · ${if (playMode == "natural") "全拟人防重" else "严格照稿"}）"
            if (showToast) Toast.makeText(this@TaskDetailActivity, "保存成功", Toast.LENGTH_SHORT).show()
            true
        } catch (e: Exception) { binding.tvTaskStatusTip.text = "保存失败：${e.message}"; false }
    }

    /**
     * Disables both AI buttons and shows progress text on the one that was pressed; the finally
     * block restores both buttons whether generation succeeds, fails or returns early.
     */
    private fun runLongScriptAction(rewrite: Boolean) {
        val title = binding.etTaskTitle.text.toString().trim().ifBlank { "门店团购专场" }
        // The description falls back to the title, and the title falls back to a fixed name.
        val desc = binding.etTaskProductDesc.text.toString().trim().ifBlank { title }
        // The script is captured before the coroutine starts, so edits made during generation are
        // not sent.
        val oldScript = binding.etTaskScript.text.toString().trim()
        binding.btnAiWriteLong.isEnabled = false; binding.btnAiRewriteLong.isEnabled = false
        binding.btnAiWriteLong.text = if (rewrite) "AI 写 2500 字长稿" else "AI 撰写中..."
        binding.btnAiRewriteLong.text = if (rewrite) "防重重写中..." else "一键防重重写"
        binding.tvTaskStatusTip.text = if (rewrite) "正在防重重写长篇口播稿..." else "正在生成 2000+ 字真人唠叨痛点式长稿..."

        lifecycleScope.launch {
            try {
                // A task with no id yet is saved first so the generation call can receive the id
                // assigned on creation. If that save fails, its message stays and nothing is
                // generated.
                if (taskId <= 0 && !saveCurrentTask(showToast = false)) return@launch
                val data = api.generateTaskLongScript(taskId, title, desc, rewrite, oldScript)
                val script = data.optString("script_text")
                // Replaces the field content, and the TextWatcher updates the counter.
                binding.etTaskScript.setText(script)
                binding.tvTaskStatusTip.text = "完成！共 ${script.length} 字，已自动保存到本任务，点下方即可 0 秒起播。"
            } catch (e: Exception) { binding.tvTaskStatusTip.text = "生成失败：${e.message}" }
            finally { binding.btnAiWriteLong.isEnabled = true; binding.btnAiRewriteLong.isEnabled = true; binding.btnAiWriteLong.text = "AI 写 2500 字长稿"; binding.btnAiRewriteLong.text = "一键防重重写" }
        }
    }

    /**
     * Red "close" styling only when a service is running and it was started for this task; every
     * other case, including another task being live, shows the green start styling.
     */
    private fun renderLiveButton() {
        val running = LiveEventBus.isLiveServiceRunning()
        if (running && prefs.activeTaskId == taskId) {
            binding.btnStartTaskLive.text = "点我关闭：AI 主播运行中"
            AppleUiKit.stylePillButton(binding.btnStartTaskLive, R.color.accent_red, R.color.text_primary, 14f)
        } else {
            binding.btnStartTaskLive.text = "启动本任务 AI 助播（0秒起播）"
            AppleUiKit.stylePillButton(binding.btnStartTaskLive, R.color.accent_green, R.color.text_on_bright, 14f)
        }
    }
}

/*
 * Screen that records a short microphone sample, uploads it for voice cloning, and lists the
 * available voices with preview and select buttons. Recording state lives in recorder,
 * recordedFile and isRecording: startRecording fills them, stopRecording clears the recorder, and
 * the upload handler reads recordedFile. renderVoices rebuilds the whole voice list from
 * PrefsManager data, using previewingVoiceId and the stored active voice id to decide each row's
 * labels and colors. Network work runs in lifecycleScope coroutines through ApiClient, and
 * previews are handed to the SpeechQueueManager that is started in onCreate and released in
 * onDestroy.
 */
package com.syritor.assistant.ui

import android.Manifest
import android.content.pm.PackageManager
import android.graphics.Typeface
import android.media.MediaRecorder
import android.os.Build
import android.os.Bundle
import android.view.Gravity
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope
import com.syritor.assistant.R
import com.syritor.assistant.audio.SpeechQueueManager
import com.syritor.assistant.audio.SpeechTask
import com.syritor.assistant.databinding.ActivityVoiceBinding
import com.syritor.assistant.network.ApiClient
import com.syritor.assistant.prefs.PrefsManager
import kotlinx.coroutines.launch
import org.json.JSONObject
import java.io.File

class VoiceActivity : AppCompatActivity() {

    lateinit var binding: ActivityVoiceBinding
    private lateinit var prefs: PrefsManager
    lateinit var api: ApiClient
    lateinit var speaker: SpeechQueueManager

    /**
     * Id of the voice whose preview is in flight; renderVoices reads it to show that row's button
     * as playing, and the preview coroutine clears it only if it still matches its own id.
     */
    var previewingVoiceId: String? = null
    private var recorder: MediaRecorder? = null
    private var recordedFile: File? = null
    private var isRecording = false
    /**
     * Registered as a field initializer because registerForActivityResult must be called before
     * the activity reaches STARTED; a grant starts recording at once, a denial only shows a toast.
     */
    private val micLauncher: ActivityResultLauncher<String> = registerForActivityResult(ActivityResultContracts.RequestPermission()) { b ->
        if (b) startRecording() else Toast.makeText(this, "需要麦克风权限才能录制声音样本", Toast.LENGTH_SHORT).show()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityVoiceBinding.inflate(layoutInflater)
        setContentView(binding.root)
        prefs = PrefsManager(this)
        api = ApiClient(this)
        speaker = SpeechQueueManager(this, api)
        // The speaker is started before any preview can be enqueued and is released in onDestroy.
        speaker.start(false)

        binding.btnBackVoice.setOnClickListener { AppleUiKit.finishWithSlide(this@VoiceActivity) }

        AppleUiKit.attachSpringPress(
            binding.btnBackVoice, binding.btnRecordToggle, binding.btnUploadClone
        )

        // One button toggles between stopping and starting; starting goes through the permission
        // launcher when RECORD_AUDIO is not yet granted.
        binding.btnRecordToggle.setOnClickListener {
            if (isRecording) {
                stopRecording()
            } else {
                if (ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO)
                    == PackageManager.PERMISSION_GRANTED) startRecording()
                else micLauncher.launch(Manifest.permission.RECORD_AUDIO)
            }
        }

        binding.btnUploadClone.setOnClickListener {
            // recordedFile is null until startRecording succeeds once; the later exists check
            // covers a sample file that is gone from the cache directory.
            val f = recordedFile ?: run {
                Toast.makeText(this, "请先录制 10 秒声音样本", Toast.LENGTH_SHORT).show(); return@setOnClickListener
            }
            if (!f.exists()) { Toast.makeText(this, "请先录制 10 秒声音样本", Toast.LENGTH_SHORT).show(); return@setOnClickListener }
            // A blank or whitespace-only name falls back to a fixed default name.
            val name = binding.etCloneName.text.toString().trim().ifBlank { "门店老板原声" }
            // The button stays disabled while the upload runs, so a second tap cannot start a
            // parallel clone; the finally block restores it on success and failure alike.
            binding.btnUploadClone.isEnabled = false
            binding.btnUploadClone.text = "复刻中..."
            binding.tvCloneStatus.text = "正在上传声音并调用云端声音复刻..."
            lifecycleScope.launch {
                try {
                    val res = api.cloneVoiceFile(name, "自定义", f)
                    // optString returns an empty string for a missing clone_note, which ifEmpty
                    // turns into null so the fallback text is used; for example, a response of
                    // {"voice":{}} shows the default success message.
                    val note = res.optJSONObject("voice")?.optString("clone_note")?.ifEmpty { null } ?: "声音克隆成功"
                    binding.tvCloneStatus.text = note
                    // renderVoices rebuilds from whatever PrefsManager returns after this profile
                    // fetch completes.
                    api.fetchProfile()
                    renderVoices()
                } catch (e: Exception) {
                    binding.tvCloneStatus.text = "克隆失败：${e.message}"
                } finally {
                    binding.btnUploadClone.isEnabled = true
                    binding.btnUploadClone.text = "上传并克隆"
                }
            }
        }

        renderVoices()
    }

    @Deprecated("Deprecated in Java")
    override fun onBackPressed() { AppleUiKit.finishWithSlide(this) }

    /**
     * Recording is stopped before the speaker is released so the microphone is freed while the
     * activity is still valid; super.onDestroy runs last.
     */
    override fun onDestroy() {
        if (isRecording) stopRecording()
        speaker.release()
        super.onDestroy()
    }

    private fun startRecording() {
        // Every recording reuses one fixed cache path, and the previous sample is deleted first,
        // so only the latest take can be uploaded.
        val out = File(cacheDir, "owner_voice_sample.m4a")
        runCatching { out.delete() }
        // The Context constructor exists only from Android S; older versions use the deprecated
        // no-argument constructor.
        val mr = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) MediaRecorder(this) else @Suppress("DEPRECATION") MediaRecorder()
        try {
            // MediaRecorder requires this order: source, then output format, then encoder and its
            // settings, then output file, prepare and start.
            mr.setAudioSource(MediaRecorder.AudioSource.MIC)
            mr.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4)
            mr.setAudioEncoder(MediaRecorder.AudioEncoder.AAC)
            // 24000 Hz sampling at 96000 bit/s AAC.
            mr.setAudioSamplingRate(24000)
            mr.setAudioEncodingBitRate(96000)
            mr.setOutputFile(out.absolutePath)
            mr.prepare(); mr.start()
            // State is assigned only after start succeeds, so a failure leaves isRecording false
            // and recorder null.
            recorder = mr
            recordedFile = out
            isRecording = true
            binding.btnRecordToggle.text = "停止录音 (10s)"
            binding.btnUploadClone.isEnabled = false
            binding.tvCloneStatus.text = "正在录音，请用正常开播语气清晰朗读 10 秒..."
            lifecycleScope.launch {
                // 最多 10 秒自动停止
                var left = 10
                // The loop re-checks every second that this recorder is still recording, so a
                // manual stop ends the countdown, even if a new recording starts within the second.
                // After 10 ticks it stops the recording itself.
                while (left > 0 && isRecording && recorder === mr) {
                    // With left starting at 10 the label counts 10s, 9s, … 1s, and after the tenth
                    // one-second tick the loop ends and the recording stops after about 10
                    // seconds.
                    binding.btnRecordToggle.text = "录音中 (${left}s)"
                    kotlinx.coroutines.delay(1000)
                    left--
                }
                if (isRecording && recorder === mr) stopRecording()
            }
        } catch (e: Exception) {
            // On failure the recorder is released here because it was never stored in the field;
            // if the delete above succeeded, a still-set recordedFile fails the exists check in
            // the upload handler.
            binding.tvCloneStatus.text = "启动录音失败：${e.message}"
            runCatching { mr.release() }
        }
    }

    private fun stopRecording() {
        // isRecording is cleared first so the countdown coroutine sees the stop on its next check
        // and does not call stopRecording again.
        isRecording = false
        // stop and release are each wrapped so an exception from stop, such as one for a recording
        // with no data, still lets release run and the state reset.
        runCatching { recorder?.stop() }
        runCatching { recorder?.release() }
        recorder = null
        binding.btnRecordToggle.text = "重新录 10 秒"
        // Upload is enabled only when a sample file is actually on disk.
        binding.btnUploadClone.isEnabled = recordedFile?.exists() == true
        binding.tvCloneStatus.text = "录音完成，点击「上传并克隆」即可生成专属音色。"
    }

    /**
     * Public because other code may need to refresh the list; each call discards all rows and
     * rebuilds them, so it is called again after every preview or selection change.
     */
    fun renderVoices() {
        val container: LinearLayout = binding.llVoiceList
        container.removeAllViews()
        // A missing active_voice_id gives an empty string, which no voice id is expected to match,
        // so no row is marked active.
        val activeId = prefs.getStoreObject().optString("active_voice_id", "")
        val voices = prefs.getVoicesArray()
        val dp16 = AppleUiKit.dp(this, 16f); val dp14 = AppleUiKit.dp(this, 14f); val dp10 = AppleUiKit.dp(this, 10f)

        for (i in 0 until voices.length()) {
            val v = voices.optJSONObject(i) ?: continue
            val vid = v.optString("id")
            val name = v.optString("name")
            val desc = v.optString("style")
            // isNull is true both for a missing store_id key and for an explicit JSON null, so
            // only voices carrying a store_id are shown as store clones.
            val isClone = !v.isNull("store_id")
            val isActive = vid == activeId
            val isPreviewing = vid == previewingVoiceId

            val row = LinearLayout(this).apply {
                orientation = LinearLayout.HORIZONTAL
                gravity = Gravity.CENTER_VERTICAL
                setBackgroundResource(if (isActive) R.drawable.bg_card_selected else R.drawable.bg_card)
                setPadding(dp16, dp14, dp16, dp14)
                layoutParams = LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT
                ).apply { bottomMargin = dp10 }
            }

            val info = LinearLayout(this).apply {
                orientation = LinearLayout.VERTICAL
                // Zero width with weight 1 lets the text column take the remaining width while the
                // two buttons keep their wrapped width.
                layoutParams = LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f).apply {
                    marginEnd = AppleUiKit.dp(this@VoiceActivity, 10f)
                }
            }
            info.addView(TextView(this).apply {
                text = if (isClone) "★ $name（门店克隆）" else name
                textSize = 15f; setTypeface(null, Typeface.BOLD)
                setTextColor(ContextCompat.getColor(this@VoiceActivity, R.color.text_primary))
            })
            info.addView(TextView(this).apply {
                text = if (isActive) "$desc · 当前默认" else desc
                textSize = 12f; setPadding(0, AppleUiKit.dp(this@VoiceActivity, 3f), 0, 0)
                setTextColor(ContextCompat.getColor(this@VoiceActivity, if (isActive) R.color.accent_green else R.color.text_muted))
            })

            val preview = Button(this).apply {
                text = if (isPreviewing) "播放中" else "试听"
                textSize = 12.5f
                setPadding(AppleUiKit.dp(this@VoiceActivity, 12f), 0, AppleUiKit.dp(this@VoiceActivity, 12f), 0)
                layoutParams = LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT, AppleUiKit.dp(this@VoiceActivity, 36f)
                )
                AppleUiKit.stylePillButton(this, if (isPreviewing) R.color.primary_tint else R.color.card_dark_2, if (isPreviewing) R.color.primary else R.color.text_primary, 10f)
            }
            // Setting the id and re-rendering first shows the playing label before the network
            // request starts.
            preview.setOnClickListener {
                previewingVoiceId = vid
                renderVoices()
                lifecycleScope.launch {
                    try {
                        val demo = "热烈欢迎新朋友来到咱们门店实景直播间，左下角团购今天特别划算，随时囤随时退哦！"
                        val r = api.previewVoice(vid, demo)
                        val audioUrl = r.optString("audio_url")
                        // skipCurrent is called before the preview is enqueued; a blank audio_url
                        // produces a task with an empty URL list.
                        speaker.skipCurrent()
                        speaker.enqueue(SpeechTask(0, demo, if (audioUrl.isNotBlank()) listOf(audioUrl) else emptyList()))
                        // Holds the playing label for 4.2 seconds after enqueueing before the
                        // finally block resets it.
                        kotlinx.coroutines.delay(4200)
                    } catch (e: Exception) {
                        Toast.makeText(this@VoiceActivity, "试听失败：${e.message}", Toast.LENGTH_SHORT).show()
                    } finally {
                        // Only the coroutine whose id is still current clears the state; if
                        // another row's preview was tapped meanwhile, this one leaves that row's
                        // playing label alone.
                        if (previewingVoiceId == vid) { previewingVoiceId = null; renderVoices() }
                    }
                }
            }

            val select = Button(this).apply {
                text = if (isActive) "使用中" else "选用"
                textSize = 12.5f; setTypeface(null, Typeface.BOLD)
                setPadding(AppleUiKit.dp(this@VoiceActivity, 14f), 0, AppleUiKit.dp(this@VoiceActivity, 14f), 0)
                layoutParams = (LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT, AppleUiKit.dp(this@VoiceActivity, 36f)
                )).apply { marginStart = AppleUiKit.dp(this@VoiceActivity, 8f) }
                AppleUiKit.stylePillButton(this, if (isActive) R.color.accent_green else R.color.primary, if (isActive) R.color.text_on_bright else R.color.text_primary, 10f)
            }
            select.setOnClickListener {
                // isActive was captured when the row was built, so tapping the voice already in
                // use does nothing.
                if (isActive) return@setOnClickListener
                lifecycleScope.launch {
                    try {
                        // Only active_voice_id is sent; the list is re-rendered on success,
                        // reading the active id from PrefsManager again.
                        api.updateConfig(JSONObject().put("active_voice_id", vid))
                        Toast.makeText(this@VoiceActivity, "已切换为：$name", Toast.LENGTH_SHORT).show()
                        renderVoices()
                    } catch (e: Exception) {
                        Toast.makeText(this@VoiceActivity, "切换失败：${e.message}", Toast.LENGTH_SHORT).show()
                    }
                }
            }

            row.addView(info); row.addView(preview); row.addView(select)
            container.addView(row)
        }
    }
}

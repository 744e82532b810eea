/*
 * Lets the user edit a store's live-stream scripts (welcome tail sentences and idle loop lines)
 * and generate them with AI. onCreate wires every button, then fillFromPrefs loads the store
 * object kept by PrefsManager into the text fields. The AI button sends the form to
 * api.generateScripts and then reloads the fields from prefs. The save button turns each text box
 * into a JSON array and sends both to api.updateConfig. Both requests run in lifecycleScope with
 * their button disabled until a finally block restores it.
 */
package com.syritor.assistant.ui

import android.os.Bundle
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import com.syritor.assistant.databinding.ActivityScriptBinding
import com.syritor.assistant.network.ApiClient
import com.syritor.assistant.prefs.PrefsManager
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject

// ====================================================================
// 文案与 AI 口播配置大屏
// ====================================================================
class ScriptActivity : AppCompatActivity() {
    /**
     * All three are set in onCreate before any listener can fire, and fillFromPrefs depends on
     * binding and prefs being ready.
     */
    private lateinit var binding: ActivityScriptBinding
    private lateinit var prefs: PrefsManager
    private lateinit var api: ApiClient

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityScriptBinding.inflate(layoutInflater)
        setContentView(binding.root)

        prefs = PrefsManager(this)
        api = ApiClient(this)

        // 顶部返回按钮
        binding.btnBackScript.setOnClickListener { AppleUiKit.finishWithSlide(this) }

        // 解决内部滚动冲突
        AppleUiKit.enableSmoothNestedScroll(binding.etGenProducts)
        AppleUiKit.enableSmoothNestedScroll(binding.etWelcomes)
        AppleUiKit.enableSmoothNestedScroll(binding.etIdles)

        // ─── 操作按钮与展开按钮注入物理阻尼反馈 ───
        AppleUiKit.attachSpringPress(
            binding.btnBackScript,
            binding.btnAiGenerate,
            binding.btnSaveScripts,
            binding.btnExpandWelcomes,
            binding.btnExpandIdles
        )

        // 展开按钮全屏编辑
        binding.btnExpandWelcomes.setOnClickListener {
            // The callback only writes the edited text back into the inline field; nothing is
            // persisted until the save button is pressed.
            AppleUiKit.openFullscreenTextEditor(this, "编辑进房欢迎尾句", binding.etWelcomes.text.toString(), 1500, "每行一条欢迎尾句，播报时自动在前面加上完整观众昵称...") {
                binding.etWelcomes.setText(it)
            }
        }

        binding.btnExpandIdles.setOnClickListener {
            AppleUiKit.openFullscreenTextEditor(this, "编辑冷场循环文案", binding.etIdles.text.toString(), 4000, "每行一条循环暖场口播话术...") {
                binding.etIdles.setText(it)
            }
        }

        // Runs after binding and prefs exist, so the fields show stored values before the user can
        // press generate or save.
        fillFromPrefs()

        binding.btnAiGenerate.setOnClickListener {
            val storeName = binding.etGenStoreName.text.toString().trim()
            val highlights = binding.etGenProducts.text.toString().trim()
            val address = binding.etGenAddress.text.toString().trim()

            // Values are trimmed first, so whitespace-only input counts as empty; the address may
            // be left blank.
            if (storeName.isBlank() || highlights.isBlank()) {
                Toast.makeText(this, "请填写门店名称和主推套餐卖点", Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }

            // Disabling the button blocks a second generate request while one is still running.
            binding.btnAiGenerate.isEnabled = false
            binding.btnAiGenerate.text = "AI 撰写中..."
            binding.tvScriptStatus.text = "正在调用 AI 生成全套直播话术与常见问答..."

            lifecycleScope.launch {
                try {
                    // The industry is read from the stored store object; if that key is missing,
                    // the default category is used.
                    val industry = prefs.getStoreObject().optString("industry", "餐饮美食")
                    val res = api.generateScripts(storeName, industry, highlights, address, true)
                    // The fields are refilled from prefs, not from res, so the boxes show whatever
                    // prefs hold after the call.
                    fillFromPrefs()
                    
                    // A missing array in the response counts as 0 instead of failing.
                    val idleCount = res.optJSONArray("idle_scripts")?.length() ?: 0
                    val faqCount = res.optJSONArray("faqs")?.length() ?: 0
                    binding.tvScriptStatus.text = "已生成 $idleCount 条循环文案 + $faqCount 条高频问答并自动保存"
                } catch (e: Exception) {
                    // The error message is shown in the status line rather than as a toast.
                    binding.tvScriptStatus.text = "生成失败：${e.message}"
                } finally {
                    // Runs on success and on failure, so the button never stays disabled.
                    binding.btnAiGenerate.isEnabled = true
                    binding.btnAiGenerate.text = "AI 一键生成全套文案并保存"
                }
            }
        }

        binding.btnSaveScripts.setOnClickListener {
            val welcomes = JSONArray()
            // Blank and whitespace-only lines are dropped, so " a \n\n b" becomes ["a", "b"].
            binding.etWelcomes.text.toString().lines().map { it.trim() }.filter { it.isNotBlank() }.forEach {
                welcomes.put(it)
            }

            val idles = JSONArray()
            binding.etIdles.text.toString().lines().map { it.trim() }.filter { it.isNotBlank() }.forEach {
                idles.put(it)
            }

            binding.btnSaveScripts.isEnabled = false
            binding.btnSaveScripts.text = "保存中..."
            lifecycleScope.launch {
                try {
                    val payload = JSONObject()
                        .put("welcome_templates", welcomes)
                        .put("idle_scripts", idles)
                    // The payload holds only the two script arrays; the store name, highlights and
                    // address are not sent from this screen.
                    api.updateConfig(payload)
                    Toast.makeText(this@ScriptActivity, "话术已保存同步到云端", Toast.LENGTH_SHORT).show()
                } catch (e: Exception) {
                    Toast.makeText(this@ScriptActivity, "保存失败：${e.message}", Toast.LENGTH_SHORT).show()
                } finally {
                    binding.btnSaveScripts.isEnabled = true
                    binding.btnSaveScripts.text = "保存文案修改"
                }
            }
        }
    }

    @Deprecated("Deprecated in Java")
    override fun onBackPressed() { AppleUiKit.finishWithSlide(this) }

    private fun fillFromPrefs() {
        val obj = prefs.getStoreObject()
        val profile = obj.optJSONObject("store_profile") ?: JSONObject()
        // If the profile has no store_name, the top-level name is used, and then an empty string.
        binding.etGenStoreName.setText(profile.optString("store_name", obj.optString("name", "")))
        binding.etGenProducts.setText(profile.optString("highlights", ""))
        binding.etGenAddress.setText(profile.optString("address", ""))

        // A missing array is treated as empty, which leaves the field blank.
        val welcomes = obj.optJSONArray("welcome_templates") ?: JSONArray()
        val welcomesList = mutableListOf<String>()
        for (i in 0 until welcomes.length()) {
            welcomesList.add(welcomes.optString(i))
        }
        // Joining with newlines mirrors the save path's split on lines, so a save followed by a
        // reload keeps one entry per line.
        binding.etWelcomes.setText(welcomesList.joinToString("\n"))

        val idles = obj.optJSONArray("idle_scripts") ?: JSONArray()
        val idlesList = mutableListOf<String>()
        for (i in 0 until idles.length()) {
            idlesList.add(idles.optString(i))
        }
        binding.etIdles.setText(idlesList.joinToString("\n"))
    }
}

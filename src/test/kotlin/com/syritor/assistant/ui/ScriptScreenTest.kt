/*
 * Robolectric tests of the script screen, plus two top-level helpers used by other screen tests.
 * `logIn` logs a fresh ApiClient in to a StubServer as demo/demo123. `waitUntil` pumps the main
 * looper until a condition holds. In the test class, field order makes the login finish before
 * ScriptActivity is built, so the screen opens with the store's data.
 */
package com.syritor.assistant.ui

import android.os.Looper
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import com.syritor.assistant.R
import com.syritor.assistant.network.ApiClient
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import stub.StubServer

// Shared with the task detail and voice screen tests: log in to the stand-in, run the main looper
// until a condition holds.
internal fun logIn(server: StubServer): ApiClient =
    ApiClient(RuntimeEnvironment.getApplication()).also { runBlocking { it.login(server.url, "demo", "demo123") } }

/**
 * Checks the condition before each pause, so a condition that already holds returns without
 * idling. Otherwise it sleeps 20 ms and idles the main looper so posted results run, and after 15
 * s the `check` throws IllegalStateException "timed out".
 */
internal fun waitUntil(what: () -> Boolean) {
    val deadline = System.currentTimeMillis() + 15_000
    while (!what()) {
        check(System.currentTimeMillis() < deadline) { "timed out" }
        Thread.sleep(20)
        shadowOf(Looper.getMainLooper()).idle()
    }
}

@RunWith(RobolectricTestRunner::class)
class ScriptScreenTest {
    private val server = StubServer()
    private val api = logIn(server)
    /**
     * The activity is built after `api`, so `logIn` has already completed when it is created.
     */
    private val activity = Robolectric.buildActivity(ScriptActivity::class.java).setup().get()
    private fun edit(id: Int) = activity.findViewById<EditText>(id)
    private fun text(id: Int) = activity.findViewById<TextView>(id).text.toString()

    @After
    fun stop() = server.close()

    @Test
    fun aiGenerateRefusesBlanksThenFillsTheFieldsFromTheStore() {
        assertEquals("演示门店", text(R.id.etGenStoreName))
        assertEquals("欢迎来到直播间\n喜欢的话点个关注", text(R.id.etWelcomes))
        val generate = activity.findViewById<Button>(R.id.btnAiGenerate)
        // Each required field is blanked in turn with whitespace only, which must still count as
        // blank. The old value is restored, so the next pass tests the other field alone.
        for (blank in listOf(R.id.etGenStoreName, R.id.etGenProducts)) {
            val old = text(blank)
            edit(blank).setText("  ")
            generate.performClick()
            assertEquals("请填写门店名称和主推套餐卖点", ShadowToast.getTextOfLatestToast())
            edit(blank).setText(old)
        }
        edit(R.id.etGenStoreName).setText("老王面馆")
        edit(R.id.etGenProducts).setText("牛肉面半价")
        generate.performClick()
        // The generate button stays disabled while the request runs, so its re-enabling marks the
        // end of generation.
        waitUntil { generate.isEnabled }
        assertEquals("已生成 5 条循环文案 + 3 条高频问答并自动保存", text(R.id.tvScriptStatus))
        assertEquals("老王面馆", text(R.id.etGenStoreName))
        // The generated welcomes contain the typed store name and product, not the store's saved
        // ones.
        assertEquals("欢迎来到老王面馆的直播间\n今天的牛肉面半价别错过", text(R.id.etWelcomes))
        assertEquals(5, text(R.id.etIdles).lines().size)
    }

    @Test
    fun saveSendsTrimmedNonBlankLines() {
        // Surrounding spaces and blank or space-only lines must be dropped. For example, "  欢迎A
        // \n\n 欢迎B  " is saved as ["欢迎A","欢迎B"].
        edit(R.id.etWelcomes).setText("  欢迎A \n\n 欢迎B  ")
        edit(R.id.etIdles).setText("闲聊1\n   \n闲聊2 ")
        val save = activity.findViewById<Button>(R.id.btnSaveScripts)
        save.performClick()
        waitUntil { save.isEnabled }
        assertEquals("话术已保存同步到云端", ShadowToast.getTextOfLatestToast())
        // Reading the profile back from the server proves the lines were synced, not only shown.
        val store = runBlocking { api.fetchProfile() }.getJSONObject("store")
        assertEquals("""["欢迎A","欢迎B"]""", store.getJSONArray("welcome_templates").toString())
        assertEquals("""["闲聊1","闲聊2"]""", store.getJSONArray("idle_scripts").toString())
    }
}

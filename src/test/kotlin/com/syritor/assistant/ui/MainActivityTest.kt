/*
 * Shared helpers and tests for MainActivity. loginToMain logs in through LoginActivity against a
 * StubServer and builds MainActivity from the intent that screen started. waitFor polls the main
 * looper, and awaitDialog waits for a newly shown AlertDialog. The tree helpers collect a dialog's
 * EditTexts, buttons or joined TextView text. Tests cover store figures across tabs with a balance
 * refresh, permission rows and their settings intents, creating, opening and deleting a task, a
 * blank title, test events, force stop, and audio prewarming even when one file is missing.
 */
package com.syritor.assistant.ui

import android.Manifest
import android.app.Dialog
import android.os.Looper
import android.provider.Settings
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.syritor.assistant.R
import com.syritor.assistant.prefs.PrefsManager
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowSettings
import org.robolectric.shadows.ShadowToast
import stub.StubServer

/** Runs the main looper until [cond] holds; network calls finish on other threads. */
internal fun waitFor(cond: () -> Boolean) {
    val end = System.currentTimeMillis() + 15_000
    while (!cond()) {
        // Checks the 15 s deadline before each idle, so a condition that already holds costs
        // nothing.
        check(System.currentTimeMillis() < end) { "timed out" }
        shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(10)
    }
}

/** Logs in from the login screen as a user does and opens the home screen it starts. */
internal fun loginToMain(server: StubServer): ActivityController<MainActivity> {
    val login = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
    login.findViewById<EditText>(R.id.etServerUrl).setText(server.url)
    login.findViewById<EditText>(R.id.etAccount).setText("demo")
    login.findViewById<EditText>(R.id.etPassword).setText("demo123")
    login.findViewById<Button>(R.id.btnLogin).performClick()
    // peek leaves the intent in place; nextStartedActivity below consumes it and passes it
    // unchanged to MainActivity.
    waitFor { shadowOf(login).peekNextStartedActivity() != null }
    return Robolectric.buildActivity(MainActivity::class.java, shadowOf(login).nextStartedActivity).setup()
}

/**
 * The cast throws if the latest dialog is not an AlertDialog.
 */
internal fun latestDialog(): AlertDialog = ShadowDialog.getLatestDialog() as AlertDialog

/** Runs [action] and waits for the dialog it opens, directly or after a request. */
internal fun awaitDialog(action: () -> Unit): AlertDialog {
    val before = ShadowDialog.getLatestDialog()
    action()
    // Compared by identity, so a dialog left over from earlier never satisfies the wait. This
    // works whether the dialog opens at once or after a reply.
    waitFor { ShadowDialog.getLatestDialog().let { it != null && it !== before } }
    return latestDialog()
}

internal fun AlertDialog.message() = findViewById<TextView>(android.R.id.message)!!.text.toString()

/**
 * Searches the dialog's whole window, so it finds fields inside custom views too.
 */
internal fun Dialog.editTexts(): List<EditText> = window!!.decorView.all()

internal fun View.tree(): List<View> =
    listOf(this) + if (this is ViewGroup) (0 until childCount).flatMap { getChildAt(it).tree() } else emptyList()

internal inline fun <reified T : View> View.all(): List<T> = tree().filterIsInstance<T>()

/**
 * Clicks the row at position i, passing 0 as its row id.
 */
internal fun AlertDialog.clickItem(i: Int) = listView.performItemClick(listView, i, 0)

/** Button clicks reach the dialog's listener through a posted message. */
internal fun AlertDialog.ok() {
    getButton(AlertDialog.BUTTON_POSITIVE).performClick(); shadowOf(Looper.getMainLooper()).idle()
}

/**
 * TextView texts are joined with "|", so contains checks can match any label on the view.
 */
internal fun View.texts() = all<TextView>().joinToString("|") { it.text }

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val server = StubServer()

    @After fun down() = server.close()

    @Test fun logsInAndDrawsStoreFiguresAcrossTabs() {
        val main = loginToMain(server).get()
        val b = main.binding
        val store = PrefsManager(main).getStoreObject()
        assertEquals(store.optString("name"), b.tvLiveHeaderStore.text)
        assertTrue(b.tvLiveExpireDate.text.contains(store.optString("expire_at")))
        assertTrue(b.tvSlotLiveBadge.text.contains("未启动"))
        b.navTabVoice.performClick()
        assertEquals(View.VISIBLE, b.tabVoiceView.visibility); assertEquals(View.GONE, b.tabLiveView.visibility)
        // A new store shows 0 of 1 slots used.
        assertTrue(b.tvSlotUsed.text.contains("0/1"))
        // The active voice is shown by a readable name, not by its preset id.
        assertTrue(b.tvVoiceActive.text.isNotBlank() && !b.tvVoiceActive.text.contains("preset_"))
        b.navTabProfile.performClick()
        assertEquals("算力余额：0.0 小时", b.tvProfileBalance.text)
        server.grantHours("demo", 5.0)
        b.btnRefreshTop.performClick()
        // The balance goes from 0.0 to 5.0 hours only after the refresh button fetches the granted
        // hours.
        waitFor { b.tvProfileBalance.text == "算力余额：5.0 小时" }
    }

    @Test fun permissionRowsBannerAndButtons() {
        val ctl = loginToMain(server); val main = ctl.get(); val b = main.binding
        assertEquals(View.VISIBLE, b.llPermWarningBanner.visibility)
        assertTrue(b.tvPermAcc.text.contains("未开启"))
        b.btnGoPermGuide.performClick()
        assertEquals(Settings.ACTION_ACCESSIBILITY_SETTINGS, shadowOf(main).nextStartedActivity.action)
        b.btnPermOverlay.performClick()
        // The overlay button opens settings for this package's own URI.
        assertEquals("package:${main.packageName}", shadowOf(main).nextStartedActivity.dataString)
        // Marks the service as enabled in secure settings, then grants microphone and overlay
        // permission. pause/resume then makes the screen read these states again.
        Settings.Secure.putString(main.contentResolver, Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES,
            "${main.packageName}/.service.DouyinAccessibilityService")
        shadowOf(main.application).grantPermissions(Manifest.permission.RECORD_AUDIO)
        ShadowSettings.setCanDrawOverlays(true)
        ctl.pause().resume()
        assertEquals(View.GONE, b.llPermWarningBanner.visibility)
        assertTrue(b.tvPermAcc.text.contains("已开启") && b.tvPermMic.text.contains("已授权"))
    }

    @Test fun createsOpensAndDeletesTask() {
        val main = loginToMain(server).get(); val b = main.binding
        awaitDialog { b.btnCreateTask.performClick() }.apply {
            // The first field takes the title and the second the description.
            editTexts().let { it[0].setText("周末专场"); it[1].setText("双人套餐 99 元") }; ok()
        }
        // The task is created by a request, so the test waits for the detail screen to open.
        waitFor { shadowOf(main).peekNextStartedActivity() != null }
        val opened = shadowOf(main).nextStartedActivity
        assertEquals(TaskDetailActivity::class.java.name, opened.component!!.className)
        assertTrue(opened.getIntExtra("task_id", 0) > 0)
        assertTrue(b.llTaskList.texts().contains("周末专场"))
        b.llTaskList.getChildAt(0).performClick()
        // The defaults 0 and -1 differ, so a missing extra on either intent cannot pass as a
        // match.
        assertEquals(opened.getIntExtra("task_id", 0), shadowOf(main).nextStartedActivity.getIntExtra("task_id", -1))
        // Deleting asks for confirmation first; only confirming it removes the row.
        awaitDialog { b.llTaskList.all<Button>().first { it.text == "删除" }.performClick() }.ok()
        waitFor { !b.llTaskList.texts().contains("周末专场") }
    }

    @Test fun blankTaskTitleIsRefused() {
        val main = loginToMain(server).get()
        // Confirming with no input gives the title prompt as a toast and opens nothing.
        awaitDialog { main.binding.btnCreateTask.performClick() }.ok()
        assertEquals("请填写任务标题", ShadowToast.getTextOfLatestToast())
        assertEquals(null, shadowOf(main).nextStartedActivity)
    }

    @Test fun testEventsWriteRepliesToLog() {
        val b = loginToMain(server).get().binding
        b.btnTestEnter.performClick()
        waitFor { b.tvTestLog.text.contains("🎙") }
        b.btnTestQa.performClick()
        waitFor { b.tvTestLog.text.contains("🎙") && b.tvTestLog.text.contains("COMMENT") }
        b.btnTestIdle.performClick()
        // The idle test event's log line is expected to start with [IDLE].
        waitFor { b.tvTestLog.text.startsWith("[IDLE]") }
    }

    @Test fun forceStopConfirmsThenStops() {
        val b = loginToMain(server).get().binding
        awaitDialog { b.btnForceStop.performClick() }.ok()
        waitFor { ShadowToast.getTextOfLatestToast()?.contains("已强制关闭") == true }
    }

    @Test fun prewarmDownloadsPhrases() {
        val b = loginToMain(server).get().binding
        b.btnPrewarmLocal.performClick()
        // The button stays disabled while the sync runs; being enabled again marks its end.
        assertTrue(!b.btnPrewarmLocal.isEnabled)
        waitFor { b.btnPrewarmLocal.isEnabled }
        // Worked: a log reading "共同步 12/12" passes, while "11/12" fails because the synced count
        // differs from the total.
        val m = Regex("共同步 (\\d+)/(\\d+)").find(b.tvTestLog.text)!!
        assertTrue(m.groupValues[2].toInt() > 0); assertEquals(m.groupValues[2], m.groupValues[1])
    }

    @Test fun prewarmCountsPhrasesDespiteOneMissingAudio() {
        val main = loginToMain(server).get()
        val items = runBlocking { main.api.prewarmAudio() }.getJSONArray("items")
        val phrases = items.length()
        // Adds one item after the server's list. Its audio file is expected to be missing.
        items.put(JSONObject().put("audio_url", "/media/audio/9999.wav"))
        var downloaded = 0
        runBlocking { main.syncPrewarmItems(items) { downloaded++ } }
        // The callback must run once for each real phrase, so the missing file neither counts nor
        // stops the others.
        assertEquals(phrases, downloaded)
    }
}

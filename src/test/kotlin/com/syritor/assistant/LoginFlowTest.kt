/*
 * Drives LoginActivity against a StubServer. logIn fills in the server URL, the demo account and a
 * given password, clicks login, and pumps the main looper until either the activity finishes or
 * the button comes back enabled. The good-password test then checks the MainActivity launch and
 * what PrefsManager cached: token, store, voices and reader rules. The wrong-password test checks
 * the server's message, the re-enabled button, that nothing was launched, and that the token is
 * still empty.
 */
package com.syritor.assistant

import android.os.Looper
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import com.syritor.assistant.prefs.PrefsManager
import com.syritor.assistant.ui.LoginActivity
import com.syritor.assistant.ui.MainActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stub.StubServer

@RunWith(RobolectricTestRunner::class)
class LoginFlowTest {
    private val server = StubServer()

    @After
    fun stop() = server.close()

    private fun logIn(password: String): LoginActivity {
        val activity = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        activity.findViewById<EditText>(R.id.etServerUrl).setText(server.url)
        activity.findViewById<EditText>(R.id.etAccount).setText("demo")
        activity.findViewById<EditText>(R.id.etPassword).setText(password)
        val button = activity.findViewById<Button>(R.id.btnLogin)
        button.performClick()
        val deadline = System.currentTimeMillis() + 15_000
        // The loop only works if the click disables the button while the request runs; if it
        // stayed enabled, the loop would end at once. Success ends it through isFinishing and
        // failure through the re-enabled button. After 15 s it returns anyway and leaves the
        // assertions to fail.
        while (!activity.isFinishing && !button.isEnabled && System.currentTimeMillis() < deadline) {
            Thread.sleep(20)
            // The login reply arrives off the main thread, so each round sleeps briefly and then
            // drains the paused main looper to run the work that was posted to it.
            shadowOf(Looper.getMainLooper()).idle()
        }
        return activity
    }

    @Test
    fun goodCredentialsOpenHomeAndCacheTheStore() {
        val activity = logIn("demo123")
        // nextStartedActivity consumes the recorded intent, so a second read in this test would
        // return null.
        assertEquals(MainActivity::class.java.name, shadowOf(activity).nextStartedActivity?.component?.className)
        val prefs = PrefsManager(activity)
        assertTrue(prefs.authToken.isNotBlank())
        assertEquals("demo", prefs.getStoreObject().optString("account"))
        assertEquals("preset_anran", prefs.getVoicesArray().getJSONObject(0).optString("id"))
        assertTrue(prefs.getDouyinRulesObject().has("enter_keywords"))
    }

    @Test
    fun wrongPasswordShowsTheServersMessage() {
        val activity = logIn("wrong")
        assertEquals("登录失败：账号或密码错误", activity.findViewById<TextView>(R.id.tvLoginStatus).text.toString())
        assertTrue(activity.findViewById<Button>(R.id.btnLogin).isEnabled)
        assertNull(shadowOf(activity).nextStartedActivity)
        assertTrue(PrefsManager(activity).authToken.isEmpty())
    }
}

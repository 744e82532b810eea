/*
 * Checks that the package's launcher intent resolves to LoginActivity. It then starts that
 * activity from the same intent, taps login with every field still blank, and expects the
 * required-fields prompt in the status text.
 */
package com.syritor.assistant

import android.content.Intent
import android.widget.Button
import android.widget.TextView
import com.syritor.assistant.ui.LoginActivity
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class LaunchTest {
    @Test
    fun launcherOpensLoginAndBlankFieldIsRefused() {
        val ctx = RuntimeEnvironment.getApplication()
        // The double-bang fails the test outright if the manifest declares no launchable activity
        // for this package.
        val launch = ctx.packageManager.getLaunchIntentForPackage(ctx.packageName)!!
        assertEquals(LoginActivity::class.java.name, launch.component!!.className)
        val activity = Robolectric.buildActivity(LoginActivity::class.java, Intent(launch)).setup().get()
        activity.findViewById<Button>(R.id.btnLogin).performClick()
        assertEquals("请填写服务端地址、门店账号和密码", activity.findViewById<TextView>(R.id.tvLoginStatus).text.toString())
    }
}

// The start command: runs the stand-in backend and the app under Robolectric from its launcher
// intent, prints the screen's texts and writes target/screen-*.png. With -Dlogin=account:password
// it also logs in as a user would and shows the next screen.
// mvn -q test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false [-Dlogin=demo:demo123]
package stub

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.text.method.PasswordTransformationMethod
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import com.syritor.assistant.R
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.io.File

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h780dp-xhdpi")
class StartApp {
    @Test
    fun start(): Unit = StubServer().use { server ->
        println("stand-in backend: ${server.url}   login: demo / demo123")
        val app = RuntimeEnvironment.getApplication()
        val login = show(app.packageManager.getLaunchIntentForPackage(app.packageName)!!, "screen-1")
        val credentials = System.getProperty("login").orEmpty().split(":", limit = 2)
        if (credentials.size < 2) return@use
        login.findViewById<EditText>(R.id.etServerUrl).setText(server.url)
        login.findViewById<EditText>(R.id.etAccount).setText(credentials[0])
        login.findViewById<EditText>(R.id.etPassword).setText(credentials[1])
        val button = login.findViewById<View>(R.id.btnLogin)
        button.performClick()
        val deadline = System.currentTimeMillis() + 15_000
        while (!login.isFinishing && !button.isEnabled && System.currentTimeMillis() < deadline) {
            Thread.sleep(50)
            shadowOf(Looper.getMainLooper()).idle()
        }
        val next = shadowOf(login).nextStartedActivity
        if (next == null) snapshot(login, "screen-2") else show(next, "screen-2")
    }

    private fun show(intent: android.content.Intent, name: String): Activity {
        @Suppress("UNCHECKED_CAST")
        val type = Class.forName(intent.component!!.className) as Class<Activity>
        return Robolectric.buildActivity(type, intent).setup().get().also { snapshot(it, name) }
    }

    private fun snapshot(activity: Activity, name: String) {
        shadowOf(Looper.getMainLooper()).idle()
        val root = activity.window.decorView
        val metrics = activity.resources.displayMetrics
        root.measure(View.MeasureSpec.makeMeasureSpec(metrics.widthPixels, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(metrics.heightPixels, View.MeasureSpec.EXACTLY))
        root.layout(0, 0, root.measuredWidth, root.measuredHeight)
        println("== ${activity.javaClass.simpleName}")
        texts(root).forEach { println("  $it") }
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        val file = File("target/$name.png")
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("  -> ${file.absolutePath}")
    }

    private fun texts(view: View): List<String> = when {
        !view.isShown -> emptyList()
        view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        view is EditText -> listOf("[${if (view.text.isEmpty()) view.hint ?: "" else if (view.transformationMethod is PasswordTransformationMethod) "******" else view.text}]")
        view is TextView && view.text.isNotBlank() -> listOf(view.text.toString())
        else -> emptyList()
    }
}

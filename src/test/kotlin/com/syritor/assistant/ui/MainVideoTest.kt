/*
 * Robolectric tests of the video tab. Two clip files are returned from the document picker and
 * uploaded. A titled project is generated, its video is saved to the gallery through MediaStore,
 * and then it is deleted. Generating with no clips is refused.
 */
package com.syritor.assistant.ui

import android.app.Activity
import android.content.ClipData
import android.content.Intent
import android.net.Uri
import android.provider.MediaStore
import android.widget.Button
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import stub.StubServer
import java.io.ByteArrayOutputStream
import java.io.File

@RunWith(RobolectricTestRunner::class)
class MainVideoTest {
    private val server = StubServer()

    @After fun down() = server.close()

    /**
     * Writes 8192 bytes into the cache dir, where byte i is (i * fill) truncated to a byte, and
     * returns the file's Uri. For example, fill 3 gives 0, 3, 6, …, so the two clips differ in
     * content.
     */
    private fun clip(main: Activity, name: String, fill: Int): Uri =
        Uri.fromFile(File(main.cacheDir, name).apply { writeBytes(ByteArray(8192) { (it * fill).toByte() }) })

    @Test fun uploadsGeneratesSavesAndDeletesProject() {
        val main = loginToMain(server).get(); val b = main.binding
        b.navTabVideo.performClick()
        b.btnVidSelectFiles.performClick()
        val picker = shadowOf(main).nextStartedActivityForResult.intent
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.action)
        val picked = Intent().apply {
            // Two ClipData items make the result take the multi-select path rather than a single
            // data Uri.
            clipData = ClipData.newRawUri("", clip(main, "a.mp4", 3)).apply { addItem(ClipData.Item(clip(main, "b.mp4", 7))) }
        }
        shadowOf(main).receiveResult(picker, Activity.RESULT_OK, picked)
        // The select button is disabled as soon as the result arrives and is enabled again only
        // after both uploads finish, which is why the test waits on it.
        assertTrue(!b.btnVidSelectClips.isEnabled)
        waitFor { b.btnVidSelectClips.isEnabled }
        assertTrue(b.tvVidClipsStatus.text.toString(), b.tvVidClipsStatus.text.contains("已就绪素材：2 段"))
        assertEquals(2, main.uploadedClipUrls.size)

        b.etVidTitle.setText("周末套餐宣传")
        b.btnVidGenerate.performClick()
        waitFor { b.llVideoProjects.texts().contains("周末套餐宣传") && b.btnVidGenerate.isEnabled }

        val gallery = shadowOf(main.contentResolver)
        // Robolectric's fake media provider answers the first insert with <table>/1.
        val saved = ByteArrayOutputStream()
        // Registering the output stream at the Uri the first insert returns makes the bytes
        // written by the save land in `saved`. The check below expects exactly 8192 of them.
        gallery.registerOutputStream(Uri.parse("${MediaStore.Video.Media.EXTERNAL_CONTENT_URI}/1"), saved)
        b.llVideoProjects.all<Button>().first { it.text == "保存到相册" }.performClick()
        waitFor { ShadowToast.getTextOfLatestToast() == "已保存到手机相册" }
        assertEquals(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, gallery.insertStatements.last().uri)
        assertTrue(saved.size() == 8192)

        // Deleting first asks for confirmation, and `ok` confirms it. The project's title
        // disappearing from the list marks the deletion.
        awaitDialog { b.llVideoProjects.all<Button>().first { it.text == "删除" }.performClick() }.ok()
        waitFor { !b.llVideoProjects.texts().contains("周末套餐宣传") }
    }

    @Test fun generateWithoutClipsIsRefused() {
        val b = loginToMain(server).get().binding
        b.navTabVideo.performClick()
        b.btnVidGenerate.performClick()
        assertEquals("请先上传至少 1 段实拍视频", ShadowToast.getTextOfLatestToast())
    }
}

/*
 * Serves three generated PNGs, 4, 8 and 12 pixels wide, from a temporary folder. It sends
 * fileListPreview with their URLs and currentIndex 1, then checks the PhotoPreviewActivity that
 * MainActivity starts: its first page, its page label, the loaded image and closing. The server is
 * stopped in finally, so a failed assertion does not leave port 8765 held for later tests.
 */
package com.example.szbx_project

import android.widget.ImageView
import android.widget.TextView

import androidx.viewpager.widget.ViewPager

import com.bh.aimeng.app.R

import java.awt.image.BufferedImage
import java.nio.file.Files

import javax.imageio.ImageIO

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

import standin.UploadServer

import ui.activity.PhotoPreviewActivity

/** Job 5: fileListPreview opens the preview on the given page. */
@RunWith(RobolectricTestRunner::class)
class PhotoPreviewTest {
    @Test
    fun previewPagesThroughTheImagesAndCloses() {
        val folder = Files.createTempDirectory("files")
        for (n in 1..3) {
            ImageIO.write(BufferedImage(4 * n, 4, BufferedImage.TYPE_INT_RGB), "png", folder.resolve("$n.png").toFile())
        }
        val server = UploadServer(8765, folder)
        try {
            val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
            val urls = (1..3).map { hashMapOf("fileUrl" to "http://127.0.0.1:8765/files/$it.png") }
            val reply = Dart(main).call(
                "com.bh.aimeng.UploadFileMethodChannel", "fileListPreview",
                hashMapOf("list" to ArrayList(urls), "currentIndex" to 1)
            )
            assertTrue(reply.answered)
            val intent = shadowOf(main).nextStartedActivity
            val preview = Robolectric.buildActivity(PhotoPreviewActivity::class.java, intent).setup().get()
            val pager = preview.findViewById<ViewPager>(R.id.pager_photo)
            val label = preview.findViewById<TextView>(R.id.tv_index)
            assertEquals(1, pager.currentItem)
            // currentIndex counts from 0 and the label counts from 1, so index 1 shows as 2/3.
            assertEquals("2/3", label.text.toString())
            // Image n is 4n x 4 pixels; Glide fits it to the page, keeping its shape.
            val shown = (0 until pager.childCount).map { pager.getChildAt(it) as ImageView }.first { it.left == pager.scrollX }
            // Page 2 is 8 by 4 pixels, so once the download finishes its drawable is twice as wide
            // as it is high.
            waitUntil { shown.drawable?.let { it.intrinsicWidth == 2 * it.intrinsicHeight } == true }

            pager.currentItem = 2
            assertEquals("3/3", label.text.toString())
            preview.turnBack(label)
            assertTrue(preview.isFinishing)

            val empty = Robolectric.buildActivity(PhotoPreviewActivity::class.java).setup().get()
            // Without a list in its intent, the preview's adapter has no pages.
            assertEquals(0, empty.findViewById<ViewPager>(R.id.pager_photo).adapter!!.count)
        } finally {
            server.stop()
        }
    }
}

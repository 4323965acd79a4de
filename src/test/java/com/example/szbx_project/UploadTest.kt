/*
 * Each test gets a fresh temporary folder, an UploadServer on port 8765 that stores into its
 * stored subfolder, and a MainActivity whose channel it calls. Uploads reply later, so upload
 * waits for the reply with waitUntil, and fetched downloads the returned fileUrl to compare it
 * byte for byte with the original. The server is stopped after each test, which frees the port for
 * the next one.
 */
package com.example.szbx_project

import java.io.File
import java.net.URL
import java.nio.file.Files
import java.nio.file.Path

import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

import standin.UploadServer

/** Jobs 8-10: uploads to the server that upload_url names, with progress and errors. */
@RunWith(RobolectricTestRunner::class)
class UploadTest {
    private val channel = "com.bh.aimeng.UploadFileMethodChannel"
    private lateinit var folder: Path
    private lateinit var server: UploadServer
    private lateinit var dart: Dart

    @Before
    fun start() {
        folder = Files.createTempDirectory("upload")
        server = UploadServer(8765, folder.resolve("stored"))
        dart = Dart(Robolectric.buildActivity(MainActivity::class.java).setup().get())
    }

    @After
    fun stop() = server.stop()

    private fun file(name: String, size: Int) =
        folder.resolve(name).toFile().apply { writeBytes(ByteArray(size) { (it * 7 + name.length).toByte() }) }

    private fun upload(method: String, arguments: Any) = dart.call(channel, method, arguments).also { reply ->
        waitUntil { reply.answered }
    }

    private fun fetched(reply: Any?) = URL((reply as Map<*, *>)["fileUrl"] as String).readBytes()

    @Test
    fun uploadImageRepliesTheStoredFilesUrl() {
        val image = file("photo.jpg", 3000)
        val reply = upload("uploadImage", hashMapOf("filePath" to image.path))
        assertEquals("image", (reply.value as Map<*, *>)["type"])
        assertArrayEquals(image.readBytes(), fetched(reply.value))

        // Checked at once, without waiting: a call lacking filePath has not replied by the time
        // call returns.
        assertFalse(dart.call(channel, "uploadImage", hashMapOf<String, String>()).answered)
    }

    @Test
    fun uploadVideoSendsProgressAndRepliesInOrder() {
        val events = dart.listen("com.bh.aimeng.UploadFileEventChannel")
        val videos = listOf(file("a.mp4", 200_000), file("b.mp4", 100_000))
        val reply = upload("uploadVideo", ArrayList(videos.map { hashMapOf<String, Any>("path" to it.path) }))
        val files = reply.value as List<*>
        assertEquals(listOf("video", "video"), files.map { (it as Map<*, *>)["type"] })
        videos.forEachIndexed { n, video -> assertArrayEquals(video.readBytes(), fetched(files[n])) }
        for (video in videos) {
            // Progress events name their file by path; each file's values never fall and end at
            // exactly 1.0.
            val progress = events.events.filter { it["path"] == video.path }.map { it["progress"] as Double }
            assertEquals(1.0, progress.last(), 0.0)
            assertEquals(progress.sorted(), progress)
        }
    }

    @Test
    fun uploadFilesListUploadsEachAsItsType() {
        // A sink is attached as in the video test, though its events are not checked here.
        dart.listen("com.bh.aimeng.UploadFileEventChannel")
        val items = arrayListOf(
            hashMapOf<String, Any>("path" to file("c.jpg", 10).path, "type" to 0),
            hashMapOf<String, Any>("path" to file("d.mp4", 20).path, "type" to 1)
        )
        val reply = upload("uploadFilesList", items)
        // Item type 0 replies as image and type 1 as video, in list order.
        assertEquals(listOf("image", "video"), (reply.value as List<*>).map { (it as Map<*, *>)["type"] })
    }

    @Test
    fun aMissingFileOrAStoppedServerGivesAnError() {
        val missing = upload("uploadImage", hashMapOf("filePath" to File(folder.toFile(), "none.jpg").path))
        assertEquals("upload_failed", missing.error)
        // With the server stopped, even an existing file fails, with the same error code as a
        // missing one.
        server.stop()
        val refused = upload("uploadFilesList", arrayListOf(hashMapOf<String, Any>("path" to file("e.jpg", 10).path, "type" to 0)))
        assertEquals("upload_failed", refused.error)
    }
}

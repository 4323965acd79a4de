/*
 * Three entry points turn Flutter channel arguments into (path, type) pairs plus a completion.
 * uploadAll sends them one by one on a new thread through post, which streams a hand-built
 * multipart body over HttpURLConnection. Progress events, the final answer and errors are all
 * posted through mainHandler, so the MethodChannel.Result and the EventSink are only touched on
 * the main thread.
 */
package upload

import android.app.Activity
import android.os.Handler
import android.os.Looper

import com.bh.aimeng.app.R

import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodChannel

import java.io.File
import java.io.FileNotFoundException
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL

import kotlin.concurrent.thread

/**
 * Uploads files to the app's server (the string resource upload_url) as multipart/form-data: the
 * part "file" and the field "type" ("image" or "video"). The server answers the stored file's
 * URL. Uploads run off the main thread; progress and replies go back on it.
 */
object MediaUploader {
    private val mainHandler = Handler(Looper.getMainLooper())

    /** Answers {fileUrl, type} when reply is true; a failure is always answered. */
    fun uploadFile(activity: Activity, path: String, result: MethodChannel.Result, type: String, reply: Boolean) {
        // The list holds one map, so single() unwraps it. No sink is passed, so there are no
        // progress events.
        uploadAll(activity, listOf(path to type), result, null) { if (reply) result.success(it.single()) }
    }

    fun uploadVideo(
        activity: Activity, items: List<Map<String, Any>>, result: MethodChannel.Result, sink: EventChannel.EventSink?
    ) {
        // Every item is sent as a video. A missing or non-String "path" throws here, on the
        // caller's thread.
        uploadAll(activity, items.map { it["path"] as String to "video" }, result, sink) { result.success(it) }
    }

    /** An item of type 1 is a video, any other an image. */
    fun uploadMedia(
        activity: Activity, items: List<Map<String, Any>>, result: MethodChannel.Result, sink: EventChannel.EventSink?
    ) {
        // For example, {path: a.mp4, type: 1} is sent as a video and {path: b.jpg, type: 0} as an
        // image.
        val files = items.map { it["path"] as String to if (it["type"] == 1) "video" else "image" }
        uploadAll(activity, files, result, sink) { result.success(it) }
    }

    /**
     * Uploads the (path, type) pairs in order, sending {path, progress} to the sink as the bytes go
     * out, then hands the list of {fileUrl, type} to done.
     */
    private fun uploadAll(
        activity: Activity, files: List<Pair<String, String>>, result: MethodChannel.Result,
        sink: EventChannel.EventSink?, done: (List<Map<String, String>>) -> Unit
    ) {
        val url = activity.getString(R.string.upload_url)
        thread {
            try {
                // Uploads run one after another. The first IOException stops the rest, and only
                // the error is answered, not the files already sent.
                val uploaded = files.map { (path, type) ->
                    val fileUrl = post(url, File(path), type) { progress ->
                        mainHandler.post { sink?.success(hashMapOf("path" to path, "progress" to progress)) }
                    }
                    mapOf("fileUrl" to fileUrl, "type" to type)
                }
                mainHandler.post { done(uploaded) }
            } catch (e: IOException) {
                mainHandler.post { result.error("upload_failed", e.toString(), null) }
            }
        }
    }

    private fun post(url: String, file: File, type: String, onProgress: (Double) -> Unit): String {
        // A missing path or a directory fails with FileNotFoundException, which is an IOException,
        // so the caller receives upload_failed.
        if (!file.isFile) throw FileNotFoundException(file.path)
        val length = file.length()
        val boundary = "----upload" + System.nanoTime()
        val head = ("--$boundary\r\nContent-Disposition: form-data; name=\"type\"\r\n\r\n$type\r\n" +
                "--$boundary\r\nContent-Disposition: form-data; name=\"file\"; filename=\"${file.name}\"\r\n" +
                "Content-Type: application/octet-stream\r\n\r\n").toByteArray()
        val tail = "\r\n--$boundary--\r\n".toByteArray()
        val connection = URL(url).openConnection() as HttpURLConnection
        try {
            connection.requestMethod = "POST"
            connection.doOutput = true
            connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=$boundary")
            // Declaring the exact length lets the body stream out rather than be buffered whole,
            // so head, file and tail must add up to it byte for byte.
            connection.setFixedLengthStreamingMode(head.size + length + tail.size)
            connection.outputStream.use { out ->
                out.write(head)
                file.inputStream().use { input ->
                    val buffer = ByteArray(64 * 1024)
                    var sent = 0L
                    while (true) {
                        val read = input.read(buffer)
                        if (read < 0) break
                        out.write(buffer, 0, read)
                        sent += read
                        // With 64 KiB reads, a 200,000-byte file reports 0.32768, 0.65536, 0.98304
                        // and 1.0. An empty file reports nothing.
                        onProgress(sent.toDouble() / length)
                    }
                }
                out.write(tail)
            }
            if (connection.responseCode !in 200..299) throw IOException("HTTP ${connection.responseCode}")
            // The reply body, trimmed of surrounding whitespace, becomes the fileUrl.
            return connection.inputStream.bufferedReader().use { it.readText() }.trim()
        } finally {
            connection.disconnect()
        }
    }
}

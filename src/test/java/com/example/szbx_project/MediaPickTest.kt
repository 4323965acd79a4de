/*
 * Checks the upload channel's camera and album calls on MainActivity without driving the picker
 * library's screens. After each open, the test calls PictureSelectionConfig's static result
 * listener with LocalMedia it builds, as if the person had picked or cancelled. Robolectric's
 * shadow of MainActivity records the activities started and the permissions requested, and
 * receiveResult hands a result back as a returning activity would. Each case then reads the value
 * that the call replied with.
 */
package com.example.szbx_project

import android.Manifest
import android.app.Activity
import android.content.pm.PackageManager
import android.media.MediaFormat
import android.widget.Button
import android.widget.SeekBar

import com.bh.aimeng.app.CameraActivity
import com.bh.aimeng.app.R
import com.luck.picture.lib.PictureSelectorActivity
import com.luck.picture.lib.PictureSelectorCameraEmptyActivity
import com.luck.picture.lib.config.PictureConfig
import com.luck.picture.lib.config.PictureMimeType
import com.luck.picture.lib.config.PictureSelectionConfig
import com.luck.picture.lib.entity.LocalMedia
import com.luck.picture.lib.tools.DoubleUtils

import java.io.File
import java.nio.file.Files

import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import org.robolectric.util.ReflectionHelpers

import standin.ShadowClipExtractor

import trimmer.VideoTrimmerActivity

/** Jobs 6 and 7: takePhoto, and getPhotoFromAlbum with its permissions and the video trimmer. */
@RunWith(RobolectricTestRunner::class)
class MediaPickTest {
    private val channel = "com.bh.aimeng.UploadFileMethodChannel"
    /**
     * Kept in the order the app requests them, because the album test compares the order too.
     */
    private val permissions = arrayOf(
        Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE,
        Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA
    )
    private lateinit var main: MainActivity
    private lateinit var dart: Dart

    @Before
    fun start() {
        main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        dart = Dart(main)
    }

    /**
     * The person's taps in PictureSelector's screen (or the device's camera) reach its listener.
     * PictureSelector takes taps under 800 ms apart as one; a person's are further apart.
     */
    private fun open(method: String, arguments: Any? = null): Reply {
        ReflectionHelpers.setStaticField(DoubleUtils::class.java, "lastClickTime", 0L)
        return dart.call(channel, method, arguments)
    }

    /**
     * listener is static, so this reaches the one installed by the most recent open.
     */
    private fun pick(vararg medias: LocalMedia) = PictureSelectionConfig.listener.onResult(medias.toMutableList())

    /**
     * duration is in milliseconds: 10 000 is the short video, and 40 000 matches the 40 s of the
     * extracted format.
     */
    private fun media(path: String, mimeType: String, duration: Long = 0) =
        LocalMedia().apply { realPath = path; this.mimeType = mimeType; this.duration = duration }

    @Test
    fun takePhotoRepliesThePhotoOrVideoTaken() {
        // Three passes: an image replies with type 0, a video with type 1, and a cancel replies
        // null rather than a map.
        for ((mimeType, type) in listOf("image/jpeg" to 0, "video/mp4" to 1, null to null)) {
            val reply = open("takePhoto")
            val request = shadowOf(main).nextStartedActivityForResult
            assertEquals(4112, request.requestCode)
            val camera = Robolectric.buildActivity(CameraActivity::class.java, request.intent).setup().get()
            // CameraActivity starts the picker's camera screen itself; the pick or cancel below
            // takes the place of what that screen would report.
            assertEquals(PictureSelectorCameraEmptyActivity::class.java.name, shadowOf(camera).nextStartedActivity.component!!.className)
            if (mimeType == null) PictureSelectionConfig.listener.onCancel() else pick(media("/sdcard/DCIM/shot", mimeType))
            assertTrue(camera.isFinishing)
            // Hands the camera activity's result code and intent back to MainActivity, as if that
            // activity had returned.
            shadowOf(main).receiveResult(request.intent, shadowOf(camera).resultCode, shadowOf(camera).resultIntent)
            assertTrue(reply.answered)
            assertEquals(type?.let { mapOf("path" to "/sdcard/DCIM/shot", "type" to it) }, reply.value)
        }
    }

    @Test
    fun albumAsksForPermissionsThenRepliesThePickedImages() {
        val denied = open("getPhotoFromAlbum", hashMapOf("type" to 0, "photoNum" to 3))
        val refused = shadowOf(main).lastRequestedPermission
        assertEquals(4113, refused.requestCode)
        assertEquals(permissions.toList(), refused.requestedPermissions.toList())
        main.onRequestPermissionsResult(4113, permissions, IntArray(permissions.size) { PackageManager.PERMISSION_DENIED })
        assertEquals("您拒绝路部分必要的应用权限，请授予权限", ShadowToast.getTextOfLatestToast())
        // Denying all four gives a toast and an empty list as the reply, unlike takePhoto's
        // cancel, which replies null.
        assertEquals(emptyList<Any>(), denied.value)

        val reply = open("getPhotoFromAlbum", hashMapOf("type" to 0, "photoNum" to 3))
        // Granted before the result arrives, so a permission check made while handling the result
        // sees them as granted.
        shadowOf(main.application).grantPermissions(*permissions)
        main.onRequestPermissionsResult(4113, permissions, IntArray(permissions.size) { PackageManager.PERMISSION_GRANTED })
        assertEquals(PictureSelectorActivity::class.java.name, shadowOf(main).nextStartedActivity.component!!.className)
        val config = PictureSelectionConfig.getInstance()
        // type 0 with photoNum 3 opens images only, up to three, with no camera entry.
        assertEquals(listOf(PictureMimeType.ofImage(), 3, false), listOf(config.chooseMode, config.maxSelectNum, config.isCamera))
        pick(media("/sdcard/a.jpg", "image/jpeg"), media("/sdcard/b.jpg", "image/jpeg"))
        // Each picked item becomes a map holding only its path, in pick order; album replies carry
        // no type key.
        assertEquals(listOf(mapOf("path" to "/sdcard/a.jpg"), mapOf("path" to "/sdcard/b.jpg")), reply.value)

        // Permissions were granted above, so this open needs no permission answer; type 2 gives
        // single selection with the camera entry.
        val closed = open("getPhotoFromAlbum", hashMapOf("type" to 2, "photoNum" to 1))
        assertEquals(PictureConfig.SINGLE, PictureSelectionConfig.getInstance().selectionMode)
        assertTrue(PictureSelectionConfig.getInstance().isCamera)
        PictureSelectionConfig.listener.onCancel()
        assertEquals(emptyList<Any>(), closed.value)
    }

    @Test
    fun albumVideoOver15sIsTrimmedBeforeTheReply() {
        shadowOf(main.application).grantPermissions(*permissions)
        val short = open("getPhotoFromAlbum", hashMapOf("type" to 1, "photoNum" to 1))
        pick(media("/sdcard/short.mp4", "video/mp4", 10_000))
        assertEquals(listOf(mapOf("path" to "/sdcard/short.mp4")), short.value)

        val video = File(Files.createTempDirectory("video").toFile(), "long.mp4")
        // 40 000 bytes over the 40 s duration make 1000 bytes a second, and each byte is its index
        // divided by 100, so any clip's byte range can be checked exactly.
        val data = ByteArray(40_000) { (it / 100).toByte() }
        val format = MediaFormat.createVideoFormat("video/avc", 320, 240).apply { setLong(MediaFormat.KEY_DURATION, 40_000_000L) }
        ShadowClipExtractor.addTrack(video.path, format, data)
        val left = open("getPhotoFromAlbum", hashMapOf("type" to 1, "photoNum" to 1))
        pick(media(video.path, "video/mp4", 40_000))
        // A 40 s pick starts the trimmer for a result instead of replying; cancelling it replies
        // an empty list.
        shadowOf(main).receiveResult(shadowOf(main).nextStartedActivityForResult.intent, Activity.RESULT_CANCELED, null)
        assertEquals(emptyList<Any>(), left.value)

        val long = open("getPhotoFromAlbum", hashMapOf("type" to 1, "photoNum" to 1))
        pick(media(video.path, "video/mp4", 40_000))
        val request = shadowOf(main).nextStartedActivityForResult
        assertEquals(4114, request.requestCode)

        val trimmer = Robolectric.buildActivity(VideoTrimmerActivity::class.java, request.intent).setup().get()
        val seekBar = trimmer.findViewById<SeekBar>(R.id.seek_start)
        // The start bar's maximum is 25, that is 40 s less the 15 s clip.
        assertEquals(25, seekBar.max)
        seekBar.progress = 20
        trimmer.findViewById<Button>(R.id.btn_confirm).performClick()
        waitUntil { trimmer.isFinishing }
        assertEquals(Activity.RESULT_OK, shadowOf(trimmer).resultCode)
        shadowOf(main).receiveResult(request.intent, Activity.RESULT_OK, shadowOf(trimmer).resultIntent)
        val clip = File(((long.value as List<*>)[0] as Map<*, *>)["path"] as String)
        assertEquals(trimmer.cacheDir, clip.parentFile)
        assertTrue(clip.name.endsWith(".mp4"))
        // A start of 20 s with a 15 s clip gives 20 s to 35 s, which is bytes 20 000 up to 35 000
        // at 1000 bytes a second.
        assertArrayEquals(data.copyOfRange(20_000, 35_000), clip.readBytes())
    }
}

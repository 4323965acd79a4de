/*
 * Hosts the Flutter screen and connects Dart to native features over platform channels registered
 * in configureFlutterEngine: notification settings, the phone-state permission and call-state
 * events, audio playback progress, and media picking, camera capture, preview and upload. Requests
 * that leave the activity keep the pending MethodChannel.Result in a field and answer it later
 * from onActivityResult or onRequestPermissionsResult, matched by request code. The static
 * phoneStateChannel is shared with CallStateListener and PhoneStateReceiver, which push call
 * events through it. EventSinks for upload and audio progress are stored when Dart starts
 * listening, then passed to the uploader and the audio controller.
 */
package com.example.szbx_project

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.telephony.PhoneStateListener
import android.telephony.TelephonyManager
import android.util.Log
import android.widget.Toast

import androidx.core.app.ActivityCompat

import com.bh.aimeng.app.CameraActivity
import com.luck.picture.lib.PictureSelector
import com.luck.picture.lib.config.PictureConfig
import com.luck.picture.lib.config.PictureMimeType
import com.luck.picture.lib.entity.LocalMedia
import com.luck.picture.lib.listener.OnResultCallbackListener

import io.flutter.embedding.android.FlutterActivity
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

import flutter.audio.AudioPlayerController
import util.MediaUtils
import util.PermissionUtil
import util.PickerImageEngine
import trimmer.VideoTrimmerActivity
import ui.activity.PhotoPreviewActivity
import upload.MediaUploader

class MainActivity : FlutterActivity() {

    companion object {
        /**
         * Static so CallStateListener and PhoneStateReceiver can reach it without an activity
         * reference. It is null until setupPhoneStateChannel runs and is replaced each time the
         * engine is configured, so senders use safe calls.
         */
        private var phoneStateChannel: MethodChannel? = null

        fun getPhoneStateChannel() = phoneStateChannel
    }

    //相片选择器回调
    private lateinit var chooseResult: MethodChannel.Result

    /**
     * Pending reply for "takePhoto", kept while CameraActivity runs and answered under request
     * code 4112 in onActivityResult.
     */
    private var takePhotoResult: MethodChannel.Result? = null
    //权限
    private val requiredPermissions =
        mutableListOf(
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.RECORD_AUDIO,
            Manifest.permission.CAMERA
        )

    /**
     * Kept so onActivityResult can push "refreshButton" to Dart outside any incoming call.
     */
    private var notificationChannel: MethodChannel? = null

    /**
     * Kept so onRequestPermissionsResult can send "requestFinish" once the permission dialog
     * closes.
     */
    private var phoneStateControlChannel: MethodChannel? = null

    /**
     * One instance per activity. The same object is passed to listen with LISTEN_CALL_STATE and
     * later with LISTEN_NONE in onDestroy, which is how TelephonyManager knows which listener to
     * stop.
     */
    private val callStateListener = CallStateListener()

    /**
     * Set together with pickerMethodCall only when "getPhotoFromAlbum" must ask for permissions
     * first. Both are read back under request code 4113, which is reached only after that branch
     * sets them.
     */
    private lateinit var pickerResult: MethodChannel.Result

    private lateinit var pickerMethodCall: MethodCall

    private lateinit var uploadProgressChannel: EventChannel

    //持有监听语音播放进度的EventSink
    private var audioProgressSink: EventChannel.EventSink? = null

    //持有监听上传进度的EventSink
    private var uploadProgressSink: EventChannel.EventSink? = null

    /**
     * Registers every channel on the engine's messenger. Each channel name must equal the one the
     * Dart side uses, or calls and events never meet.
     */
    override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
        super.configureFlutterEngine(flutterEngine)
        val messenger = flutterEngine.dartExecutor.binaryMessenger
        setupNotificationChannel(messenger)//推送状态处理
        setupPhoneStateControlChannel(messenger)
        setupPhoneStateChannel(messenger)//电话状态处理
        setupUploadProgressChannel(messenger)//上传进度处理
        setupUploadFileChannel(messenger)//文件处理
        //注册播放语音的MethodChannel
        setupAudioProgressChannel(messenger)
    }

    private fun setupPhoneStateControlChannel(messenger: BinaryMessenger) {
        phoneStateControlChannel = MethodChannel(messenger, "phoneStateControl")
        // Requesting answers at once with an empty string. The outcome of the dialog arrives later
        // as a separate "requestFinish" call.
        phoneStateControlChannel!!.setMethodCallHandler { call, result ->
            when (call.method) {
                "hasPhoneStatePermission" -> {
                    result.success(hasReadPhoneStatePermission())
                }
                "requestPermission" -> {
                    requestReadPhoneState()
                    result.success("")
                }
            }
        }
    }

    private fun setupNotificationChannel(messenger: BinaryMessenger) {
        notificationChannel = MethodChannel(messenger, "notification")
        notificationChannel!!.setMethodCallHandler { call, result ->
            when (call.method) {
                "toNotificationSetting", "areNotificationEnabled" -> {
                    // Both names share one branch. Only toNotificationSetting opens the settings
                    // screen first, and both then reply with the current enabled flag.
                    if (call.method == "toNotificationSetting") {
                        PermissionUtil.toNotificationChannelSetting(this@MainActivity)
                    }
                    // Read right after the settings screen is opened, so it reflects the state
                    // before the user acts there. A later change reaches Dart as "refreshButton"
                    // under request code 4104.
                    val areNotificationEnabled = PermissionUtil.areNotificationEnabled(context)
                    result.success(areNotificationEnabled)
                }
                else -> {
                }
            }
        }
    }

    /**
     * 初始化语音播放控制器
     */
    private fun setupAudioProgressChannel(messenger: BinaryMessenger) {
        EventChannel(messenger, "com.bh.aimeng.AudioProgressEventChannel").setStreamHandler(
            object : EventChannel.StreamHandler {
                override fun onListen(args: Any?, sink: EventChannel.EventSink?) {
                    /**
                     * - args:flutter给native的参数
                     * - sink:native持有的给flutter传数据的・
                     */
                    audioProgressSink = sink
                    // The controller is obtained only once Dart starts listening, because it needs
                    // the sink. Every new listen calls getInstance again with the new sink.
                    val audioPlayerController = AudioPlayerController.getInstance(
                        this@MainActivity,
                        messenger,
                        audioProgressSink
                    )
                    // getInstance can return null, in which case no audio method channel is
                    // registered.
                    audioPlayerController?.registerMethodChannel()
                }

                override fun onCancel(args: Any?) {
                }
            })

    }

    private fun hasReadPhoneStatePermission(): Boolean {
        return ActivityCompat.checkSelfPermission(
            this, Manifest.permission.READ_PHONE_STATE
        ) == PackageManager.PERMISSION_GRANTED
    }


    private fun requestReadPhoneState() {
        // 4105 is the code onRequestPermissionsResult matches to send "requestFinish".
        ActivityCompat.requestPermissions(
            this,
            arrayOf(Manifest.permission.READ_PHONE_STATE),
            4105  //自定义的code
        )
    }


    private fun setupPhoneStateChannel(messenger: BinaryMessenger) {
        phoneStateChannel = MethodChannel(messenger, "phoneState")
        val tm = getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
        //监听电话状态改变
        tm.listen(callStateListener, PhoneStateListener.LISTEN_CALL_STATE)
    }

    override fun onDestroy() {
        // This creation's call-state listener goes with it, so none pile up across creations.
        (getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager)
            .listen(callStateListener, PhoneStateListener.LISTEN_NONE)
        super.onDestroy()
    }


    private fun setupUploadFileChannel(messenger: BinaryMessenger) {
        MethodChannel(
            messenger, "com.bh.aimeng.UploadFileMethodChannel"
        ).setMethodCallHandler { call, result ->
            when (call.method) {
                "fileListPreview" -> {
                    // Expects a map whose "list" is a list of maps, each holding a String
                    // "fileUrl", plus an Int "currentIndex". Any other shape throws on these
                    // casts. With three items and currentIndex 1, the preview opens on the second
                    // URL.
                    val arguments = call.arguments as HashMap<String, Any>
                    val list = (arguments["list"] as MutableList<HashMap<String, Any>>)
                    val imgUrls = arrayListOf<String>()
                    for (item in list) {
                        imgUrls.add(item["fileUrl"] as String)
                    }
                    val intent = Intent(this, PhotoPreviewActivity::class.java)
                    val currentIndex = arguments["currentIndex"] as Int
                    intent.putExtra("index", currentIndex)
                    intent.putExtra("imgUrls", imgUrls)
                    this.startActivity(intent)
                    // Answered as soon as the preview starts, not when it closes.
                    result.success(null)
                }
                //上传视频
                "uploadVideo" -> {
                    val arguments = call.arguments as MutableList<HashMap<String, Any>>
                    // The uploader receives null for the sink if Dart has not yet listened on the
                    // upload event channel.
                    MediaUploader.uploadVideo(this, arguments, result, uploadProgressSink)
                }
                //拍照
                "takePhoto" -> {
                    this.takePhotoResult = result
                    val intent = Intent(this, CameraActivity::class.java)
                    // The stored result is answered from onActivityResult under 4112: with a path
                    // map on success, or with null when the camera is cancelled.
                    this.startActivityForResult(intent, 4112)
                }
                "getPhotoFromAlbum" -> {
                    // Opens the picker directly only when every entry of requiredPermissions is
                    // held. Otherwise the call and result wait for the answer under 4113.
                    if (MediaUtils.hasPermissions(this, requiredPermissions)) {
                        openPicker(result, call)
                    } else {
                        //返回重新获取权限
                        pickerMethodCall = call
                        pickerResult = result
                        ActivityCompat.requestPermissions(
                            this, requiredPermissions.toTypedArray(), 4113
                        )
                    }
                }
                "uploadImage" -> {
                    val arguments = call.arguments as HashMap<String, String>
                    val filePath = arguments["filePath"]
                    // The upload starts only when "filePath" is present, and the uploader is given
                    // result so that it answers the call.
                    filePath?.let {
                        MediaUploader.uploadFile(this, it, result, "image", true)
                    }
                }
                "uploadFilesList" -> {
                    val arguments = call.arguments as MutableList<HashMap<String, Any>>
                    MediaUploader.uploadMedia(this, arguments, result, uploadProgressSink)
                }
            }
        }

    }

    private fun setupUploadProgressChannel(messenger: BinaryMessenger) {
        uploadProgressChannel =
            EventChannel(messenger, "com.bh.aimeng.UploadFileEventChannel")
        uploadProgressChannel.setStreamHandler(object : EventChannel.StreamHandler {
            override fun onListen(args: Any?, eventSink: EventChannel.EventSink?) {
                // Stored for later upload calls. onCancel leaves the last sink in place.
                uploadProgressSink = eventSink
                Log.e("MainActivity", "onListen: " + args + "--" + eventSink)
            }

            override fun onCancel(arguments: Any?) {
                Log.e("MainActivity", "onCancel: " + arguments)
            }
        })

    }

    /**
     * The "type" argument picks the mode: 0 is multiple images, 1 is multiple videos, and 2 is a
     * single image with the camera button. Any other value opens videos with the camera button and
     * multiple selection. "photoNum" caps both the image count and the video count.
     */
    private fun openPicker(result: MethodChannel.Result, call: MethodCall) {
        val argument = call.arguments as HashMap<String, Any>
        val type = argument["type"] as Int
        val photoNum = argument["photoNum"] as Int
        val showType = if ((0 == type) || (2 == type)) {
            PictureMimeType.ofImage()//图片
        } else {
            PictureMimeType.ofVideo()//视频
        }
        val isCamera = !((0 == type) || (1 == type))
        val selectionMode: Int = if (2 == type) {
            PictureConfig.SINGLE
        } else {
            PictureConfig.MULTIPLE
        }
        PictureSelector.create(this)
            .openGallery(showType)
            .loadImageEngine(PickerImageEngine.createEngine())
            .selectionMode(selectionMode)
            .maxSelectNum(photoNum)
            .maxVideoSelectNum(photoNum)
            .isCamera(isCamera)
            .forResult(object : OnResultCallbackListener<LocalMedia?> {
                override fun onResult(medias: MutableList<LocalMedia?>?) {
                    // Stored in a field because the trimmer path answers later, from
                    // onActivityResult under 4114.
                    chooseResult = result
                    if (medias != null) {
                        when (type) {
                            0, 2 -> {
                                replyWithMedia(medias, chooseResult)
                            }
                            1 -> {
                                // Only the first pick decides whether trimming is needed. Its
                                // duration is compared against 15 * 1000, so 20000 goes to
                                // VideoTrimmerActivity, while 10000 is returned as picked.
                                val localMedia: LocalMedia? = medias[0]
                                val duration = localMedia!!.duration
                                if (duration > 15 * 1000) {
                                    Intent(this@MainActivity, VideoTrimmerActivity::class.java)
                                        .also {
                                            it.putExtra("video-file-path", localMedia.realPath)
                                            // The trimmer's output comes back under 4114 and is
                                            // answered there.
                                            startActivityForResult(it, 4114)
                                        }
                                } else {
                                    replyWithMedia(medias, chooseResult)
                                }

                            }
                        }
                    }
                }

                override fun onCancel() {
                    // Closed without a pick: the Dart call still gets its answer, an empty list.
                    replyWithMedia(emptyList(), result)
                }
            })
    }

    /**
     * Turns each pick into a map with a single "path" key holding realPath. Two picks give [{path:
     * a}, {path: b}] and an empty list gives []. Items must be non-null, because the !! throws on
     * null.
     */
    private fun replyWithMedia(result: List<LocalMedia?>, chooseResult: MethodChannel.Result) {
        val mapList = mutableListOf<Map<String, String>>()
        result.forEach {
            val map = mutableMapOf<String, String>()
            map["path"] = it!!.realPath
            mapList.add(map)
        }
        chooseResult.success(mapList)
    }


    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // A cancelled result is ignored for every request code but 4104: a settings screen always
        // returns RESULT_CANCELED. A closed camera or trimmer still answers its Dart call, with
        // nothing.
        if (resultCode == Activity.RESULT_CANCELED && requestCode != 4104) {
            if (requestCode == 4112) takePhotoResult?.success(null)
            if (requestCode == 4114) replyWithMedia(emptyList(), chooseResult)
            return
        }
        //设置界面，更新按钮
        if (requestCode == 4104) {
            // Sends the current enabled flag so the Dart button matches the setting just visited.
            notificationChannel?.invokeMethod("refreshButton", PermissionUtil.areNotificationEnabled(context))
        } else if (requestCode == 4112) {
            //拍照获取相片
            if (resultCode == Activity.RESULT_OK) {
                // Replies only on RESULT_OK with a "path" extra. The map carries that path and the
                // "type" extra, which defaults to 0.
                if (data != null && data.getStringExtra("path") != null) {
                    takePhotoResult?.success(mutableMapOf<String, Any?>().also {
                        it["path"] = data.getStringExtra("path")
                        it["type"] = data.getIntExtra("type", 0)
                    })
                }
            }
        } else if (requestCode == 4114) {
            // The trimmed file's path is wrapped in a LocalMedia so the reply has the same
            // list-of-path-maps shape as an untrimmed pick.
            val localMedia = LocalMedia()
            localMedia.realPath = data?.getStringExtra("path")
            val asList = listOf(localMedia)
            replyWithMedia(asList, chooseResult)
        }
    }

    override fun onRequestPermissionsResult(
        requestCode: Int, permissions: Array<out String>, grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // For 4105, Dart receives the current READ_PHONE_STATE grant as "requestFinish". For 4113
        // the album opens once every permission is granted; else the album call gets an empty list.
        when (requestCode) {
            4105 -> {
                // Sent whatever the outcome of the dialog, with the grant state read again at this
                // point.
                phoneStateControlChannel?.invokeMethod(
                    "requestFinish", hasReadPhoneStatePermission()
                )
            }
            4113 -> {
                if (MediaUtils.hasPermissions(this, requiredPermissions)) {
                    //授权之后重新打开相册
                    openPicker(pickerResult, pickerMethodCall)
                } else {
                    // A refusal also shows a short toast before the empty reply.
                    Toast.makeText(
                        this, "您拒绝路部分必要的应用权限，请授予权限", Toast.LENGTH_SHORT
                    ).show()
                    replyWithMedia(emptyList(), pickerResult)
                }
            }
            else -> {
            }
        }
    }
}

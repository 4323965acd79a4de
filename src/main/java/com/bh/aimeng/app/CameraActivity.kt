/*
 * Opens PictureSelector's camera for a photo or a video as soon as the activity is created, and
 * turns its callback into an activity result for the caller. PickerImageEngine supplies the image
 * loading.
 */
package com.bh.aimeng.app

import android.content.Intent
import android.os.Bundle

import androidx.appcompat.app.AppCompatActivity

import com.luck.picture.lib.PictureSelector
import com.luck.picture.lib.config.PictureMimeType
import com.luck.picture.lib.entity.LocalMedia
import com.luck.picture.lib.listener.OnResultCallbackListener

import util.PickerImageEngine

/**
 * Takes a photo or a video with PictureSelector's camera and finishes with its "path" and "type"
 * (0 photo, 1 video); cancelling finishes with RESULT_CANCELED.
 */
class CameraActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A recreated activity has a saved state, so it does not open the camera a second time.
        if (savedInstanceState != null) return
        PictureSelector.create(this)
            .openCamera(PictureMimeType.ofAll())
            .loadImageEngine(PickerImageEngine.createEngine())
            .forResult(object : OnResultCallbackListener<LocalMedia?> {
                override fun onResult(medias: MutableList<LocalMedia?>?) {
                    // A null or empty list is treated like a cancel.
                    val media = medias?.firstOrNull() ?: return onCancel()
                    // The type comes from the media's MIME type, so for example a video/mp4 file
                    // gives 1.
                    val type = if (PictureMimeType.isHasVideo(media.mimeType)) 1 else 0
                    setResult(RESULT_OK, Intent().putExtra("path", media.realPath).putExtra("type", type))
                    finish()
                }

                override fun onCancel() {
                    setResult(RESULT_CANCELED)
                    finish()
                }
            })
    }
}

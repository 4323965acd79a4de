/*
 * onCreate reads the video's duration to bound the SeekBar, so a full clip always fits, and the
 * SeekBar's progress is the start in whole seconds. confirm hands trim to a background thread,
 * which writes the clip and then returns the result, or shows a toast, on the UI thread. videoPath
 * and seekStart are set in onCreate and read by everything after it.
 */
package trimmer

import android.content.Intent
import android.media.MediaCodec
import android.media.MediaExtractor
import android.media.MediaFormat
import android.media.MediaMuxer
import android.os.Bundle
import android.widget.Button
import android.widget.SeekBar
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity

import com.bh.aimeng.app.R

import java.io.File
import java.io.IOException
import java.nio.ByteBuffer

import kotlin.concurrent.thread

/**
 * Cuts a clip of CLIP_SECONDS out of the video at "video-file-path": the user picks the start
 * second on the SeekBar and confirms; the clip is copied with MediaExtractor and MediaMuxer into a
 * new .mp4 in the cache folder, and the activity finishes with its "path".
 */
class VideoTrimmerActivity : AppCompatActivity() {

    companion object {
        private const val CLIP_SECONDS = 15
        /**
         * MediaExtractor and MediaMuxer time everything in microseconds.
         */
        private const val MICROS = 1_000_000L
    }

    private lateinit var videoPath: String
    private lateinit var seekStart: SeekBar

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_video_trimmer)
        // The caller must pass this extra, or the !! throws.
        videoPath = intent.getStringExtra("video-file-path")!!
        val tvStart = findViewById<TextView>(R.id.tv_start)
        seekStart = findViewById(R.id.seek_start)
        seekStart.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
                tvStart.text = getString(R.string.trim_start, progress)
            }

            override fun onStartTrackingTouch(seekBar: SeekBar) {
            }

            override fun onStopTrackingTouch(seekBar: SeekBar) {
            }
        })
        // The listener fires only on changes, so the label for 0 is set here.
        tvStart.text = getString(R.string.trim_start, 0)
        // A 40-second video gives max 25, so a start at 25 still ends at 40. A video shorter than
        // 15 seconds gives 0.
        seekStart.max = maxOf(0, (durationUs() / MICROS).toInt() - CLIP_SECONDS)
        findViewById<Button>(R.id.btn_confirm).setOnClickListener { confirm() }
    }

    private fun durationUs(): Long {
        val extractor = MediaExtractor()
        try {
            extractor.setDataSource(videoPath)
            return (0 until extractor.trackCount).maxOf {
                extractor.getTrackFormat(it).getLong(MediaFormat.KEY_DURATION)
            }
        } finally {
            extractor.release()
        }
    }

    private fun confirm() {
        // For example, progress 7 gives 7,000,000 µs, and the clip ends at 22,000,000 µs.
        val startUs = seekStart.progress * MICROS
        thread {
            try {
                val clip = trim(startUs, startUs + CLIP_SECONDS * MICROS)
                runOnUiThread {
                    setResult(RESULT_OK, Intent().putExtra("path", clip.path))
                    finish()
                }
            } catch (e: IOException) {
                runOnUiThread { Toast.makeText(this, R.string.trim_failed, Toast.LENGTH_SHORT).show() }
            }
        }
    }

    /** Copies each track's samples from startUs up to endUs, one track after another. */
    private fun trim(startUs: Long, endUs: Long): File {
        val clip = File(cacheDir, "trim_${System.currentTimeMillis()}.mp4")
        val extractor = MediaExtractor()
        val muxer = MediaMuxer(clip.path, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4)
        try {
            extractor.setDataSource(videoPath)
            // All tracks must be added before start, and the muxer index at position i belongs to
            // extractor track i.
            val muxerTracks = (0 until extractor.trackCount).map { muxer.addTrack(extractor.getTrackFormat(it)) }
            muxer.start()
            val buffer = ByteBuffer.allocate(1 shl 20)
            val info = MediaCodec.BufferInfo()
            muxerTracks.forEachIndexed { track, muxerTrack ->
                extractor.selectTrack(track)
                // Seeking to the previous sync sample lets the clip begin on a keyframe, which can
                // lie before startUs.
                extractor.seekTo(startUs, MediaExtractor.SEEK_TO_PREVIOUS_SYNC)
                while (true) {
                    val size = extractor.readSampleData(buffer, 0)
                    val sampleTime = extractor.sampleTime
                    if (size < 0 || sampleTime >= endUs) break
                    // Times are shifted to the clip's start. With startUs at 7,000,000, a sample
                    // at 7,040,000 µs becomes 40,000, and a keyframe at 6,500,000 is clamped to 0.
                    info.set(0, size, maxOf(0, sampleTime - startUs), extractor.sampleFlags)
                    muxer.writeSampleData(muxerTrack, buffer, info)
                    extractor.advance()
                }
                extractor.unselectTrack(track)
            }
            muxer.stop()
        } finally {
            muxer.release()
            extractor.release()
        }
        return clip
    }
}

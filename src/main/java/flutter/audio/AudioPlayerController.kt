/*
 * Connects a Flutter app to a music playback service. Dart calls on a method channel load an
 * album, play, pause, seek, skip, set repeat or stop, and playback changes flow back to Dart as
 * maps on an event sink. A single controller instance owns one service connection at a time.
 * loadAudio saves the album and creates that connection through connect(), and the connection
 * observer then starts the chosen track. LiveData observers cache the latest playback state and
 * emit state events, while a main-thread handler loop estimates the position each second and emits
 * progress events. Each event map carries a type key: 0 track info, 1 buffering, 2 progress, 3
 * player state.
 */
package flutter.audio

import android.annotation.SuppressLint
import android.content.ComponentName
import android.content.Context
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.support.v4.media.MediaMetadataCompat
import android.support.v4.media.MediaMetadataCompat.METADATA_KEY_DURATION
import android.support.v4.media.MediaMetadataCompat.METADATA_KEY_MEDIA_ID
import android.support.v4.media.MediaMetadataCompat.METADATA_KEY_TITLE
import android.support.v4.media.session.MediaControllerCompat
import android.support.v4.media.session.PlaybackStateCompat
import android.util.Log
import android.util.SparseArray

import androidx.lifecycle.Observer
import androidx.lifecycle.MutableLiveData

import com.example.android.uamp.media.MusicService
import com.example.android.uamp.model.Album
import com.example.android.uamp.model.MusicContentVOSDTO

import app.music.player.common.connection.MusicServiceConnection
import app.music.player.common.connection.PlaybackDefaults
import app.music.player.common.storage.AlbumStorage
import com.google.gson.Gson

import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodChannel

import java.util.HashMap

class AudioPlayerController private constructor(
    val context: Context,
    private val messenger: BinaryMessenger,
    val eventSink: EventChannel.EventSink?
) {

    companion object {
        /**
         * The annotation silences the static-context lint check. The single instance keeps the
         * Context it was created with in this field for as long as the class is loaded.
         */
        @SuppressLint("StaticFieldLeak")
        private var instance: AudioPlayerController? = null

        /**
         * Creates the controller on the first call only. Later calls return that same instance and
         * ignore their arguments, so a different eventSink passed later is never used. The return
         * type is nullable, but after the assignment above the value is never null.
         */
        fun getInstance(
            context: Context,
            binaryMessenger: BinaryMessenger,
            eventSink: EventChannel.EventSink?
        ): AudioPlayerController? {
            if (instance == null) {
                instance = AudioPlayerController(context, binaryMessenger, eventSink)
            }
            return instance
        }

        //播放状态映射
        private val stateMap = SparseArray<String>().apply {
            append(PlaybackStateCompat.STATE_NONE, "STATE_NONE")
            append(PlaybackStateCompat.STATE_STOPPED, "STATE_STOPPED")
            append(PlaybackStateCompat.STATE_PLAYING, "STATE_PLAYING")
            append(PlaybackStateCompat.STATE_PAUSED, "STATE_PAUSED")
            append(PlaybackStateCompat.STATE_FAST_FORWARDING, "STATE_FAST_FORWARDING")
            append(PlaybackStateCompat.STATE_REWINDING, "STATE_REWINDING")
            append(PlaybackStateCompat.STATE_BUFFERING, "STATE_BUFFERING")
            append(PlaybackStateCompat.STATE_ERROR, "STATE_ERROR")
            append(PlaybackStateCompat.STATE_CONNECTING, "STATE_CONNECTING")
            append(PlaybackStateCompat.STATE_SKIPPING_TO_PREVIOUS, "STATE_SKIPPING_TO_PREVIOUS")
            append(PlaybackStateCompat.STATE_SKIPPING_TO_NEXT, "STATE_SKIPPING_TO_NEXT")
            append(
                PlaybackStateCompat.STATE_SKIPPING_TO_QUEUE_ITEM,
                "STATE_SKIPPING_TO_QUEUE_ITEM"
            )
        }
    }

    /**
     * Maps a session state to the playerState codes sent to Dart: 0 error, 1 buffering, 2 playing,
     * 3 paused, 4 stopped, and -1 for anything else, such as none or connecting.
     * playbackStateObserver uses the same codes in its own when block.
     */
    private fun PlaybackStateCompat.toPlayerState(): Int {
        return when (this.state) {
            PlaybackStateCompat.STATE_PLAYING -> 2
            PlaybackStateCompat.STATE_PAUSED -> 3
            PlaybackStateCompat.STATE_STOPPED -> 4
            PlaybackStateCompat.STATE_BUFFERING -> 1
            PlaybackStateCompat.STATE_ERROR -> 0
            else -> -1
        }
    }

    /**
     * Null until the first loadAudio and again after stopAudio. Other commands reach it through
     * getActiveTransportControls or togglePlayback, which return nothing while it is null.
     */
    private var connection: MusicServiceConnection? = null

    /**
     * Bound to the main looper, so progress ticks run on the same thread as the LiveData observer
     * callbacks and read the playbackState they write.
     */
    private val handler = Handler(Looper.getMainLooper())

    /**
     * Cached state written by both observers and read by every progress tick. It holds the empty
     * default until the first observer call.
     */
    private var playbackState: PlaybackStateCompat = PlaybackDefaults.emptyPlaybackState()

    //当前播放的专辑数据
    private var album: Album? = null
    /**
     * Kept as a string and compared both with the session media id and with album ids through
     * toString(). loadAudio sets it and connectObserver reads it.
     */
    private var musicId: String? = null

    private val playbackStateObserver: Observer<PlaybackStateCompat> =
        object : Observer<PlaybackStateCompat> {
            // Runs on every playback state change of the observed connection. It emits a type 0
            // track event while playing and a type 1 event while buffering. Then, in every case,
            // it sends a type 3 event with the code chosen below, which stays -1 for any state
            // outside the five handled ones.
            override fun onChanged(it: PlaybackStateCompat?) {
                playbackState = it ?: PlaybackDefaults.emptyPlaybackState()
                val metadata = (connection?.nowPlaying()?.value ?: PlaybackDefaults.nothingPlaying())
                var state = -1
                this@AudioPlayerController.log("playbackStateObserver ${playbackState.state}")
                when (playbackState.state) {
                    PlaybackStateCompat.STATE_STOPPED -> {
                        state = 4
                    }
                    PlaybackStateCompat.STATE_PAUSED -> {
                        state = 3
                    }
                    PlaybackStateCompat.STATE_PLAYING -> {
                        eventSink?.success(
                            hashMapOf(
                                "type" to 0,
                                "musicId" to (metadata.getString(METADATA_KEY_MEDIA_ID)?.toInt() ?: 0),
                                "title" to (metadata.getString(METADATA_KEY_TITLE) ?: ""),
                                "totalTime" to (metadata.getLong(METADATA_KEY_DURATION) / 1000).toDouble(),
                                "playerState" to 2
                            )
                        )
                        state = 2
                    }

                    PlaybackStateCompat.STATE_BUFFERING -> {
                        // progress is the buffered share of the track: 30000 ms buffered of a
                        // 120000 ms duration gives 0.25.
                        eventSink?.success(
                            hashMapOf(
                                "type" to 1,
                                "progress" to playbackState.bufferedPosition.toDouble() / metadata.getLong(
                                    METADATA_KEY_DURATION
                                ),
                                "playerState" to 1
                            )
                        )
                        state = 1
                    }
                    PlaybackStateCompat.STATE_ERROR -> {
                        state = 0
                    }
                }

                this@AudioPlayerController.log("\u53d1\u9001\u64ad\u653e\u72b6\u6001\uff1a$state")
                //发送事件状态
                eventSink?.success(
                    hashMapOf(
                        "type" to 3,
                        "playerState" to state
                    )
                )
            }
        }

    private val metadataObserver: Observer<MediaMetadataCompat> =
        object : Observer<MediaMetadataCompat> {
            // Only refreshes the cached playbackState from the connection when the metadata
            // changes, so the next progress tick reads a current value. It sends no event itself.
            override fun onChanged(metadata: MediaMetadataCompat?) {
                //设置播放状态
                playbackState = connection?.playbackState()?.value ?: PlaybackDefaults.emptyPlaybackState()

                metadata ?: PlaybackDefaults.nothingPlaying()
            }
        }


    /**
     * Last position, in ms, sent in a type 2 event. The loop compares against it so that progress
     * is sent only when the position has moved. loadAudio resets it to 0 when switching tracks, so
     * the new track's first position is reported.
     */
    private val lastPosition = MutableLiveData<Long>().apply {
        value = 0L
    }

    /**
     * 连接状态变化时调用，连接成功后播放当前音频
     */
    private val connectObserver: Observer<Boolean> = object : Observer<Boolean> {
        // Plays musicId as it stands when the connection reports true, which is why loadAudio sets
        // musicId before calling connect(). Null or false values return without action.
        override fun onChanged(isConnected: Boolean?) {
            this@AudioPlayerController.log("connectStatus:$isConnected,currentId:$musicId")
            if (isConnected != true) return


            //连接成功
            connection?.let {
                val transportControls = it.transportControls()
                //如果已经连接,就播放这条音频
                transportControls.playFromMediaId(musicId, null)
            }
        }
    }

    /**
     * 找到音频在专辑列表中的下标，找不到时为0
     */
    private fun findMusicIndex(musicId: String?, album: Album): Long {
        // Linear scan by id string, where the first match wins. With ids 11, 12 and 13 and musicId
        // "13", the result is 2. An unknown or null musicId gives 0, the first track.
        var index = 0L
        for (i in 0 until album.musicContentVOS.size) {
            if (album.musicContentVOS[i].id.toString() == musicId) {
                index = i.toLong()
                break
            }
        }
        return index
    }


    /**
     * 输出调试日志
     */
    private fun log(msg: Any?) {
        // Every message from this controller goes to the error log under one tag.
        Log.e("AudioMethodChannel", "showLog: $msg")
    }

    /**
     * Schedules one tick 1000 ms ahead on the main handler and returns the result of postDelayed.
     * Each tick reschedules itself. A tick estimates the position, reads the duration, and sends a
     * type 2 event only if the position differs from lastPosition.
     */
    private fun postProgressUpdate(): Boolean {
        return handler.postDelayed(object : Runnable {
            override fun run() {
                val state = playbackState
                // While playing: a position of 10000 ms last updated at elapsed time 50000 ms,
                // read at 52000 ms with speed 1.0, gives 12000 ms. In any other state the stored
                // position is used as is, so a paused track stops producing events after one tick.
                val musicCurrenTime = when {
                    state.state == PlaybackStateCompat.STATE_PLAYING -> {
                        // Calculate the elapsed time between the last position update and now and unless
                        // paused, we can assume (delta * speed) + current position is approximately the
                        // latest position.
                        val timeDelta = SystemClock.elapsedRealtime() - state.lastPositionUpdateTime
                        (state.position + timeDelta * state.playbackSpeed).toLong()
                    }
                    else -> state.position
                }

                //音频总长时间(ms)
                val mediaMetadata = connection?.nowPlaying()?.value ?: PlaybackDefaults.nothingPlaying()
                val totalTime = mediaMetadata.getLong(METADATA_KEY_DURATION)

                log("\u5f53\u524d\uff1a$musicCurrenTime   \u603b\u957f\uff1a$totalTime  ${lastPosition.value}")

                val currentPosition = lastPosition.value

                // A null value only occurs if the LiveData is cleared. Otherwise an unchanged
                // position skips the event entirely.
                if (currentPosition == null || currentPosition != musicCurrenTime) {
                    lastPosition.value = musicCurrenTime

                    // currentTime and totalTime are whole seconds after Long division, while
                    // progress keeps the exact ratio. For example, 12500 ms of 200000 ms sends
                    // currentTime 12.0 and progress 0.0625. playerState is read from the
                    // connection rather than from the cached state.
                    val progress = musicCurrenTime.toDouble() / totalTime
                    //发送事件状态
                    eventSink?.success(
                        hashMapOf(
                            "type" to 2,
                            "currentTime" to (musicCurrenTime / 1000).toDouble(),
                            "totalTime" to (mediaMetadata.getLong(METADATA_KEY_DURATION) / 1000)
                                .toDouble(),
                            "progress" to progress,
                            "playerState" to ((connection?.playbackState()?.value
                                ?: PlaybackDefaults.emptyPlaybackState()).toPlayerState())
                        )
                    )
                }

                // The runnable posts itself again, so a chain ticks about once a second for the
                // life of the process. Each connect() call replaces it with a new chain.
                postProgressUpdate()
            }

        }, 1000L)
    }

    /**
     * Returns the controls only when a connection exists and its state is playing, buffering or
     * paused, and null otherwise. As a result, seek, skip, repeat and playOneMusic calls are
     * dropped without notice until a track is prepared.
     */
    private fun getActiveTransportControls(): MediaControllerCompat.TransportControls? {
        var transportControls: MediaControllerCompat.TransportControls? = null
        val stateModel = connection
        stateModel?.let {
            transportControls = it.transportControls()
            val state = it.playbackState().value
            val playing =
                state != null && (state.state == PlaybackStateCompat.STATE_PLAYING || state.state == PlaybackStateCompat.STATE_BUFFERING || state.state == PlaybackStateCompat.STATE_PAUSED)
            if (!playing)
                transportControls = null
        }

        return transportControls
    }

    /**
     * Builds a new service connection, observes its three LiveData streams with no owner, and then
     * restarts the progress loop. Ticks read the connection field, so they use the new connection
     * once it is assigned at the end.
     */
    private fun connect() {
        //开启服务
        val stateModel =
            MusicServiceConnection(context, ComponentName(context.applicationContext, MusicService::class.java))

        stateModel.let {
            it.playbackState().observeForever(playbackStateObserver)
            it.nowPlaying().observeForever(metadataObserver)
            it.connectionState().observeForever(connectObserver)
        }

        // One progress loop at a time: the previous connection's loop is removed first.
        handler.removeCallbacksAndMessages(null)
        // removeCallbacksAndMessages(null) clears every pending post on this handler, and the
        // progress loop is the only thing posted to it.
        postProgressUpdate()

        connection = stateModel
    }

    /**
     * Uses the same gate as getActiveTransportControls. It then pauses when playing or buffering.
     * When paused, it plays only if the state's actions allow it. For example, a paused state
     * whose actions contain ACTION_PLAY_PAUSE but not ACTION_PLAY still plays.
     */
    private fun togglePlayback() {
        var transportControls: MediaControllerCompat.TransportControls? = null
        val stateModel = connection
        stateModel?.let {
            transportControls = it.transportControls()
            val state = it.playbackState().value
            val playing =
                state != null && (state.state == PlaybackStateCompat.STATE_PLAYING || state.state == PlaybackStateCompat.STATE_BUFFERING || state.state == PlaybackStateCompat.STATE_PAUSED)
            if (!playing)
                transportControls = null
        }

        //播放或者暂停
        if (transportControls == null) return
        stateModel?.playbackState()?.value?.let {

            val playing = it.state == PlaybackStateCompat.STATE_PLAYING
                    || it.state == PlaybackStateCompat.STATE_BUFFERING

            if (playing) {
                transportControls?.pause()
            } else {
                val canPlay =
                    it.actions and PlaybackStateCompat.ACTION_PLAY != 0L || (it.actions and PlaybackStateCompat.ACTION_PLAY_PAUSE != 0L && it.state == PlaybackStateCompat.STATE_PAUSED)
                if (canPlay) {
                    transportControls?.play()
                }
            }
        }
    }


    private var methodChannel: MethodChannel? = null

    /**
     * Must be called after getInstance for Dart calls to reach this controller. Every branch below
     * ends by answering the result.
     */
    fun registerMethodChannel() {
        methodChannel = MethodChannel(messenger, "com.bh.aimeng.AudioMannagerChannel")
        methodChannel!!.setMethodCallHandler(MethodChannel.MethodCallHandler { call, result ->
            when (call.method) {
                "loadAudio" -> {
                    // Expects a map with an optional string musicId and a data map. The data map
                    // is serialised to JSON and parsed back by Gson to build an Album.
                    val map = call.arguments as HashMap<String, Any?>

                    musicId = map["musicId"] as String?

                    val dataMap = map["data"] as HashMap<String, Any?>
                    album = Gson().fromJson(Gson().toJson(dataMap), Album::class.java)

                    // A missing or empty album ends the call with nothing changed. Otherwise a
                    // missing or empty musicId falls back to the first track's id.
                    if (album != null && album!!.musicContentVOS.size != 0) {
                        if (musicId.isNullOrEmpty()) {
                            musicId = album!!.musicContentVOS[0].id.toString()
                        }
                        log("获取到到ID：$musicId")
                        // Read before any save below, so this is the album stored by the previous
                        // load. It tells a reload of the same album apart from a new one.
                        val storedAlbum = AlbumStorage.loadAlbum(context)

                        // First load: with no connection yet, the album is saved and connect()
                        // starts the service, and connectObserver plays musicId once connected.
                        // The early return answers the call here.
                        if (connection == null) {
                            AlbumStorage.saveAlbum(context, album!!)
                            connect()
                            return@MethodCallHandler result.success(null)
                        }

                        // Same album id as the stored one. If a track is prepared (playing,
                        // buffering or paused), the session is reused. Otherwise the old
                        // connection is dropped and rebuilt, so musicId plays on a fresh
                        // connection.
                        if (storedAlbum != null && storedAlbum.id == album!!.id) {
                            /**
                             * 已经有数据
                             */
                            val connection = connection ?: return@MethodCallHandler result.success(null)

                            val metadata = connection.nowPlaying().value
                            val transportControls = connection.transportControls()
                            val playbackState =
                                connection.playbackState().value ?: PlaybackDefaults.emptyPlaybackState()

                            val playing =
                                playbackState.state == PlaybackStateCompat.STATE_BUFFERING
                                        || playbackState.state == PlaybackStateCompat.STATE_PLAYING

                            val isPrepared =
                                playing || playbackState.state == PlaybackStateCompat.STATE_PAUSED

                            val hasPlay = playbackState.actions and
                                    PlaybackStateCompat.ACTION_PLAY != 0L

                            val hasPlayPause = playbackState.actions and
                                    PlaybackStateCompat.ACTION_PLAY_PAUSE != 0L

                            val canPlay =
                                hasPlay || (hasPlayPause && playbackState.state == PlaybackStateCompat.STATE_PAUSED)

                            if (isPrepared) {
                                val isCurrentPlay =
                                    metadata?.getString(METADATA_KEY_MEDIA_ID) == musicId //当前与播放id是不是相同

                                // A different track of the same album: skip to its index in the
                                // album list, reset lastPosition, and start playback if it is
                                // paused and play is allowed.
                                if (!isCurrentPlay) {
                                    transportControls.skipToQueueItem(
                                        findMusicIndex(
                                            musicId!!,
                                            album!!
                                        )
                                    )
                                    lastPosition.value = 0L
                                    if (!playing && canPlay) {
                                        transportControls.play()
                                    }
                                } else {
                                    // The requested track is already current, so its info is sent
                                    // again as a type 0 event with the live playerState, and a
                                    // paused track is resumed.
                                    val metadata = connection.nowPlaying().value ?: PlaybackDefaults.nothingPlaying()
                                    eventSink?.success(
                                        hashMapOf(
                                            "type" to 0,
                                            "musicId" to (metadata.getString(METADATA_KEY_MEDIA_ID)?.toInt()
                                                ?: 0),
                                            "title" to (metadata.getString(METADATA_KEY_TITLE) ?: ""),
                                            "totalTime" to (metadata.getLong(METADATA_KEY_DURATION) / 1000)
                                                .toDouble(),
                                            "playerState" to
                                                    (connection.playbackState().value
                                                        ?: PlaybackDefaults.emptyPlaybackState()).toPlayerState()
                                        )
                                    )
                                    if (!playing && canPlay) {
                                        transportControls.play()
                                    }
                                }
                            } else {
                                //如果没有开始播放,停掉播放时的状态数据
                                connection.disconnect()
                                this@AudioPlayerController.connection = null
                                // 保存音频组到本地
                                AlbumStorage.saveAlbum(context, album!!)
                                connect()
                            }

                        } else {
                            /**
                             * 没有数据或专辑不同
                             */
                            val connection = connection ?: return@MethodCallHandler result.success(null)

                            val metadata = connection.nowPlaying().value
                            val transportControls = connection.transportControls()
                            val playbackState =
                                connection.playbackState().value ?: PlaybackDefaults.emptyPlaybackState()

                            val isPrepared =
                                playbackState.state == PlaybackStateCompat.STATE_BUFFERING
                                        || playbackState.state == PlaybackStateCompat.STATE_PLAYING
                                        || playbackState.state == PlaybackStateCompat.STATE_PAUSED

                            val playing =
                                playbackState.state == PlaybackStateCompat.STATE_BUFFERING
                                        || playbackState.state == PlaybackStateCompat.STATE_PLAYING

                            val canPlay =
                                playbackState.actions and PlaybackStateCompat.ACTION_PLAY != 0L
                                        || (playbackState.actions and PlaybackStateCompat.ACTION_PLAY_PAUSE != 0L
                                        && playbackState.state == PlaybackStateCompat.STATE_PAUSED)

                            // A new or never-stored album always saves the album and rebuilds the
                            // connection. When a track is prepared, stop is also sent on the old
                            // connection's controls.
                            if (isPrepared) {
                                connection.disconnect()
                                this@AudioPlayerController.connection =
                                    null
                                transportControls.stop()
                                AlbumStorage.saveAlbum(context, album!!)
                                connect()
                            } else {
                                connection.disconnect()
                                this@AudioPlayerController.connection =
                                    null
                                // 保存音频组到本地
                                AlbumStorage.saveAlbum(context, album!!)
                                connect()
                            }
                        }
                    }
                }
                "seekToTime" -> {
                    val map = call.arguments as HashMap<String, Any?>
                    // seekTime arrives in seconds as a Double and is sent in ms, so 12.5 becomes
                    // 12500. The seek only happens while a track is prepared.
                    val seekTime = map["seekTime"] as Double
                    getActiveTransportControls()?.seekTo((seekTime * 1000).toLong())
                }
                "playAudio", "paueAudio" -> {
                    // Both method names toggle, so the effect depends on the current state, not on
                    // which name Dart used.
                    togglePlayback()
                }
                "lastAudio" -> {
                    getActiveTransportControls()?.skipToPrevious()
                }
                "nextAudio" -> {
                    getActiveTransportControls()?.skipToNext()
                }
                "setRepeatMode" -> {
                    val map = call.arguments as HashMap<String, Any?>
                    val repeatMode = map["repeatMode"]
                    // A repeatMode of 1 selects repeat all. Any other value, including a missing
                    // one, selects repeat one.
                    getActiveTransportControls()?.setRepeatMode(
                        if (repeatMode == 1)
                            PlaybackStateCompat.REPEAT_MODE_ALL
                        else PlaybackStateCompat.REPEAT_MODE_ONE
                    )
                }
                "playOneMusic" -> {
                    //播放当前的一个音频
                    val map = call.arguments as HashMap<String, Any?>
                    // The whole argument map is read as one track, and only its id is used, to
                    // find the index in the album set by loadAudio. This call therefore needs a
                    // prior loadAudio. An id not in the album skips to index 0.
                    val musicContent = Gson().fromJson(
                        Gson().toJson(map),
                        MusicContentVOSDTO::class.java
                    )
                    //播放单个音频
                    getActiveTransportControls()?.skipToQueueItem(
                        findMusicIndex(
                            musicContent.id.toString(),
                            album!!
                        )
                    )
                }
                "stopAudio" -> {
                    // stop() runs only in an active state, but connection is disconnected and
                    // cleared in every case. The progress loop keeps running on default values.
                    getActiveTransportControls()?.let {
                        it.stop()
                        //remove connection
                        connection?.disconnect()

                    } ?: connection?.disconnect()
                    this@AudioPlayerController.connection = null
                }
            }
            // Each call above is answered once it has run, so the awaiting Dart future completes.
            result.success(null)
        })
    }
}

/*
 * Owns a MediaPlayer and a MediaSessionCompat and drives one through the other. Session callbacks
 * pick a track index in queue, playTrack prepares that track asynchronously, and the player's
 * listeners start it and report completion or errors. Every change is published as a
 * PlaybackStateCompat. The queue is rebuilt from RemoteJsonSource each time a track is played by
 * media ID, and the prepared flag guards every call that needs a prepared player.
 */
package com.example.android.uamp.media

import android.media.MediaPlayer
import android.os.Bundle
import android.os.SystemClock
import android.support.v4.media.MediaBrowserCompat.MediaItem
import android.support.v4.media.MediaMetadataCompat
import android.support.v4.media.session.MediaSessionCompat
import android.support.v4.media.session.PlaybackStateCompat

import androidx.media.MediaBrowserServiceCompat

import com.example.android.uamp.media.source.RemoteJsonSource

import java.io.IOException

import kotlin.coroutines.Continuation
import kotlin.coroutines.EmptyCoroutineContext
import kotlin.coroutines.startCoroutine

/**
 * Plays the stored album's tracks with MediaPlayer behind a MediaSessionCompat, which the app
 * reaches through a MediaBrowserCompat (MusicServiceConnection).
 */
class MusicService : MediaBrowserServiceCompat() {

    companion object {
        private const val ROOT_ID = "/"

        private const val ACTIONS = PlaybackStateCompat.ACTION_PLAY or
                PlaybackStateCompat.ACTION_PAUSE or
                PlaybackStateCompat.ACTION_PLAY_PAUSE or
                PlaybackStateCompat.ACTION_STOP or
                PlaybackStateCompat.ACTION_SEEK_TO or
                PlaybackStateCompat.ACTION_SKIP_TO_NEXT or
                PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS or
                PlaybackStateCompat.ACTION_SKIP_TO_QUEUE_ITEM or
                PlaybackStateCompat.ACTION_PLAY_FROM_MEDIA_ID or
                PlaybackStateCompat.ACTION_SET_REPEAT_MODE
    }

    private lateinit var mediaSession: MediaSessionCompat
    private lateinit var mediaSource: RemoteJsonSource
    private lateinit var player: MediaPlayer

    /**
     * Queue item IDs are the list indices, so one number serves as the index, the queue ID and the
     * active item ID.
     */
    private var queue: List<MediaMetadataCompat> = emptyList()
    private var current = 0
    /**
     * True only from the player's prepared callback until the next reset, stop or error.
     */
    private var prepared = false
    private var repeatMode = PlaybackStateCompat.REPEAT_MODE_NONE

    override fun onCreate() {
        super.onCreate()
        mediaSource = RemoteJsonSource(this)
        loadSource()
        player = MediaPlayer().apply {
            // Playback starts as soon as preparation ends, so every playTrack plays.
            setOnPreparedListener {
                prepared = true
                it.start()
                publishState(PlaybackStateCompat.STATE_PLAYING)
            }
            setOnCompletionListener { onTrackEnd() }
            setOnSeekCompleteListener {
                publishState(if (it.isPlaying) PlaybackStateCompat.STATE_PLAYING else PlaybackStateCompat.STATE_PAUSED)
            }
            // Returning true marks the error as handled, so MediaPlayer does not also call the
            // completion listener and move on to the next track.
            setOnErrorListener { _, _, _ ->
                prepared = false
                publishState(PlaybackStateCompat.STATE_ERROR)
                true
            }
        }
        mediaSession = MediaSessionCompat(this, "MusicService").apply {
            setCallback(SessionCallback())
            isActive = true
        }
        // Clients build their MediaControllerCompat from this token once they are connected.
        sessionToken = mediaSession.sessionToken
    }

    override fun onDestroy() {
        mediaSession.release()
        player.release()
        super.onDestroy()
    }

    override fun onGetRoot(clientPackageName: String, clientUid: Int, rootHints: Bundle?) =
        BrowserRoot(ROOT_ID, null)

    /**
     * Every parent ID gets the whole source as playable items. If the source is still loading,
     * detach lets whenReady send the result later, and a failed source sends null.
     */
    override fun onLoadChildren(parentId: String, result: Result<MutableList<MediaItem>>) {
        val sent = mediaSource.whenReady { initialized ->
            result.sendResult(
                if (initialized) mediaSource.map { MediaItem(it.description, MediaItem.FLAG_PLAYABLE) }
                    .toMutableList() else null
            )
        }
        if (!sent) result.detach()
    }

    /** The source is read again each time, as the stored album may have changed. */
    private fun loadSource() {
        // Starts the suspend load on the calling thread with no dispatcher. An exception from load
        // is rethrown from the continuation.
        suspend { mediaSource.load() }.startCoroutine(Continuation(EmptyCoroutineContext) { it.getOrThrow() })
    }

    private fun playTrack(index: Int) {
        // An index outside the queue is ignored, and the current track stays as it is.
        val track = queue.getOrNull(index) ?: return
        current = index
        prepared = false
        mediaSession.setMetadata(track)
        // reset returns the player to the idle state, the only state in which setDataSource is
        // accepted.
        player.reset()
        try {
            player.setDataSource(track.getString(MediaMetadataCompat.METADATA_KEY_MEDIA_URI))
            player.prepareAsync()
            publishState(PlaybackStateCompat.STATE_BUFFERING)
        } catch (e: IOException) {
            publishState(PlaybackStateCompat.STATE_ERROR)
        }
    }

    /** ONE replays the track, ALL wraps after the last one, NONE stops there. */
    private fun onTrackEnd() {
        // With three tracks and current at 2, REPEAT_MODE_NONE publishes STOPPED and
        // REPEAT_MODE_ALL plays index 0.
        when {
            repeatMode == PlaybackStateCompat.REPEAT_MODE_ONE -> playTrack(current)
            current + 1 < queue.size -> playTrack(current + 1)
            repeatMode == PlaybackStateCompat.REPEAT_MODE_ALL -> playTrack(0)
            else -> publishState(PlaybackStateCompat.STATE_STOPPED)
        }
    }

    private fun publishState(state: Int) {
        // Clients extrapolate the position from position, speed and update time. A paused or
        // buffering state therefore gets speed 0, which freezes the position.
        val position = if (prepared) player.currentPosition.toLong() else 0L
        val speed = if (state == PlaybackStateCompat.STATE_PLAYING) 1f else 0f
        mediaSession.setPlaybackState(
            PlaybackStateCompat.Builder()
                .setActions(ACTIONS)
                .setActiveQueueItemId(current.toLong())
                .setState(state, position, speed, SystemClock.elapsedRealtime())
                .build()
        )
    }

    private inner class SessionCallback : MediaSessionCompat.Callback() {
        override fun onPlayFromMediaId(mediaId: String?, extras: Bundle?) {
            loadSource()
            queue = mediaSource.toList()
            mediaSession.setQueue(queue.mapIndexed { index, track ->
                MediaSessionCompat.QueueItem(track.description, index.toLong())
            })
            // An unknown media ID gives -1, which becomes 0, so the first track plays.
            playTrack(queue.indexOfFirst { it.description.mediaId == mediaId }.coerceAtLeast(0))
        }

        override fun onSkipToQueueItem(id: Long) = playTrack(id.toInt())

        /**
         * Both skips wrap whatever the repeat mode is. With an empty queue they ask for index 0 or
         * -1, and playTrack ignores both.
         */
        override fun onSkipToNext() = playTrack(if (current + 1 < queue.size) current + 1 else 0)

        override fun onSkipToPrevious() = playTrack(if (current > 0) current - 1 else queue.size - 1)

        override fun onPlay() {
            // Without a prepared track, play and pause do nothing, and after onStop a new track
            // must be chosen.
            if (!prepared) return
            player.start()
            publishState(PlaybackStateCompat.STATE_PLAYING)
        }

        override fun onPause() {
            if (!prepared) return
            player.pause()
            publishState(PlaybackStateCompat.STATE_PAUSED)
        }

        override fun onStop() {
            player.stop()
            prepared = false
            publishState(PlaybackStateCompat.STATE_STOPPED)
        }

        /** The new position is published once the player has got there. */
        override fun onSeekTo(pos: Long) {
            if (prepared) player.seekTo(pos.toInt())
        }

        override fun onSetRepeatMode(repeatMode: Int) {
            this@MusicService.repeatMode = repeatMode
            mediaSession.setRepeatMode(repeatMode)
        }
    }
}

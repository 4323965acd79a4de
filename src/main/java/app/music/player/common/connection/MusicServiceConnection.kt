/*
 * Binds to a media browser service at construction and turns what its session reports into three
 * LiveData streams. The browser's connection callback builds a MediaControllerCompat from the
 * session token and registers controllerCallback on it. That callback then feeds the playback
 * state and the metadata. disconnect sets a flag that makes the callback unregister itself once
 * playback is idle. Callers must wait until connectionState reports true before they use
 * transportControls.
 */
package app.music.player.common.connection

import android.content.ComponentName
import android.content.Context
import android.support.v4.media.MediaBrowserCompat
import android.support.v4.media.MediaMetadataCompat
import android.support.v4.media.session.MediaControllerCompat
import android.support.v4.media.session.PlaybackStateCompat

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData

/**
 * Connects to the music service as soon as it is made, and shows the connection, the playback
 * state and the track playing as LiveData, each without a value until the service tells one.
 */
class MusicServiceConnection(context: Context, serviceComponent: ComponentName) {
    private val isConnected = MutableLiveData<Boolean>()
    private val playbackState = MutableLiveData<PlaybackStateCompat>()
    private val nowPlaying = MutableLiveData<MediaMetadataCompat>()

    /**
     * Set only in onConnected, and transportControls reads it, so calling transportControls before
     * the connection exists throws UninitializedPropertyAccessException.
     */
    private lateinit var mediaController: MediaControllerCompat

    private var disconnected = false

    private val controllerCallback = object : MediaControllerCompat.Callback() {
        override fun onPlaybackStateChanged(state: PlaybackStateCompat?) {
            // A null state is stored as STATE_NONE, so observers never receive null. The value is
            // set before the idle check so that the check sees the new state.
            playbackState.value = state ?: PlaybackDefaults.emptyPlaybackState()
            if (disconnected) leaveSessionWhenIdle()
        }

        override fun onMetadataChanged(metadata: MediaMetadataCompat?) {
            nowPlaying.value = metadata ?: PlaybackDefaults.nothingPlaying()
        }

        override fun onSessionDestroyed() {
            isConnected.value = false
        }
    }

    /**
     * Declared after the fields its callbacks use, because connect() is called while this
     * initializer runs.
     */
    private val mediaBrowser: MediaBrowserCompat = MediaBrowserCompat(
        context, serviceComponent, object : MediaBrowserCompat.ConnectionCallback() {
            override fun onConnected() {
                mediaController = MediaControllerCompat(context, mediaBrowser.sessionToken).apply {
                    registerCallback(controllerCallback)
                }
                isConnected.value = true
            }

            override fun onConnectionSuspended() {
                isConnected.value = false
            }

            override fun onConnectionFailed() {
                isConnected.value = false
            }
        }, null
    ).apply { connect() }

    fun connectionState(): LiveData<Boolean> = isConnected

    fun playbackState(): LiveData<PlaybackStateCompat> = playbackState

    fun nowPlaying(): LiveData<MediaMetadataCompat> = nowPlaying

    fun transportControls(): MediaControllerCompat.TransportControls = mediaController.transportControls

    /**
     * Unbinds from the service. The controller leaves the session once it is not playing, buffering
     * or paused, so the STOPPED state of a stop sent just before still arrives, and nothing after it.
     */
    fun disconnect() {
        mediaBrowser.disconnect()
        disconnected = true
        leaveSessionWhenIdle()
    }

    private fun leaveSessionWhenIdle() {
        // A null value, meaning no state was ever reported, counts as idle. Disconnecting before
        // onConnected leaves nothing to unregister.
        val state = playbackState.value?.state
        if (::mediaController.isInitialized && state != PlaybackStateCompat.STATE_PLAYING &&
            state != PlaybackStateCompat.STATE_BUFFERING && state != PlaybackStateCompat.STATE_PAUSED
        ) mediaController.unregisterCallback(controllerCallback)
    }
}

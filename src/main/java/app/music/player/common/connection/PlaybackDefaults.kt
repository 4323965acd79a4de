/*
 * Builds the values that MusicServiceConnection stores when the controller passes null for the
 * playback state or the metadata.
 */
package app.music.player.common.connection

import android.support.v4.media.MediaMetadataCompat
import android.support.v4.media.session.PlaybackStateCompat

/** What a connection reports before the session has told it anything. */
object PlaybackDefaults {
    /**
     * STATE_NONE at position 0 with speed 0, so a client extrapolating the position stays at 0.
     */
    fun emptyPlaybackState(): PlaybackStateCompat = PlaybackStateCompat.Builder()
        .setState(PlaybackStateCompat.STATE_NONE, 0, 0f)
        .build()

    fun nothingPlaying(): MediaMetadataCompat = MediaMetadataCompat.Builder()
        .putString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID, "")
        .putLong(MediaMetadataCompat.METADATA_KEY_DURATION, 0)
        .build()
}

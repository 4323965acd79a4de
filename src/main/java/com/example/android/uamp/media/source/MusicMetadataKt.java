/*
 * Copies a JsonMusic into a MediaMetadataCompat.Builder, filling both the raw track keys and the
 * display keys that media browsers show. The builder is modified in place and returned, so callers
 * may chain build() or further puts onto it.
 */
package com.example.android.uamp.media.source;

import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.MediaDescriptionCompat;
import android.support.v4.media.MediaMetadataCompat;

import java.util.concurrent.TimeUnit;

import kotlin.jvm.internal.Intrinsics;

public final class MusicMetadataKt {


    /**
     * Both arguments must be non-null; either null throws before any key is written.
     */
    public static final MediaMetadataCompat.Builder fillMetadata(MediaMetadataCompat.Builder builder, JsonMusic jsonMusic) {
        Intrinsics.checkParameterIsNotNull(builder, "$this$from");
        Intrinsics.checkParameterIsNotNull(jsonMusic, "jsonMusic");
        // The source duration is in seconds but METADATA_KEY_DURATION expects milliseconds: 215
        // becomes 215000, and the default -1 becomes -1000.
        long duration = TimeUnit.SECONDS.toMillis(jsonMusic.getDuration());
        builder.putString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID, jsonMusic.getMediaId());
        builder.putString(MediaMetadataCompat.METADATA_KEY_TITLE, jsonMusic.getTitle());
        builder.putString(MediaMetadataCompat.METADATA_KEY_ARTIST, jsonMusic.getArtist());
        builder.putString(MediaMetadataCompat.METADATA_KEY_ALBUM, jsonMusic.getAlbum());
        builder.putLong(MediaMetadataCompat.METADATA_KEY_DURATION, duration);
        builder.putString(MediaMetadataCompat.METADATA_KEY_GENRE, jsonMusic.getGenre());
        builder.putString(MediaMetadataCompat.METADATA_KEY_MEDIA_URI, jsonMusic.getMediaUri());
        builder.putString(MediaMetadataCompat.METADATA_KEY_ALBUM_ART_URI, jsonMusic.getAlbumArtUri());
        builder.putLong(MediaMetadataCompat.METADATA_KEY_TRACK_NUMBER, jsonMusic.getTrackNumber());
        builder.putLong(MediaMetadataCompat.METADATA_KEY_NUM_TRACKS, jsonMusic.getNumTracks());
        // Every track gets the same fixed flag, FLAG_PLAYABLE.
        builder.putLong("com.example.android.uamp.media.METADATA_KEY_UAMP_FLAGS", MediaBrowserCompat.MediaItem.FLAG_PLAYABLE);
        // Display fields reuse the raw ones: title as display title, artist as subtitle, album as
        // description and album art URI as icon.
        builder.putString(MediaMetadataCompat.METADATA_KEY_DISPLAY_TITLE, jsonMusic.getTitle());
        builder.putString(MediaMetadataCompat.METADATA_KEY_DISPLAY_SUBTITLE, jsonMusic.getArtist());
        builder.putString(MediaMetadataCompat.METADATA_KEY_DISPLAY_DESCRIPTION, jsonMusic.getAlbum());
        builder.putString(MediaMetadataCompat.METADATA_KEY_DISPLAY_ICON_URI, jsonMusic.getAlbumArtUri());
        // Each track is marked not downloaded regardless of its media URI.
        builder.putLong(MediaMetadataCompat.METADATA_KEY_DOWNLOAD_STATUS, MediaDescriptionCompat.STATUS_NOT_DOWNLOADED);
        return builder;
    }
}

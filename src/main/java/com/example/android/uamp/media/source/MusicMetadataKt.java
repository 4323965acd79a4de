package com.example.android.uamp.media.source;

import android.support.v4.media.MediaMetadataCompat;

import java.util.concurrent.TimeUnit;

import kotlin.jvm.internal.Intrinsics;

public final class MusicMetadataKt {


    /**
     * Writes one track's fields into the given builder and returns that same builder for chaining.
     */
    public static final MediaMetadataCompat.Builder fillMetadata(MediaMetadataCompat.Builder builder, JsonMusic jsonMusic) {
        // Throws on a null builder or track before anything is written.
        Intrinsics.checkParameterIsNotNull(builder, "$this$from");
        Intrinsics.checkParameterIsNotNull(jsonMusic, "jsonMusic");
        // The stored duration is in seconds: 215 gives 215000 ms, and the default -1 gives -1000.
        long duration = TimeUnit.SECONDS.toMillis(jsonMusic.getDuration());
        builder.putString("android.media.metadata.MEDIA_ID", jsonMusic.getMediaId());
        builder.putString("android.media.metadata.TITLE", jsonMusic.getTitle());
        builder.putString("android.media.metadata.ARTIST", jsonMusic.getArtist());
        builder.putString("android.media.metadata.ALBUM", jsonMusic.getAlbum());
        builder.putLong("android.media.metadata.DURATION", duration);
        builder.putString("android.media.metadata.GENRE", jsonMusic.getGenre());
        builder.putString("android.media.metadata.MEDIA_URI", jsonMusic.getMediaUri());
        builder.putString("android.media.metadata.ALBUM_ART_URI", jsonMusic.getAlbumArtUri());
        // The track number and track count default to 0 unless filled elsewhere.
        builder.putLong("android.media.metadata.TRACK_NUMBER", jsonMusic.getTrackNumber());
        builder.putLong("android.media.metadata.NUM_TRACKS", jsonMusic.getNumTracks());
        // Every track gets the same fixed flag value, 2.
        builder.putLong("com.example.android.uamp.media.METADATA_KEY_UAMP_FLAGS", 2);
        // The display fields mirror the title, artist and album.
        builder.putString("android.media.metadata.DISPLAY_TITLE", jsonMusic.getTitle());
        builder.putString("android.media.metadata.DISPLAY_SUBTITLE", jsonMusic.getArtist());
        builder.putString("android.media.metadata.DISPLAY_DESCRIPTION", jsonMusic.getAlbum());
        builder.putString("android.media.metadata.DISPLAY_ICON_URI", jsonMusic.getAlbumArtUri());
        builder.putLong("android.media.metadata.DOWNLOAD_STATUS", 0);
        return builder;
    }
}

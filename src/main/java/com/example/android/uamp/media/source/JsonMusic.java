/*
 * Holds one track's descriptive fields as a mutable bean that MusicMetadataKt.fillMetadata reads
 * to build media metadata. Every string field starts as an empty string, and each string setter
 * rejects null with an exception, so a getter never returns null for a field set through this
 * class.
 */
package com.example.android.uamp.media.source;

import kotlin.jvm.internal.Intrinsics;

public final class JsonMusic {
    private String id = "";
    private String title = "";
    private String album = "";
    private String artist = "";
    private String genre = "";
    private String mediaUri = "";
    private String albumArtUri = "";
    /**
     * Track number and track count have no setter in this class and default to 0; fillMetadata
     * copies them unchanged.
     */
    private long trackNumber;
    private long numTracks;
    /**
     * Duration is in seconds and defaults to -1; fillMetadata converts it to milliseconds, so an
     * unset value becomes -1000.
     */
    private long duration = -1;

    public final String getAlbum() {
        return this.album;
    }


    public final void setDuration(long duration) {
        this.duration = duration;
    }




    public final String getArtist() {
        return this.artist;
    }



    public final long getDuration() {
        return this.duration;
    }

    /**
     * Stores the media ID in the field named id, which getMediaId returns.
     */
    public final void setMediaId(String mediaId) {
        Intrinsics.checkParameterIsNotNull(mediaId, "<set-?>");
        this.id = mediaId;
    }


    public final String getGenre() {
        return this.genre;
    }

    public final void setAlbum(String album) {
        Intrinsics.checkParameterIsNotNull(album, "<set-?>");
        this.album = album;
    }


    public final void setAlbumArtUri(String albumArtUri) {
        Intrinsics.checkParameterIsNotNull(albumArtUri, "<set-?>");
        this.albumArtUri = albumArtUri;
    }

    public final void setArtist(String artist) {
        Intrinsics.checkParameterIsNotNull(artist, "<set-?>");
        this.artist = artist;
    }

    public final String getMediaId() {
        return this.id;
    }

    public final void setMediaUri(String mediaUri) {
        Intrinsics.checkParameterIsNotNull(mediaUri, "<set-?>");
        this.mediaUri = mediaUri;
    }

    public final String getAlbumArtUri() {
        return this.albumArtUri;
    }

    public final void setTitle(String title) {
        Intrinsics.checkParameterIsNotNull(title, "<set-?>");
        this.title = title;
    }

    public final String getMediaUri() {
        return this.mediaUri;
    }

    public final String getTitle() {
        return this.title;
    }

    public final long getNumTracks() {
        return this.numTracks;
    }

    public final long getTrackNumber() {
        return this.trackNumber;
    }

}

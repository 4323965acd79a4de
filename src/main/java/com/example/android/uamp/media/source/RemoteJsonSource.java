/*
 * Builds the track list from the music list that AlbumStorage returns for the app context. load
 * converts each entry to MediaMetadataCompat, stores the result, then copies each track's full
 * metadata bundle into its description extras; iterator exposes the stored list, which is empty
 * until load runs.
 */
package com.example.android.uamp.media.source;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.media.MediaMetadataCompat;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import app.music.player.common.storage.AlbumStorage;
import kotlin.Unit;
import kotlin.collections.CollectionsKt;
import kotlin.coroutines.Continuation;

/**
 * Source of music whose tracks are built from the stored music list.
 */
public final class RemoteJsonSource extends AbstractMusicSource {

    private Context appContext;


    /**
     * Java runs the field initializer below before this body, so tracks ends up as the empty list
     * set here, and state starts at 2.
     */
    public RemoteJsonSource(  Context context) {
        appContext = context;
        tracks = CollectionsKt.emptyList();
        setState(2);
    }

    private List<MediaMetadataCompat> tracks = new ArrayList<>();


    @Override
    public Object load(Continuation<? super Unit> continuation) {
        setState(3);
        // Every element is cast to JsonMusic below, so any other element type throws
        // ClassCastException.
        Iterable items = AlbumStorage.getMusicList(appContext);
        // Presized to the source size when it is a Collection, otherwise to 10.
        Collection<MediaMetadataCompat> metadataList = new ArrayList<>(CollectionsKt.collectionSizeOrDefault(items, 10));

        JsonMusic music;
        MediaMetadataCompat metadata;
        for (Iterator musicIterator = items.iterator(); musicIterator.hasNext(); metadataList.add(metadata)) {
            music = (JsonMusic) musicIterator.next();
            MediaMetadataCompat.Builder builder = new MediaMetadataCompat.Builder();
            MusicMetadataKt.fillMetadata(builder, music);
            builder.putString(MediaMetadataCompat.METADATA_KEY_DISPLAY_ICON_URI, music.getAlbumArtUri());
            builder.putString(MediaMetadataCompat.METADATA_KEY_ALBUM_ART_URI, music.getAlbumArtUri());
            metadata = builder.build();
        }

        tracks = CollectionsKt.toList(metadataList);
        Iterator<MediaMetadataCompat> trackIterator = this.tracks.iterator();

        // Copy all metadata into the description extras of each track
        while (trackIterator.hasNext()) {
            MediaMetadataCompat track = trackIterator.next();
            // Tracks whose description has no extras bundle are skipped rather than given one.
            Bundle extras = track.getDescription().getExtras();
            if (extras != null) {
                extras.putAll(track.getBundle());
            }

        }

        return Unit.INSTANCE;
    }


    @Override
    public Iterator<MediaMetadataCompat> iterator() {
        return tracks.iterator();
    }
}

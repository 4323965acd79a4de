/*
 * Holds a source's progress as an int that subclasses change with setState, plus a list of actions
 * waiting for the source to finish. whenReady either runs an action at once or queues it, and
 * setState drains the queue when the state settles. search scans the source's own tracks, which it
 * can iterate because MusicSource is Iterable.
 */
package com.example.android.uamp.media.source;

import android.os.Bundle;
import android.support.v4.media.MediaMetadataCompat;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

/**
 * Base of the music sources: keeps the source's state (1 created, 2 initializing, 3 initialized,
 * 4 error), runs the actions that wait for it to be ready, and searches its tracks.
 */
public abstract class AbstractMusicSource implements MusicSource {
    private static final String[] SEARCHED_KEYS = {
            MediaMetadataCompat.METADATA_KEY_TITLE,
            MediaMetadataCompat.METADATA_KEY_ARTIST,
            MediaMetadataCompat.METADATA_KEY_ALBUM,
            MediaMetadataCompat.METADATA_KEY_GENRE
    };

    /**
     * Starts as created, and only setState changes it.
     */
    private int state = 1;

    private final List<Function1<? super Boolean, Unit>> onReadyListeners = new ArrayList<>();

    /**
     * Becoming initialized (3) or failing (4) runs the waiting actions once, each told whether the
     * source is initialized.
     */
    protected void setState(int state) {
        this.state = state;
        if (state == 3 || state == 4) {
            // The list is copied and cleared before any action runs. Each action therefore runs
            // once, and an action that queues another through whenReady cannot change the list
            // being walked.
            List<Function1<? super Boolean, Unit>> ready = new ArrayList<>(onReadyListeners);
            onReadyListeners.clear();
            for (Function1<? super Boolean, Unit> listener : ready) {
                listener.invoke(state == 3);
            }
        }
    }

    /**
     * Runs the action at once, and returns true, when the source is initialized or has failed;
     * otherwise keeps it for setState and returns false.
     */
    @Override
    public boolean whenReady(Function1<? super Boolean, Unit> action) {
        if (state == 3 || state == 4) {
            action.invoke(state == 3);
            return true;
        }
        onReadyListeners.add(action);
        return false;
    }

    /** The tracks whose title, artist, album or genre holds the query, ignoring case. */
    @Override
    public List<MediaMetadataCompat> search(String query, Bundle extras) {
        // Locale.ROOT keeps lowercasing the same whatever the device language. An empty query
        // matches every track that has any of the four fields.
        String wanted = query.toLowerCase(Locale.ROOT);
        List<MediaMetadataCompat> found = new ArrayList<>();
        for (MediaMetadataCompat track : this) {
            for (String key : SEARCHED_KEYS) {
                String value = track.getString(key);
                if (value != null && value.toLowerCase(Locale.ROOT).contains(wanted)) {
                    found.add(track);
                    // A track matching on several keys is added only once; for example, "rock"
                    // finds a track titled "Rock Anthem" and stops there.
                    break;
                }
            }
        }
        return found;
    }
}

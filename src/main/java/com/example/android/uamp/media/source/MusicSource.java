/*
 * Track catalogue contract: iteration yields track metadata, load fills it through a continuation,
 * whenReady takes a Boolean callback, and search returns tracks matching a query.
 */
package com.example.android.uamp.media.source;

import android.os.Bundle;
import android.support.v4.media.MediaMetadataCompat;

import java.util.List;

import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.jvm.functions.Function1;

public interface MusicSource extends Iterable<MediaMetadataCompat> {
    Object load(Continuation<? super Unit> continuation);


    boolean whenReady(Function1<? super Boolean, Unit> action);

    List<MediaMetadataCompat> search(String query, Bundle extras);
}

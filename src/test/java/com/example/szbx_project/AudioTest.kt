/*
 * Drives the app's audio controller over its method channel as Dart would, and checks what it
 * sends on the progress event channel. Setup clears the controller singleton, tells Robolectric's
 * ShadowMediaPlayer how each track URL behaves, and binds a Robolectric-built MusicService, all
 * before MainActivity registers its channels. Every call goes through play, so each assertion sees
 * only the events that call and the 100 ms after it produced.
 */
package com.example.szbx_project

import android.content.ComponentName
import android.content.Intent
import android.os.Looper

import androidx.media.MediaBrowserServiceCompat

import app.music.player.common.storage.AlbumStorage
import com.example.android.uamp.media.MusicService
import com.example.android.uamp.media.source.RemoteJsonSource
import com.example.android.uamp.model.Album
import com.google.gson.Gson
import flutter.audio.AudioPlayerController

import java.io.IOException
import java.time.Duration

import kotlin.coroutines.Continuation
import kotlin.coroutines.EmptyCoroutineContext
import kotlin.coroutines.startCoroutine

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource
import org.robolectric.util.ReflectionHelpers

/** Jobs 11-13: loadAudio and its events, the player controls, the music source. */
@RunWith(RobolectricTestRunner::class)
class AudioTest {
    private val channel = "com.bh.aimeng.AudioMannagerChannel"
    private lateinit var dart: Dart
    private lateinit var events: Events

    /** An album as Dart hands it over: tracks id*10+1.., 30 s each, served from this machine. */
    private fun album(id: Int, tracks: Int) = hashMapOf<String, Any?>(
        "id" to id, "title" to "album $id", "imageUrl" to "http://127.0.0.1:8765/files/$id.png",
        "musicContentVOS" to ArrayList((1..tracks).map { n ->
            hashMapOf<String, Any?>(
                "id" to id * 10 + n, "title" to "Track $id-$n", "duration" to 30,
                "content" to "http://127.0.0.1:8765/files/$id-$n.mp3"
            )
        })
    )

    @Before
    fun start() {
        // The controller is a process-wide singleton; each test starts the app anew.
        ReflectionHelpers.setStaticField(AudioPlayerController::class.java, "instance", null)
        // Tracks 1-1 to 2-3 get a 30 000 ms duration and a 10 ms preparation delay, matching the
        // 30 s in the album map and the totalTime 30.0 that the first event reports.
        for (album in 1..2) for (n in 1..3) ShadowMediaPlayer.addMediaInfo(
            DataSource.toDataSource("http://127.0.0.1:8765/files/$album-$n.mp3"), ShadowMediaPlayer.MediaInfo(30_000, 10)
        )
        // setDataSource on track 3-1 throws this IOException, which makes album 3 the failing
        // case.
        ShadowMediaPlayer.addException(DataSource.toDataSource("http://127.0.0.1:8765/files/3-1.mp3"), IOException())
        val application = RuntimeEnvironment.getApplication()
        val service = Robolectric.buildService(MusicService::class.java).create().get()
        // The app's bindService for MusicService gets the binder of the service created above, the
        // one onBind returns for the browser-service action that MediaBrowserCompat binds with.
        shadowOf(application).setComponentNameAndServiceForBindService(
            ComponentName(application, MusicService::class.java),
            service.onBind(Intent(MediaBrowserServiceCompat.SERVICE_INTERFACE))
        )
        dart = Dart(Robolectric.buildActivity(MainActivity::class.java).setup().get())
        events = dart.listen("com.bh.aimeng.AudioProgressEventChannel")
    }

    private fun play(method: String, arguments: Any? = null) {
        events.events.clear()
        val reply = dart.call(channel, method, arguments)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        // answered is also true after an error or notImplemented reply, so this only checks that
        // some reply came, within the call or the 100 ms after it.
        assertTrue("$method answered", reply.answered)
    }

    /**
     * Throws NoSuchElementException when no type-0 event arrived since the last play call.
     */
    private fun playing() = events.events.last { it["type"] == 0 }["musicId"]

    private fun states() = events.events.filter { it["type"] == 3 }.map { it["playerState"] }

    @Test
    fun loadAudioPlaysTheTrackAndSendsItsEvents() {
        play("loadAudio", hashMapOf("musicId" to "12", "data" to album(1, 3)))
        // musicId goes in as the string "12" and comes back as the number 12, and totalTime comes
        // back as the Double 30.0.
        assertEquals(mapOf("type" to 0, "musicId" to 12, "title" to "Track 1-2", "totalTime" to 30.0, "playerState" to 2),
            events.events.first { it["type"] == 0 })
        assertEquals(listOf(1, 2), states())
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))
        val times = events.events.filter { it["type"] == 2 }.map { it["currentTime"] as Double }
        // Three more seconds must bring at least two type-2 events with strictly rising
        // currentTime, so progress keeps being reported while the track plays.
        assertTrue(times.toString(), times.size >= 2 && times.zipWithNext().all { (a, b) -> b > a })

        play("loadAudio", hashMapOf("musicId" to "13", "data" to album(1, 3)))
        assertEquals(13, playing())
        play("loadAudio", hashMapOf("musicId" to "21", "data" to album(2, 3)))
        assertEquals(21, playing())
        play("stopAudio")
        assertEquals(listOf(4), states().distinct())
        play("loadAudio", hashMapOf("musicId" to "", "data" to album(3, 0)))
        // An empty musicId with a trackless album sends no event at all within the call and its
        // 100 ms, not even a state.
        assertEquals(emptyList<Any>(), events.events)
    }

    /** Album 3's only track fails. A connection that a load or a stop drops sends nothing more; one progress loop runs. */
    @Test
    fun droppedConnectionsSendNoMoreEvents() {
        play("loadAudio", hashMapOf("musicId" to "31", "data" to album(3, 1)))
        assertEquals(listOf(0), states())
        play("loadAudio", hashMapOf("musicId" to "31", "data" to album(3, 1)))
        assertEquals(listOf(0), states())
        // After two failed loads a playable track still gives states 1 then 2, so the failures
        // leave the player usable.
        play("loadAudio", hashMapOf("musicId" to "12", "data" to album(1, 3)))
        assertEquals(listOf(1, 2), states())
        play("loadAudio", hashMapOf("musicId" to "31", "data" to album(3, 1)))
        play("stopAudio")
        play("loadAudio", hashMapOf("musicId" to "12", "data" to album(1, 3)))
        assertEquals(listOf(1, 2), states())
        events.events.clear()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))
        // A loop still running from the earlier loads or the stop would add events to this count.
        assertEquals(3, events.events.count { it["type"] == 2 })
    }

    @Test
    fun controlsPauseSkipSeekAndRepeat() {
        play("loadAudio", hashMapOf("musicId" to "12", "data" to album(1, 3)))
        play("paueAudio")
        assertEquals(listOf(3), states())
        play("playAudio")
        assertEquals(listOf(2), states())
        play("nextAudio")
        assertEquals(13, playing())
        play("lastAudio")
        assertEquals(12, playing())

        play("seekToTime", hashMapOf("seekTime" to 12.5))
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(900))
        val afterSeek = events.events.first { it["type"] == 2 }["currentTime"] as Double
        // seekTime is in seconds; the first progress event in the 100 ms plus 900 ms after the
        // seek lies between 12.0 and 13.0, so progress goes on from the new position.
        assertTrue("$afterSeek", afterSeek in 12.0..13.0)

        play("playOneMusic", hashMapOf("id" to 11, "title" to "Track 1-1", "duration" to 30))
        assertEquals(11, playing())
        play("lastAudio")
        // lastAudio from 11 gives 13, the last of album 1's tracks, so stepping back from the
        // first track wraps around.
        assertEquals(13, playing())
        play("setRepeatMode", hashMapOf("repeatMode" to 1))
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31))
        // 31 s passes the end of the 30 s track 13; with repeatMode 1 playback then moves on to
        // 11, the album's first track.
        assertEquals(11, playing())
        play("setRepeatMode", hashMapOf("repeatMode" to 0))
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31))
        // With repeatMode 0, the next 31 s send no musicId but 11, so the end of track 11 does not
        // lead on to 12.
        assertEquals(listOf(11), events.events.filter { it["type"] == 0 }.map { it["musicId"] }.distinct())
    }

    @Test
    fun sourceBuildsTheStoredAlbumsTracksAndSearchesThem() {
        val application = RuntimeEnvironment.getApplication()
        val source = RemoteJsonSource(application)
        var readyWith: Boolean? = null
        assertFalse(source.whenReady { readyWith = it })
        assertFalse(source.iterator().hasNext())

        AlbumStorage.saveAlbum(application, Gson().fromJson(Gson().toJson(album(1, 3)), Album::class.java))
        // startCoroutine runs load on this thread until it first suspends, and getOrThrow rethrows
        // a failure from load; the lines below count on load having finished by then.
        suspend { source.load() }.startCoroutine(Continuation(EmptyCoroutineContext) { it.getOrThrow() })
        assertEquals(true, readyWith)
        assertEquals(listOf("11", "12", "13"), source.map { it.description.mediaId })
        // Search ignores case: "TRACK 1-2" finds Track 1-2 only, while "Album 1" matches all three
        // tracks through the album title "album 1".
        assertEquals(listOf("12"), source.search("TRACK 1-2", null).map { it.description.mediaId })
        assertEquals(3, source.search("Album 1", null).size)
    }
}

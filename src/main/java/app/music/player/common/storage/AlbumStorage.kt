/*
 * Stores one album under a single SharedPreferences key as Gson JSON, replacing whatever was saved
 * before. It reads the album back either whole or as the JsonMusic list the music source plays.
 */
package app.music.player.common.storage

import android.content.Context

import com.example.android.uamp.media.source.JsonMusic
import com.example.android.uamp.model.Album
import com.google.gson.Gson

/**
 * Keeps the album being played as JSON in SharedPreferences, where the music service's source
 * finds its tracks.
 */
object AlbumStorage {
    private const val PREFERENCES = "album_storage"
    private const val KEY_ALBUM = "album"

    fun saveAlbum(context: Context, album: Album) {
        // apply() updates the in-memory preferences at once and writes to disk in the background,
        // so a loadAlbum called right after sees the new album.
        preferences(context).edit().putString(KEY_ALBUM, Gson().toJson(album)).apply()
    }

    fun loadAlbum(context: Context): Album? =
        preferences(context).getString(KEY_ALBUM, null)?.let { Gson().fromJson(it, Album::class.java) }

    /**
     * The stored album's tracks in order; a track's duration is in seconds. Nothing stored gives an
     * empty list.
     */
    @JvmStatic
    fun getMusicList(context: Context): List<JsonMusic> {
        val album = loadAlbum(context) ?: return emptyList()
        return album.musicContentVOS.map { content ->
            JsonMusic().apply {
                mediaId = content.id.toString()
                title = content.title ?: ""
                this.album = album.title ?: ""
                mediaUri = content.content ?: ""
                albumArtUri = album.imageUrl ?: ""
                duration = content.duration.toLong()
            }
        }
    }

    private fun preferences(context: Context) =
        context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE)
}

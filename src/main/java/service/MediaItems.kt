package service

import android.net.Uri
import android.support.v4.media.MediaBrowserCompat
import android.support.v4.media.MediaDescriptionCompat
import app.db2.Station

/**
 * A station as a playable media-browser item; its media id is the station key.
 */
fun Station.toMediaItem(): MediaBrowserCompat.MediaItem {
    val description = MediaDescriptionCompat.Builder()
        .setMediaId(key)
        .setTitle(name)
        .setIconUri(logo?.takeIf { it.isNotEmpty() }?.let(Uri::parse))
        .build()
    return MediaBrowserCompat.MediaItem(description, MediaBrowserCompat.MediaItem.FLAG_PLAYABLE)
}

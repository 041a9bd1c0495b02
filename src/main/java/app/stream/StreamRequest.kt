package app.stream

import android.net.Uri

/**
 * A stream to play; withMetadata selects the adapter that publishes the stream's track info.
 */
data class StreamRequest(val uri: Uri, val withMetadata: Boolean)

package player.state

/**
 * A link to the track on a music service: key is the JSON field name ("spotify_url"...).
 */
data class UrlEntry(val key: String, val url: String)

package player.state

/**
 * Now-playing track info: from the stream's ICY title or the server's metadata.
 */
data class StationContext(
    val id: Long? = null,
    val title: String = "",
    val artist: String = "",
    val coverUrl: String = "",
    val key: String = "",
    val links: List<UrlEntry> = emptyList()
)

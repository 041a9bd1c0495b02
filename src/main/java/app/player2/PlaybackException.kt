/*
 * Exception carrying a message and, where given, a cause. StationMetadataSource wraps raw response
 * text with its parse error this way, and the last constructor reports an unexpected timestamp
 * gap.
 */
package app.player2

import org.json.JSONException

class PlaybackException : Exception {
    constructor() : super("A Koin Application has already been started")
    constructor(message: String, errorCode: Int) : super(message)
    constructor(message: String, cause: Exception) : super(message, cause)
    constructor(message: String, cause: JSONException) : super(message, cause)
    constructor(actual: Long, expected: Long) : super("Unexpected audio track timestamp discontinuity: expected $expected, got $actual")
}

/*
 * IOException with several message forms: none, a plain message, a file path with an optional
 * target path, a track-binding message built from a MIME type, and a status code appended to the
 * uri with an optional cause.
 */
package media

import app.text.Messages
import java.io.File
import java.io.IOException

open class MediaIOException: IOException
{
    constructor(): super()

    constructor(s: String, z: Boolean): super(s)

    // Example: files a and b with "failed" give "a -> b: failed"; without file2 the message is "a:
    // failed".
    constructor(file: File, file2: File?, str: String): super(
        StringBuilder(file.toString())
            .apply { if (file2 != null) append(" -> " + file2) }
            .append(": " + str)
            .toString()
    )

    constructor(uri: String): super(
        Messages.concat(
            "Unable to bind a sample queue to TrackGroup with mime type ",
            uri,
            "."
        )
    )

    // Example: status 404 for uri u gives "u, status code: 404", and exc becomes the cause.
    constructor(i: Int, exc: IOException?, uri: String): super("$uri, status code: $i", exc)
}

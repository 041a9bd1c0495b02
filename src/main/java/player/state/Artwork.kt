package player.state

import android.graphics.Bitmap

/**
 * A loaded cover image, or none.
 */
class Artwork(private val bitmap: Bitmap?) {

    fun bitmap(): Bitmap? = bitmap

    companion object {
        @JvmField
        val EMPTY = Artwork(null)
    }
}

/*
 * When called, renders the station's letter avatar with square corners into a size by size bitmap;
 * a null name gives a plain coloured tile.
 */
package app.player2

import app.db2.Station
import androidx.core.graphics.drawable.toBitmap
import java.util.concurrent.Callable

class LetterIconCallable(
    private val source: StationMetadataSource,
    private val station: Station,
    private val size: Int
) : Callable<Any> {
    override fun call(): Any {
        val name = station.name ?: ""
        val key = station.key
        val drawable = LetterAvatarDrawable(source.context, name, key, 0)
        return drawable.toBitmap(size, size)
    }
}

/*
 * A Glide transformation that fits a bitmap into the output size, keeping its aspect ratio and
 * centering it. The margins are either filled with one color from the Palette light vibrant swatch
 * or left transparent. The cache key, equals and hashCode all depend only on dominantBackground,
 * so instances with the same flag share cached results.
 */
package app.widget

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Matrix
import android.graphics.Paint
import androidx.palette.graphics.Palette
import androidx.palette.graphics.Target
import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation
import com.bumptech.glide.util.Util
import java.security.MessageDigest
import java.util.concurrent.locks.ReentrantLock
import kotlin.math.min

class LogoTransformation(private val dominantBackground: Boolean) : BitmapTransformation() {

    override fun updateDiskCacheKey(messageDigest: MessageDigest) {
        messageDigest.update(ID)
        // The flag byte keeps the two variants under separate disk-cache keys.
        messageDigest.update(if (dominantBackground) 1.toByte() else 0.toByte())
    }

    override fun transform(pool: BitmapPool, toTransform: Bitmap, outWidth: Int, outHeight: Int): Bitmap {
        val config = toTransform.config ?: Bitmap.Config.ARGB_8888
        val result = pool.get(outWidth, outHeight, config)
        // Without the dominant background the margins stay transparent, so the result has alpha.
        result.setHasAlpha(toTransform.hasAlpha() || !dominantBackground)

        val matrix: Matrix
        if (toTransform.width == outWidth && toTransform.height == outHeight) {
            // A same-sized bitmap without a background needs no change, so the input is returned
            // as is.
            if (!dominantBackground) return toTransform

            matrix = Matrix()
        } else {
            // Example: 200x100 into 100x100 gives scale min(0.5, 1) = 0.5 and dx -50. The
            // translation centers the image at x -50..150, and scaling by 0.5 around (50,50) maps
            // it to x 0..100, y 25..75, leaving bands above and below.
            val scaleX = outWidth / toTransform.width.toFloat()
            val scaleY = outHeight / toTransform.height.toFloat()
            val scale = min(scaleX, scaleY)
            val dx = (outWidth - toTransform.width) / 2f
            val dy = (outHeight - toTransform.height) / 2f

            matrix = Matrix()
            matrix.setTranslate(dx, dy)
            matrix.postScale(scale, scale, outWidth / 2f, outHeight / 2f)
        }
        val bgColor = if (dominantBackground) {
            // Palette swatch selection for a single target, run on a copy downscaled to about
            // 12544 pixels (112x112). Only the light vibrant target is scored, so a single
            // background color is chosen.
            val target = Target.LIGHT_VIBRANT
            val palette = Palette.from(toTransform)
                .clearTargets()
                .addTarget(target)
                .resizeBitmapArea(12544)
                .generate()
            val swatch = palette.getSwatchForTarget(target)
            // With no swatch, -1 as an ARGB int is opaque white; the else branch's 0 is fully
            // transparent.
            swatch?.rgb ?: -1
        } else 0

        // One companion lock serializes drawing across all instances.
        LOCK.lock()
        try {
            val canvas = Canvas(result)
            canvas.drawColor(bgColor)
            canvas.drawBitmap(toTransform, matrix, PAINT)
            // Detaches the canvas so it no longer refers to the bitmap being returned.
            canvas.setBitmap(null)
        } finally {
            LOCK.unlock()
        }
        return result
    }

    override fun equals(other: Any?): Boolean {
        return other is LogoTransformation && other.dominantBackground == dominantBackground
    }

    override fun hashCode(): Int {
        // 1231 and 1237 are the values Boolean.hashCode gives for true and false.
        return Util.hashCode(910357156, if (dominantBackground) 1231 else 1237)
    }

    companion object {
        private val ID = "ru.jalvebex.core.LogoTransformation?".toByteArray()
        /**
         * Filtering smooths the scaled bitmap; dithering applies when drawing reduces color depth.
         */
        private val PAINT = Paint(Paint.DITHER_FLAG or Paint.FILTER_BITMAP_FLAG)
        private val LOCK = ReentrantLock()
    }
}

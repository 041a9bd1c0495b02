package app.widget

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Matrix
import android.graphics.Paint
import android.util.SparseBooleanArray
import h1.o_2
import java.security.MessageDigest
import java.util.concurrent.locks.ReentrantLock
import kotlin.math.abs
import kotlin.math.ceil
import kotlin.math.min
import kotlin.math.sqrt

/**
 * Fits the logo inside the output size. The background is either the dominant swatch color or 0,
 * which is transparent.
 */
class LogoTransformation(private val dominantBackground: Boolean) : V0.e_2() {

    /**
     * The flag byte is part of the cache key, so both modes are cached separately.
     */
    override fun a(messageDigest: MessageDigest) {
        messageDigest.update(ID)
        messageDigest.update(if (dominantBackground) 1.toByte() else 0.toByte())
    }

    override fun c(pool: P0.c, toTransform: Bitmap, outWidth: Int, outHeight: Int): Bitmap {
        // Bitmap config can be null; ARGB_8888 is the fallback.
        val config = toTransform.config ?: Bitmap.Config.ARGB_8888
        val result = pool.b(outWidth, outHeight, config)
        result.setHasAlpha(toTransform.hasAlpha())

        val matrix: Matrix
        if (toTransform.width == outWidth && toTransform.height == outHeight) {
            // Same size and no background to paint: the input is returned unchanged.
            if (!dominantBackground) return toTransform

            matrix = Matrix()
        } else {
            // Example: 200x100 into 100x100. Scale is min(0.5, 1) = 0.5 and dx is -50, so after
            // scaling about the center the image covers x 0..100, y 25..75.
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
            // Palette-style swatch selection for a single target, run on a downscaled copy
            val targets = ArrayList<q0.f>()
            val filters = ArrayList<q0.c>()
            if (toTransform.isRecycled) {
                throw IllegalArgumentException("Bitmap is not valid")
            }
            filters.add(q0.e_2.a)
            val target = q0.f.d
            targets.add(target)
            targets.add(q0.f.e)
            targets.add(q0.f.f)
            targets.add(q0.f.g)
            targets.add(q0.f.h)
            targets.add(q0.f.i)
            // After this clear only q0.f.d is scored, so a single background color is chosen.
            targets.clear()
            if (!targets.contains(target)) {
                targets.add(target)
            }

            var sample = toTransform
            val area = toTransform.width * toTransform.height
            // Larger images are downscaled to about that area before quantizing. Example: 400x400
            // gives a ratio of 0.28, so a 112x112 sample. Smaller images get -1 and are used as
            // is.
            val scaleRatio = if (area > 12544) sqrt(12544.0 / area) else -1.0
            if (!(scaleRatio <= 0.0)) {
                sample = Bitmap.createScaledBitmap(
                    toTransform,
                    ceil(toTransform.width * scaleRatio).toInt(),
                    ceil(toTransform.height * scaleRatio).toInt(),
                    false
                )
            }
            val sampleWidth = sample.width
            val sampleHeight = sample.height
            val pixels = IntArray(sampleWidth * sampleHeight)
            sample.getPixels(pixels, 0, sampleWidth, 0, 0, sampleWidth, sampleHeight)
            val quantizer = q0.b_2(pixels, if (filters.isEmpty()) null else filters.toTypedArray())
            // Only the temporary sample is recycled once its pixels are copied. The input bitmap
            // is still drawn below.
            if (sample !== toTransform) {
                sample.recycle()
            }

            val usedColors = SparseBooleanArray()
            val selected: q.m_2<q0.f, q0.d_2?> = q.b_2()
            val swatches = quantizer.c
            // The most populous swatch normalizes the population score. With no swatches, maxPop
            // falls back to 1.
            var maxPopulation = Int.MIN_VALUE
            var dominant: q0.d_2? = null
            for (i in 0 until swatches.size) {
                val swatch = swatches[i] as q0.d_2
                val population = swatch.e
                if (population > maxPopulation) {
                    dominant = swatch
                    maxPopulation = population
                }
            }
            for (i in 0 until targets.size) {
                val current = targets[i]
                val weights = current.c
                val saturationTargets = current.a
                var weightSum = 0f
                for (weight in weights) {
                    if (weight > 0f) {
                        weightSum += weight
                    }
                }
                // Positive weights are rescaled in place to sum to 1: weights 1, 2, 1 become 0.25,
                // 0.5, 0.25.
                if (weightSum != 0f) {
                    for (j in weights.indices) {
                        val weight = weights[j]
                        if (weight > 0f) {
                            weights[j] = weight / weightSum
                        }
                    }
                }
                var best: q0.d_2? = null
                var bestScore = 0f
                for (j in 0 until swatches.size) {
                    val swatch = swatches[j] as q0.d_2
                    val hsl = swatch.b()
                    val saturation = hsl[1]
                    val lightnessTargets = current.b
                    // Indices 0 and 2 are the allowed min and max; index 1 is the value aimed for.
                    if (saturation >= saturationTargets[0] && saturation <= saturationTargets[2]) {
                        val lightness = hsl[2]
                        if (lightness >= lightnessTargets[0] && lightness <= lightnessTargets[2] && !usedColors.get(swatch.d)) {
                            val swatchHsl = swatch.b()
                            val maxPop = dominant?.e ?: 1
                            val targetWeights = current.c
                            val saturationWeight = targetWeights[0]
                            val saturationScore = if (saturationWeight > 0f) {
                                (1f - abs(swatchHsl[1] - saturationTargets[1])) * saturationWeight
                            } else 0f
                            val lightnessWeight = targetWeights[1]
                            val lightnessScore = if (lightnessWeight > 0f) {
                                (1f - abs(swatchHsl[2] - lightnessTargets[1])) * lightnessWeight
                            } else 0f
                            val populationWeight = targetWeights[2]
                            // Score is closeness to target saturation plus closeness to target
                            // lightness plus population relative to the dominant swatch, each
                            // times its weight.
                            val score = saturationScore + lightnessScore +
                                (if (populationWeight > 0f) swatch.e.toFloat() / maxPop * populationWeight else 0f)
                            if (best == null || score > bestScore) {
                                best = swatch
                                bestScore = score
                            }
                        }
                    }
                }
                if (best != null) {
                    // Marks the color as taken so a later target cannot pick the same swatch.
                    usedColors.append(best.d, true)
                }
                selected.put(current, best)
            }
            usedColors.clear()
            val swatch = selected.getOrDefault(q0.f.d, null)
            // With no matching swatch, -1 is used as the color, which is opaque white as an ARGB
            // int.
            swatch?.d ?: -1
        } else 0

        // One static lock serializes drawing with the shared PAINT across all instances.
        LOCK.lock()
        try {
            val canvas = Canvas(result)
            canvas.drawColor(bgColor)
            canvas.drawBitmap(toTransform, matrix, PAINT)
            // Detaches the result from the canvas before it is returned.
            canvas.setBitmap(null)
        } finally {
            LOCK.unlock()
        }
        return result
    }

    /**
     * Equality and hash depend only on the flag, matching what the cache key covers.
     */
    override fun equals(other: Any?): Boolean {
        return other is LogoTransformation && other.dominantBackground == dominantBackground
    }

    override fun hashCode(): Int {
        return o_2.g(910357156, if (dominantBackground) 1231 else 1237)
    }

    companion object {
        private val ID = "ru.jalvebex.core.LogoTransformation?".toByteArray()
        private val PAINT = Paint(Paint.DITHER_FLAG or Paint.FILTER_BITMAP_FLAG)
        private val LOCK = ReentrantLock()
    }
}

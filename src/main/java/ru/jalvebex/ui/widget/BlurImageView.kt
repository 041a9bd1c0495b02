/*
 * Shows a blurred and optionally tinted copy of each bitmap passed to setImageBitmap. The private
 * blur copies blurColor, blurRadius and blurSampling into a BlurTask and defers the work to a
 * Single. That Single runs on the computation scheduler and sets its result on the main thread.
 * The companion blur does the work: it downsamples the bitmap, then blurs it with RenderScript on
 * Android M and later, falling back to a CPU stack blur when RenderScript is skipped or fails.
 * Each new bitmap disposes the previous subscription, so only the latest one delivers.
 */
package ru.jalvebex.ui.widget

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.os.Build
import android.renderscript.Allocation
import android.renderscript.Element
import android.renderscript.RSRuntimeException
import android.renderscript.RenderScript
import android.renderscript.ScriptIntrinsicBlur
import android.util.AttributeSet
import android.widget.ImageView
import androidx.annotation.Keep
import io.reactivex.rxjava3.core.Single
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.schedulers.Schedulers
import io.reactivex.rxjava3.disposables.Disposable
import blur.BlurScript as BlurTask
import android.renderscript.RenderScript.RSMessageHandler as RenderScriptMessageHandler
import app.player2.StationUtils
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min
import app.secureprefs.DensityHolder

@Keep
class BlurImageView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyle: Int = 0) : ImageViewSwitcher(context, attrs, defStyle) {
    companion object {
        /**
         * DEFAULT_COLOR differs from Color.TRANSPARENT, so by default blur applies a color filter.
         */
        const val DEFAULT_RADIUS = 16
        const val DEFAULT_SAMPLING = 4
        const val DEFAULT_COLOR = Int.MIN_VALUE

        /**
         * Returns a new bitmap, smaller than the input by the sampling factor, tinted and blurred,
         * and only reads the input. It returns null when a downscaled side is zero: a 3x100 bitmap
         * with sampling 4 gives width 0.
         */
        fun blur(blurrer: BlurTask, bitmap: Bitmap): Bitmap? {
            val sampling = blurrer.sampling
            val color = blurrer.color

            require(sampling > 0) { "sampling must be greater than 0" }

            var inputBitmap: Bitmap? = null
            var allocationIn: Allocation? = null
            var allocationOut: Allocation? = null
            var rs: RenderScript? = null
            var blur: ScriptIntrinsicBlur? = null

            val bitmapWidth = bitmap.width
            val bitmapHeight = bitmap.height

            // Integer division rounds down, so a 1000x600 bitmap with sampling 4 becomes 250x150.
            val scaledWidth: Int = bitmapWidth / sampling
            val scaledHeight: Int = bitmapHeight / sampling

            if (scaledWidth > 0 && scaledHeight > 0) {
                val paint = Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG)

                // SRC_ATOP blends the color over each pixel while keeping that pixel's alpha.
                // Color.TRANSPARENT means no filter at all.
                if (color != Color.TRANSPARENT) {
                    paint.colorFilter = PorterDuffColorFilter(color, PorterDuff.Mode.SRC_ATOP)
                }

                inputBitmap = Bitmap.createBitmap(scaledWidth, scaledHeight, Bitmap.Config.ARGB_8888)

                val canvas = Canvas(inputBitmap!!)
                // Scaling by 250/1000 = 0.25 in the example above makes the full-size bitmap,
                // drawn at the origin, fill the small one exactly.
                canvas.scale(scaledWidth.toFloat() / bitmapWidth, scaledHeight.toFloat() / bitmapHeight)
                canvas.drawBitmap(bitmap, 0f, 0f, paint)
            }

            if (inputBitmap == null) return null

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                val ctx = blurrer.context
                val radius: Float = blurrer.radius.toFloat()

                try {
                    rs = RenderScript.create(ctx)
                    rs.setMessageHandler(RenderScriptMessageHandler())
                    allocationIn = Allocation.createFromBitmap(rs, inputBitmap)
                    // Using the input's type gives the same size and element, so copyTo can write
                    // straight back into inputBitmap.
                    allocationOut = Allocation.createTyped(rs, allocationIn.type)
                    blur = ScriptIntrinsicBlur.create(rs, Element.U8_4(rs))

                    blur.run {
                        setInput(allocationIn)
                        // ScriptIntrinsicBlur accepts radii up to 25, which is why the blurRadius
                        // setter rejects 26 and above.
                        setRadius(radius)
                        forEach(allocationOut)
                    }

                    allocationOut.copyTo(inputBitmap)

                    return inputBitmap
                } catch (e: RSRuntimeException) {
                    e.printStackTrace()
                } finally {
                    // This cleanup also runs after the successful return above. Only this blur's
                    // context is let go: other blurs may be using the process's shared one.
                    StationUtils.destroyAll(allocationIn, allocationOut, blur)
                    rs?.destroy()
                }
            }

            // Stack blur on the CPU when RenderScript is unavailable or failed
            val radius = blurrer.radius

            val bitmapSize = inputBitmap.width * inputBitmap.height

            // A horizontal pass writes per-channel results into r, g and b, then a vertical pass
            // reads those and writes back into pixels.
            val pixels = IntArray(bitmapSize)

            val width = inputBitmap.width
            val height = inputBitmap.height

            inputBitmap.getPixels(pixels, 0, width, 0, 0, width, height)

            val widthMinus1 = width - 1
            val heightMinus1 = height - 1

            // The window spans divisor = 2 * radius + 1 pixels, 33 for radius 16. The center
            // weighs radiusPlus1, and the weights drop by one per step out to 1 at each end.
            val radiusPlus1 = radius + 1
            val divisor = radius * 2 + 1

            val r = IntArray(bitmapSize)
            val g = IntArray(bitmapSize)
            val b = IntArray(bitmapSize)

            var sumR: Int
            var sumG: Int
            var sumB: Int

            // Caches the index of the pixel entering the window at each position. It is sized for
            // the longer side because both passes reuse it.
            val vMIN = IntArray(max(width, height))

            // The triangle weights sum to (radius + 1) squared, which is divSum squared, so divide
            // turns any weighted sum up to 255 times that into its average. Radius 2 gives weights
            // 1, 2, 3, 2, 1 with a sum of 9, so divide[900] is 100.
            val divSum = (divisor + 1) / 2
            val divide = IntArray(256 * divSum * divSum) { i -> i / (divSum * divSum) }

            // Circular buffer holding the RGB of each pixel now in the window.
            val stack = Array(divisor) { IntArray(3) }

            var stackIndex: Int

            var sir: IntArray

            var rbs: Int

            var routSum: Int
            var goutSum: Int
            var boutSum: Int

            var inRSum: Int
            var inGSum: Int
            var inBSum: Int

            var p: Int

            var yw: Int
            var yi: Int

            var yp: Int

            yw = 0
            yi = 0

            for (y in 0 until height) {
                sumR = 0
                sumG = 0
                sumB = 0

                routSum = 0
                goutSum = 0
                boutSum = 0

                inRSum = 0
                inGSum = 0
                inBSum = 0

                // Primes the window for x = 0. Samples right of the center go to the incoming
                // sums, and the center and those left of it go to the outgoing sums.
                for (i in -radius..radius) {
                    p = pixels[yi + DensityHolder.clampIndex(i, widthMinus1)]
                    sir = stack[i + radius]

                    sir[0] = Color.red(p)
                    sir[1] = Color.green(p)
                    sir[2] = Color.blue(p)

                    rbs = radiusPlus1 - abs(i)
                    sumR += sir[0] * rbs
                    sumG += sir[1] * rbs
                    sumB += sir[2] * rbs

                    if (i > 0) {
                        inRSum += sir[0]
                        inGSum += sir[1]
                        inBSum += sir[2]
                    } else {
                        routSum += sir[0]
                        goutSum += sir[1]
                        boutSum += sir[2]
                    }
                }

                // stackIndex marks the slot of the window's center pixel.
                stackIndex = radius

                for (x in 0 until width) {
                    r[yi] = divide[sumR]
                    g[yi] = divide[sumG]
                    b[yi] = divide[sumB]

                    // Subtracting the outgoing half and later adding the incoming half moves every
                    // weight over by one without rescanning the window.
                    sumR -= routSum
                    sumG -= goutSum
                    sumB -= boutSum

                    // This is the oldest slot, radius places behind the center. Adding divisor
                    // keeps the operand of % non-negative.
                    sir = stack[(stackIndex - radius + divisor) % divisor]

                    routSum -= sir[0]
                    goutSum -= sir[1]
                    boutSum -= sir[2]

                    // The entering column, radius + 1 to the right and capped at the last column,
                    // is the same for every row, so it is computed only on the first row.
                    if (y == 0) {
                        vMIN[x] = min(x + radiusPlus1, widthMinus1)
                    }

                    p = pixels[yw + vMIN[x]]

                    sir[0] = Color.red(p)
                    sir[1] = Color.green(p)
                    sir[2] = Color.blue(p)

                    inRSum += sir[0]
                    inGSum += sir[1]
                    inBSum += sir[2]

                    sumR += inRSum
                    sumG += inGSum
                    sumB += inBSum

                    stackIndex = (stackIndex + 1) % divisor
                    sir = stack[stackIndex % divisor]

                    // The new center moves from the incoming half to the outgoing half.
                    routSum += sir[0]
                    goutSum += sir[1]
                    boutSum += sir[2]

                    inRSum -= sir[0]
                    inGSum -= sir[1]
                    inBSum -= sir[2]

                    yi++
                }

                yw += width
            }

            for (x in 0 until width) {
                sumR = 0
                sumG = 0
                sumB = 0

                routSum = 0
                goutSum = 0
                boutSum = 0

                inRSum = 0
                inGSum = 0
                inBSum = 0

                // yp starts radius rows above the top, and max(0, yp) clamps those rows to row 0.
                yp = -radius * width

                for (i in -radius..radius) {
                    yi = max(0, yp) + x

                    sir = stack[i + radius]

                    sir[0] = r[yi]
                    sir[1] = g[yi]
                    sir[2] = b[yi]

                    rbs = radiusPlus1 - abs(i)

                    sumR += r[yi] * rbs
                    sumG += g[yi] * rbs
                    sumB += b[yi] * rbs

                    if (i > 0) {
                        inRSum += sir[0]
                        inGSum += sir[1]
                        inBSum += sir[2]
                    } else {
                        routSum += sir[0]
                        goutSum += sir[1]
                        boutSum += sir[2]
                    }

                    // yp stops at the last row, so in short columns the lower window repeats that
                    // row.
                    if (i < heightMinus1) {
                        yp += width
                    }
                }

                yi = x
                stackIndex = radius

                for (y in 0 until height) {
                    // Keep the original alpha, replace the color channels
                    pixels[yi] = (pixels[yi] and 0xffffff.inv()) or (divide[sumR] shl 16) or (divide[sumG] shl 8) or divide[sumB]

                    sumR -= routSum
                    sumG -= goutSum
                    sumB -= boutSum

                    sir = stack[(stackIndex - radius + divisor) % divisor]

                    routSum -= sir[0]
                    goutSum -= sir[1]
                    boutSum -= sir[2]

                    if (x == 0) {
                        // The value is stored already multiplied by width, as a row offset, and
                        // filled only for the first column.
                        vMIN[y] = min(y + radiusPlus1, heightMinus1) * width
                    }

                    p = x + vMIN[y]

                    sir[0] = r[p]
                    sir[1] = g[p]
                    sir[2] = b[p]

                    inRSum += sir[0]
                    inGSum += sir[1]
                    inBSum += sir[2]

                    sumR += inRSum
                    sumG += inGSum
                    sumB += inBSum

                    stackIndex = (stackIndex + 1) % divisor
                    sir = stack[stackIndex]

                    routSum += sir[0]
                    goutSum += sir[1]
                    boutSum += sir[2]

                    inRSum -= sir[0]
                    inGSum -= sir[1]
                    inBSum -= sir[2]

                    yi += width
                }
            }

            inputBitmap.setPixels(pixels, 0, inputBitmap.width, 0, 0, width, height)

            return inputBitmap
        }
    }

    /**
     * fromCallable defers the blur until subscription. The !! turns a null result into a
     * NullPointerException that reaches the subscriber's error handler.
     */
    private fun blur(bitmap: Bitmap): Single<Bitmap> {
        val blur: Single<Bitmap> = BlurTask(context.applicationContext).let {
            it.color = blurColor
            it.radius = blurRadius
            it.sampling = blurSampling

            Single.fromCallable<Bitmap> { blur(it, bitmap)!! }
        }

        return blur
    }

    /**
     * Always holds a value, so setImageBitmap can call dispose() without a null check.
     */
    private var disposable: Disposable = Disposable.disposed()

    /**
     * This color is used as the tint, and Color.TRANSPARENT turns tinting off.
     */
    var blurColor: Int = DEFAULT_COLOR

    var blurRadius: Int = DEFAULT_RADIUS
        set(value) {
            // Values outside 1 to 25 throw IllegalArgumentException and keep the old value.
            require(1 <= value && value < 26)

            field = value
        }

    var blurSampling: Int = DEFAULT_SAMPLING
        set(value) {
            // Zero would make blur throw.
            require(value > 0)

            field = value
        }

    init {
        // Crop-scaling lets the small blurred bitmap fill the whole view.
        setScaleType(ImageView.ScaleType.CENTER_CROP)
    }

    override fun setImageBitmap(bitmap: Bitmap?) {
        // Disposing first drops any earlier subscription, so an older, slower result cannot
        // replace a newer image.
        disposable.dispose()

        if (bitmap != null) {
            disposable = blur(bitmap).let {
                it.subscribeOn(Schedulers.computation())
            }.let {
                it.observeOn(AndroidSchedulers.mainThread())
            }.let {
                // Both callbacks call super, so this override and its blur are not entered again.
                // A failed blur clears the image.
                it.subscribe({ blurred: Bitmap -> super.setImageBitmap(blurred) }, { _: Throwable -> super.setImageBitmap(null) })
            }

            return
        }

        // A null bitmap clears the image at once, after any pending blur has been cancelled.
        super.setImageBitmap(null)
    }
}

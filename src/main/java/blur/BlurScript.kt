package blur

import android.content.Context

/**
 * The settings of one blur, copied from a BlurImageView when the blur starts: the context that
 * RenderScript runs in, the tint colour, the radius (1..25) and the downscale factor (above 0).
 */
class BlurScript(val context: Context) {
    var color: Int = 0
    var radius: Int = 1
    var sampling: Int = 1
}

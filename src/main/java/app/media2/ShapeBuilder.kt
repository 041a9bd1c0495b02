package app.media2

import com.google.android.material.shape.CornerSize
import com.google.android.material.shape.ShapeAppearanceModel

/**
 * The corner sizes of a Material shape, built into a ShapeAppearanceModel by [ShapeModel].
 * A corner left unset keeps the default (square) corner.
 */
class ShapeBuilder {
    var topLeftCornerSize: CornerSize? = null
    var topRightCornerSize: CornerSize? = null
    var bottomRightCornerSize: CornerSize? = null
    var bottomLeftCornerSize: CornerSize? = null
}

object ShapeModel {
    /** Corners of half the shorter side: a pill / circle. */
    @JvmField
    val PILL: CornerSize = ShapeAppearanceModel.PILL

    operator fun invoke(builder: ShapeBuilder): ShapeAppearanceModel {
        val model = ShapeAppearanceModel.builder()
        builder.topLeftCornerSize?.let { model.setTopLeftCornerSize(it) }
        builder.topRightCornerSize?.let { model.setTopRightCornerSize(it) }
        builder.bottomRightCornerSize?.let { model.setBottomRightCornerSize(it) }
        builder.bottomLeftCornerSize?.let { model.setBottomLeftCornerSize(it) }
        return model.build()
    }
}

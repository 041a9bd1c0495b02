package playbackcontrols

import android.view.View
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.updatePadding
import androidx.fragment.app.Fragment
import com.google.android.material.bottomsheet.BottomSheetBehavior
import org.koin.android.ext.android.getKoin
import org.koin.core.parameter.ParametersDefinition
import org.koin.core.qualifier.Qualifier
import org.koin.core.Koin
import kotlin.reflect.KClass

/**
 * Where a sheet fragment resolves its dependencies: the app's Koin container (they are singles).
 */
object ScopeAccess {
    fun scopeOf(fragment: Fragment): Koin = fragment.getKoin()
}

// Koin.get with the arguments in the order the sheet passes them.
internal fun Koin.get(qualifier: Qualifier?, parameters: ParametersDefinition?, clazz: KClass<*>): Any =
    get<Any>(clazz, qualifier, parameters)

/**
 * Applies the system bars' insets as they arrive: [block] reads them and returns the bottom
 * padding for [target] (none when null).
 */
internal fun applyBottomInsets(view: View, target: View?, block: (WindowInsetsCompat) -> Int) {
    ViewCompat.setOnApplyWindowInsetsListener(view) { _, insets ->
        val bottom = block(insets)
        target?.updatePadding(bottom = bottom)
        insets
    }
}

/**
 * The bottom sheet the view sits in: the nearest ancestor (or the view) laid out with a
 * BottomSheetBehavior.
 */
internal val View.root: View
    get() {
        var current: View = this
        while (((current.layoutParams as? CoordinatorLayout.LayoutParams)?.behavior) !is BottomSheetBehavior<*>) {
            current = current.parent as? View ?: return this
        }
        return current
    }

/*
 * Gathers unrelated static helpers and two component lookups. The largest group turns vector path
 * data, command letters followed by numbers, into PathCommand arrays and Android Paths:
 * parsePathNodes splits the text, parsePath feeds the result to PathCommand.toPath, and canMorph
 * and copyNodes compare and copy such arrays. Other helpers resolve theme attributes, with resolve
 * underlying resolveBoolean and resolveOrThrow, build cubic interpolators and convert arrays and
 * bytes. tryScalarSubscribe finishes an observer directly when its source can be called
 * synchronously.
 */
package material.util

import animation.PathCurveInterpolator
import checks.Checks
import com.bumptech.glide.c
import com.google.android.gms.common.api.Status
import com.google.android.gms.common.api.j_2
import com.google.protobuf.a0_2
import compat.Messages
import compat.Themeable
import components.Delegate
import disposables.NoopAction
import errors.ArgumentFailure
import functions.Mapper
import graphics.PathCommand
import inject.ComponentProvider
import interpolation.InterpolatorFactory
import observers.ScalarEmitter
import rx.ItemObserver
import rx.ItemSource
import tasks.TaskSource
import text.Strings
import android.content.Context
import android.content.res.TypedArray
import android.graphics.Path
import android.os.Build
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewParent
import android.view.animation.Interpolator
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputConnection
import android.widget.TextView
import java.io.Serializable
import java.util.concurrent.Callable

abstract class MaterialUtils: Themeable, Delegate {

    companion object {
        @JvmField
        var cachedBoolean: Boolean? = null

        @JvmField
        var appContext: Context? = null

        @JvmStatic
        fun tryScalarSubscribe(source: ItemSource<*>, observer: ItemObserver<Any?>, mapper: Mapper<Any?, *>): Boolean {
            val action = NoopAction.INSTANCE
            if (source is Callable<*>) {
                var onSubscribe: Any? = null
                try {
                    onSubscribe = source.call()
                } catch (t: Throwable) {
                    c.y(t)
                    observer.onSubscribe(action)
                    observer.onError(t)
                    return true
                }

                if (onSubscribe == null) {
                    observer.onSubscribe(action)
                    observer.onComplete()
                    return true
                }

                val mapped: ItemSource<Any?> = try {
                    val result = mapper.apply(onSubscribe)
                    // A null mapper result fails here and is caught below, reaching the observer
                    // as onError.
                    Checks.requireNonNull(result, "The mapper returned a null ObservableSource")
                    result as ItemSource<Any?>
                } catch (t: Throwable) {
                    c.y(t)
                    observer.onSubscribe(action)
                    observer.onError(t)
                    return true
                }

                // A callable inner source is read at once and its single value emitted through
                // ScalarEmitter; any other inner source gets the observer subscribed to it
                // directly.
                if (mapped is Callable<*>) {
                    val innerValue: Any? = try {
                        mapped.call()
                    } catch (t: Throwable) {
                        c.y(t)
                        observer.onSubscribe(action)
                        observer.onError(t)
                        return true
                    }
                    if (innerValue == null) {
                        observer.onSubscribe(action)
                        observer.onComplete()
                        return true
                    }
                    val result = ScalarEmitter(observer, innerValue)
                    // The observer receives the emitter before run delivers the value.
                    observer.onSubscribe(result)
                    result.run()
                } else {
                    mapped.subscribe(observer)
                }
                return true
            } else {
                return false
            }
        }

        @JvmStatic
        fun checkArgument(value: Any?, message: String?, condition: Boolean) {
            // The message is formatted only when the check fails.
            if (!condition) {
                throw ArgumentFailure(Strings.format(message, value), 4)
            }
        }

        @JvmStatic
        fun toHexString(bytes: ByteArray): String {
            // Each byte becomes two lowercase hex digits, so the result is twice bytes.size long:
            // bytes 10 and -1 give "0aff".
            val builder = StringBuilder(bytes.size * 2)
            for (i in bytes.indices) {
                builder.append(String.format("%02x", bytes[i]))
            }
            return builder.toString()
        }

        @JvmStatic
        fun canMorph(nodes: Array<PathCommand>?, other: Array<PathCommand>?): Boolean {
            if (nodes != null && other != null) {
                if (nodes.size != other.size) {
                    return false
                }
                for (i in nodes.indices) {
                    val node = nodes[i]
                    val type = node.type
                    val otherNode = other[i]
                    if (type != otherNode.type || node.params.size != otherNode.params.size) {
                        return false
                    }
                }
                return true
            }
            return false
        }

        @JvmStatic
        fun toLongArray(serializable: Serializable?): LongArray? {
            if (serializable is IntArray) {
                val values = LongArray(serializable.size)
                for (i in serializable.indices) {
                    values[i] = serializable[i].toLong()
                }
                return values
            }
            if (serializable is LongArray) {
                return serializable
            }
            return null
        }

        @JvmStatic
        fun copyOf(array: FloatArray, size: Int): FloatArray {
            if (size < 0) {
                throw IllegalArgumentException()
            }
            val length = array.size
            if (length < 0) {
                throw ArrayIndexOutOfBoundsException()
            }
            val min = Math.min(size, length)
            val result = FloatArray(size)
            System.arraycopy(array, 0, result, 0, min)
            return result
        }

        @JvmStatic
        fun cubicInterpolator(x1: Float, y1: Float, x2: Float, y2: Float): Interpolator {
            if (Build.VERSION.SDK_INT >= 21) {
                return InterpolatorFactory.create(x1, y1, x2, y2)
            }
            val path = Path()
            path.moveTo(0.0f, 0.0f)
            path.cubicTo(x1, y1, x2, y2, 1.0f, 1.0f)
            return PathCurveInterpolator(path)
        }

        // Splits path data at each command letter and parses the numbers following it
        @JvmStatic
        fun parsePathNodes(data: String?): Array<PathCommand>? {
            // Null data gives null and empty data an empty array. The first character always
            // begins the first command, whatever it is.
            if (data == null) {
                return null
            }
            val list = ArrayList<PathCommand>()
            var end = 1
            var start = 0
            while (end < data.length) {
                while (end < data.length) {
                    val ch = data[end]
                    // Stops at any ASCII letter: the first product is at most zero only for codes
                    // 65 to 90 (A to Z) and the second only for 97 to 122 (a to z). e and E are
                    // excluded so an exponent such as 1e-5 does not split a command.
                    if (((ch.code - 90) * (ch.code - 65) <= 0 || (ch.code - 122) * (ch.code - 97) <= 0) &&
                        ch != 'e' && ch != 'E'
                    ) {
                        break
                    }
                    end++
                }
                // Holds the command letter and its numbers, with surrounding spaces and control
                // characters removed.
                val chunk = data.substring(start, end).trim { it <= ' ' }
                if (chunk.isNotEmpty()) {
                    val values: FloatArray
                    if (chunk[0] != 'z' && chunk[0] != 'Z') {
                        try {
                            // Sized to the chunk length, which no count of numbers can exceed.
                            val parsed = FloatArray(chunk.length)
                            val length = chunk.length
                            // Starts at 1 to skip the command letter.
                            var index = 1
                            var count = 0
                            while (index < length) {
                                var cursor = index
                                var afterExponent = false
                                var seenDot = false
                                var endOfNumber = false
                                var startsNext = false
                                while (cursor < chunk.length) {
                                    val ch = chunk[cursor]
                                    if (ch != ' ') {
                                        if (ch != 'E' && ch != 'e') {
                                            when (ch) {
                                                ',' -> {
                                                    afterExponent = false
                                                    endOfNumber = true
                                                }
                                                '-' -> {
                                                    // A minus starts a new number unless it opens this
                                                    // one or follows e or E: "L30-5" yields 30 and -5,
                                                    // while "1e-5" stays one number.
                                                    if (cursor != index && !afterExponent) {
                                                        afterExponent = false
                                                        endOfNumber = true
                                                        startsNext = true
                                                    } else {
                                                        afterExponent = false
                                                    }
                                                }
                                                '.' -> {
                                                    // A second dot starts a new number, so ".5.5" yields
                                                    // 0.5 and 0.5.
                                                    if (!seenDot) {
                                                        afterExponent = false
                                                        seenDot = true
                                                    } else {
                                                        afterExponent = false
                                                        endOfNumber = true
                                                        startsNext = true
                                                    }
                                                }
                                                else -> afterExponent = false
                                            }
                                        } else {
                                            afterExponent = true
                                        }
                                    } else {
                                        afterExponent = false
                                        endOfNumber = true
                                    }
                                    if (endOfNumber) {
                                        break
                                    }
                                    cursor++
                                }
                                // Empty tokens, as between a comma and a space, add no value.
                                if (index < cursor) {
                                    parsed[count] = chunk.substring(index, cursor).toFloat()
                                    count++
                                }
                                // A minus or dot that ended the number is kept as the start of the
                                // next one; a comma or space is consumed.
                                index = if (startsNext) cursor else cursor + 1
                            }
                            values = copyOf(parsed, count)
                        } catch (e: NumberFormatException) {
                            // Text that toFloat rejects is rethrown with the offending chunk in
                            // the message.
                            throw RuntimeException(Messages.concat("error in parsing \"", chunk, "\""), e)
                        }
                    } else {
                        // z and Z take no arguments; any numbers after them are ignored.
                        values = FloatArray(0)
                    }
                    val type = chunk[0]
                    list.add(PathCommand(type, values))
                }
                // The next chunk begins at the letter that ended this one.
                start = end
                end++
            }
            // Adds a final one-letter command the loop never emits. For "M1,2z" the loop ends with
            // start at z and end one past it, so z is added with no values; when data ends in a
            // number, start equals data.length and nothing is added.
            if (end - start == 1 && start < data.length) {
                val type = data[start]
                val values = FloatArray(0)
                list.add(PathCommand(type, values))
            }
            return list.toTypedArray()
        }

        @JvmStatic
        fun parsePath(data: String?): Path? {
            val path = Path()
            val nodes = parsePathNodes(data)
            if (nodes != null) {
                try {
                    PathCommand.toPath(nodes, path)
                    return path
                } catch (e: RuntimeException) {
                    throw RuntimeException(a0_2.v("Error in parsing ", data), e)
                }
            }
            return null
        }

        @JvmStatic
        fun copyNodes(nodes: Array<PathCommand>?): Array<PathCommand>? {
            if (nodes == null) {
                return null
            }
            return Array(nodes.size) { PathCommand(nodes[it]) }
        }

        @JvmStatic
        fun absoluteGravity(gravity: Int, layoutDirection: Int): Int {
            if (Build.VERSION.SDK_INT >= 17) {
                return Gravity.getAbsoluteGravity(gravity, layoutDirection)
            }
            return gravity and 0x800000.inv()
        }

        @JvmStatic
        fun walkViewParents(info: EditorInfo, connection: InputConnection?, view: TextView) {
            if (connection != null && info.hintText == null) {
                var parent: ViewParent? = view.parent
                while (parent is View) {
                    parent = parent.parent
                }
            }
        }

        @JvmStatic
        fun clearRange(from: Int, to: Int, array: Array<Any?>) {
            var index = from
            while (index < to) {
                array[index] = null
                index++
            }
        }

        @JvmStatic
        fun resolve(context: Context, attr: Int): TypedValue? {
            val value = TypedValue()
            if (context.theme.resolveAttribute(attr, value, true)) {
                return value
            }
            return null
        }

        @JvmStatic
        fun resolveBoolean(context: Context, attr: Int, defaultValue: Boolean): Boolean {
            val value = resolve(context, attr)
            if (value != null && value.type == 18) {
                return value.data != 0
            }
            return defaultValue
        }

        @JvmStatic
        fun resolveOrThrow(context: Context, componentName: String?, attr: Int): TypedValue {
            val value = resolve(context, attr)
            if (value == null) {
                val message = String.format(
                    "%1\$s requires a value for the %2\$s attribute to be set in your app theme. You can either set the attribute in your theme or update your theme to inherit from Theme.MaterialComponents (or a descendant).",
                    componentName, context.resources.getResourceName(attr)
                )
                throw IllegalArgumentException(message)
            }
            return value
        }

        @JvmStatic
        fun setResult(status: Status, value: Any?, source: TaskSource<Any?>) {
            // When status.J() is true, value goes to source; otherwise source gets the exception
            // j_2 builds from status.
            if (status.J()) {
                source.setResult(value)
                return
            }
            source.setException(j_2(status))
        }

        @JvmStatic
        fun getAnimationResource(context: Context, attr: Int): Int {
            // Reads attr from the platform Animation_Activity style and gives -1 when it has no
            // resource there; the array is recycled before returning.
            val array: TypedArray = context.obtainStyledAttributes(android.R.style.Animation_Activity, intArrayOf(attr))
            val resourceId = array.getResourceId(0, -1)
            array.recycle()
            return resourceId
        }
    }

    override fun getComponent(paramClass: Class<*>?): Any? {
        // Gives null when no provider exists for the class; otherwise whatever the provider's get
        // returns.
        val provider: ComponentProvider<*>? = getProvider(paramClass)
        if (provider == null) {
            return null;
        }
        return provider.get();
    }

    override fun getComponents(paramClass: Class<*>?): Set<*>? {
        // A null from the set provider passes through as null, because the cast is nullable.
        return (getSetProvider(paramClass).get() as MutableSet<*>?)
    }

}

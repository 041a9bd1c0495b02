/*
 * Defines an abstract transport control whose subclasses supply the playback and display
 * operations, while open members default to no support. The companion holds shared helpers. A
 * parcel writer tags each field with an id and a size header. A Factory2 is installed on a
 * LayoutInflater by reflection, with the field lookup cached after the first attempt. The rest are
 * version-dependent package info and path animation, and small checks for playback state, rounding
 * and string interleaving. The parcel helpers come in pairs: beginObjectHeader returns a start
 * position that endObjectHeader needs to back-fill the size.
 */
package app.playback

import animation.PathAnimators
import motion.PathFollowProperty
import viewsupport.ViewSupport
import strategy.Strategy
import callbacks.ActionCallback
import android.animation.ObjectAnimator
import android.content.Context
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.graphics.Path
import android.graphics.Typeface
import android.os.Build
import android.os.Bundle
import android.os.Parcel
import android.os.Parcelable
import android.util.Log
import android.util.Property
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import java.lang.reflect.Field
import java.lang.reflect.Method
import modes.ActionHandle
import shape.ElevatedDrawable
import shape.SecondaryStrategy
import shape.PrimaryStrategy
import tasks.TaskToken

/**
 * Open members default to no action support, no availability, no controls, no callback and
 * unhandled key events, so subclasses override only what they provide.
 */
abstract class ControlBase {

    open fun supportsAction ()
        = false

    open fun isAvailable ()
        = false

    open fun createCallback(callback: ActionCallback): ActionHandle? {
        return null
    }

    open fun canShowControls ()
        = false

    /**
     * Subclasses must implement every operation from here through getPosition; nothing in this
     * class calls them.
     */
    abstract fun showTransport ()
    abstract fun hideTransport ()
    abstract fun showNext ()
    abstract fun setFullscreen (fullscreen: Boolean)
    abstract fun getContext () : Context
    abstract fun setTitle(title: CharSequence)
    abstract fun setVisible (visible: Boolean)
    abstract fun skipBack ()
    abstract fun skipForward ()
    abstract fun setEnabled (enabled: Boolean)
    abstract fun onKeyDown (keyCode: Int, event: KeyEvent): Boolean

    abstract fun isShowing (): Boolean
    abstract fun setProgress (progress: Int)
    abstract fun setTypeface (typeface: Typeface?, bold: Boolean)
    abstract fun reset ()
    abstract fun setMuted (muted: Boolean)
    abstract fun update ()
    abstract fun getPosition (): Int

    open fun onDetach () {
        // do nothing
    }

    open fun onKeyEvent (event: KeyEvent): Boolean
        = false

    companion object {
        @JvmField
        var factoryMethod: Method? = null
        @JvmField
        var factoryMethodChecked = false
        @JvmField
        var factoryMethod2: Method? = null
        @JvmField
        var factoryMethod2Checked = false
        /**
         * factoryField and factoryFieldChecked cache the reflective lookup done by
         * forceSetFactory2; the flag becomes true after the first attempt whether or not the field
         * was found.
         */
        @JvmField
        var factoryField: Field? = null
        @JvmField
        var factoryFieldChecked = false

        // Stores the summed elevation of all parent views in the drawable's state.
        @JvmStatic
        fun applyParentOffset(v: View, vh: ElevatedDrawable) {
            // Nothing is computed unless the drawable has params and they are enabled.
            val params = vh.viewState.params

            if (params == null || !params.enabled)
                return;

            var parent = v.parent;
            var offset = 0f;

            // The walk stops at the first parent that is not a View, such as the hierarchy root;
            // if getElevation returns 2 and 4 for two parents, offset becomes 6.
            while (parent is View) {
                offset += ViewSupport.getElevation(parent)
                parent = parent.parent
            }

            val vs = vh.viewState

            // The stored offset is written and update called only when the sum differs, so
            // repeated calls on an unchanged hierarchy do no extra work.
            if (vs.offset != offset) {
                vs.offset = offset
                vh.update()
            }
        }

        @Suppress("NOTHING_TO_INLINE")
        @JvmStatic
        inline fun checkNotNull(value: Any?, message: String) {
            if (value == null) {
                throw NullPointerException(message)
            }
        }

        @JvmStatic
        fun writeBundle(parcel: Parcel, id: Int, value: Bundle?, writeNull: Boolean) {
            if (value != null) {
                val start = beginObjectHeader(parcel, id)
                parcel.writeBundle(value)
                endObjectHeader(parcel, start)
                return
            }
            if (!writeNull) {
                return
            }
            writeSmallHeader(parcel, id, 0)
        }

        @JvmStatic
        fun writeByteArray(parcel: Parcel, id: Int, value: ByteArray?, writeNull: Boolean) {
            if (value != null) {
                val start = beginObjectHeader(parcel, id)
                parcel.writeByteArray(value)
                endObjectHeader(parcel, start)
                return
            }
            if (!writeNull) {
                return
            }
            writeSmallHeader(parcel, id, 0)
        }

        @JvmStatic
        fun writeDouble(parcel: Parcel, id: Int, value: Double?) {
            if (value == null) {
                return
            }
            writeSmallHeader(parcel, id, 8)
            parcel.writeDouble(value.toDouble())
        }

        @JvmStatic
        fun writeIntArray(parcel: Parcel, id: Int, value: IntArray?, writeNull: Boolean) {
            if (value != null) {
                val start = beginObjectHeader(parcel, id)
                parcel.writeIntArray(value)
                endObjectHeader(parcel, start)
                return
            }
            if (!writeNull) {
                return
            }
            writeSmallHeader(parcel, id, 0)
        }

        @JvmStatic
        fun writeInteger(parcel: Parcel, id: Int, value: Int?) {
            if (value == null) {
                return
            }
            writeSmallHeader(parcel, id, 4)
            parcel.writeInt(value.toInt())
        }

        @JvmStatic
        fun writeLong(parcel: Parcel, id: Int, value: Long?) {
            if (value == null) {
                return
            }
            writeSmallHeader(parcel, id, 8)
            parcel.writeLong(value.toLong())
        }

        @JvmStatic
        fun writeParcelable(parcel: Parcel, id: Int, value: Parcelable?, flags: Int, writeNull: Boolean) {
            if (value != null) {
                val start = beginObjectHeader(parcel, id)
                value.writeToParcel(parcel, flags)
                endObjectHeader(parcel, start)
                return
            }
            if (!writeNull) {
                return
            }
            writeSmallHeader(parcel, id, 0)
        }

        @JvmStatic
        fun writeString(parcel: Parcel, id: Int, value: String?, writeNull: Boolean) {
            if (value != null) {
                val start = beginObjectHeader(parcel, id)
                parcel.writeString(value)
                endObjectHeader(parcel, start)
                return
            }
            if (!writeNull) {
                return
            }
            writeSmallHeader(parcel, id, 0)
        }

        @JvmStatic
        fun writeStringArray(parcel: Parcel, id: Int, value: Array<String>?, writeNull: Boolean) {
            if (value != null) {
                val start = beginObjectHeader(parcel, id)
                parcel.writeStringArray(value)
                endObjectHeader(parcel, start)
                return
            }
            if (!writeNull) {
                return
            }
            writeSmallHeader(parcel, id, 0)
        }

        @JvmStatic
        fun writeStringList(parcel: Parcel, id: Int, value: List<String>?) {
            if (value == null) {
                return
            }
            val start = beginObjectHeader(parcel, id)
            parcel.writeStringList(value)
            endObjectHeader(parcel, start)
        }

        @JvmStatic
        fun writeParcelableArray(parcel: Parcel, id: Int, values: Array<out Parcelable?>?, flags: Int) {
            if (values == null) {
                return
            }
            val start = beginObjectHeader(parcel, id)
            val items = values
            val count = values.size
            parcel.writeInt(count)
            var index = 0
            while (index < count) {
                val item = items[index]
                if (item == null) {
                    parcel.writeInt(0)
                } else {
                    // Each item is preceded by its size, filled in after the item is written.
                    val sizePosition = parcel.dataPosition()
                    parcel.writeInt(1)
                    val itemStart = parcel.dataPosition()
                    item.writeToParcel(parcel, flags)
                    val itemEnd = parcel.dataPosition()
                    // Example: if sizePosition is 40, itemStart 44 and writeToParcel ends at 60,
                    // the int at 40 is rewritten from 1 to 16 and the position returns to 60 for
                    // the next item.
                    parcel.setDataPosition(sizePosition)
                    parcel.writeInt(itemEnd - itemStart)
                    parcel.setDataPosition(itemEnd)
                }
                ++index
            }
            endObjectHeader(parcel, start)
        }

        @JvmStatic
        fun writeParcelableList(parcel: Parcel, id: Int, values: List<*>?, writeNull: Boolean) {
            if (values != null) {
                val start = beginObjectHeader(parcel, id)
                val count = values.size
                parcel.writeInt(count)
                var index = 0
                while (index < count) {
                    val item = values[index] as Parcelable?
                    if (item == null) {
                        parcel.writeInt(0)
                    } else {
                        val sizePosition = parcel.dataPosition()
                        parcel.writeInt(1)
                        val itemStart = parcel.dataPosition()
                        item.writeToParcel(parcel, 0)
                        val itemEnd = parcel.dataPosition()
                        parcel.setDataPosition(sizePosition)
                        parcel.writeInt(itemEnd - itemStart)
                        parcel.setDataPosition(itemEnd)
                    }
                    ++index
                }
                endObjectHeader(parcel, start)
                return
            }
            if (!writeNull) {
                return
            }
            writeSmallHeader(parcel, id, 0)
        }

        @JvmStatic
        fun writeSmallHeader(parcel: Parcel, id: Int, size: Int) {
            // Packs size into the upper 16 bits and id into the lower 16, so id must fit in 16
            // bits; id 3 with size 4 gives 0x00040003, which is 262147.
            parcel.writeInt(size shl 16 or id)
        }

        // Writes the header with a size placeholder and returns the position where the data starts.
        @JvmStatic
        fun beginObjectHeader(parcel: Parcel, id: Int): Int {
            // ORing with -65536 sets the upper 16 bits to 0xFFFF instead of a size, and the zero
            // written next holds the real size once endObjectHeader fills it in.
            parcel.writeInt(id or -65536)
            parcel.writeInt(0)
            // The returned position is just past the placeholder, so the placeholder sits at start
            // - 4.
            return parcel.dataPosition()
        }

        // Fills in the size placeholder written by beginObjectHeader.
        @JvmStatic
        fun endObjectHeader(parcel: Parcel, start: Int) {
            // Example: with start 108 and the data ending at 120, the int at 104 becomes 12 and
            // the position is restored to 120 so later writes append.
            val end = parcel.dataPosition()
            parcel.setDataPosition(start - 4)
            parcel.writeInt(end - start)
            parcel.setDataPosition(end)
        }

        @JvmStatic
        fun createStrategy(type: Int): Strategy {
            return when (type) {
                0 -> PrimaryStrategy()
                1 -> SecondaryStrategy()
                else -> PrimaryStrategy()
            }
        }

        private const val TAG = "TransportRuntime"

        /**
         * The log tag is TAG and tag joined by a dot, so tag net logs under TransportRuntime.net.
         * message is a format string with object as its only argument, and a specifier that does
         * not match object makes String.format throw.
         */
        @JvmStatic
        fun logDebug(`object`: Any?, tag: String, message: String) {
            Log.d("$TAG.$tag", String.format(message, `object`))
        }

        @JvmStatic
        fun forceSetFactory2(
            inflater: LayoutInflater,
            listener: LayoutInflater.Factory2
        ) {
            if (!factoryFieldChecked) {
                try {
                    factoryField = LayoutInflater::class.java.getDeclaredField("mFactory2")
                    factoryField!!.isAccessible = true
                }
                catch (e: NoSuchFieldException) {
                    Log.e(
                        "LayoutInflaterCompatHC",
                        "forceSetFactory2 Could not find field 'mFactory2' on class " + LayoutInflater::class.java.name
                                + "; inflation may have unexpected results.", e
                    )
                }
                // Set even after NoSuchFieldException so the lookup is not repeated.
                factoryFieldChecked = true
            }
            if (factoryField != null) {
                try {
                    // A failed write is logged and swallowed, and the inflater keeps its previous
                    // factory.
                    factoryField!![inflater] = listener
                }
                catch (e: IllegalAccessException) {
                    Log.e(
                        "LayoutInflaterCompatHC",
                        ("forceSetFactory2 could not set the Factory2 on LayoutInflater "
                                + inflater + "; inflation may have unexpected results."),
                        e
                    )
                }
            }
        }

        @JvmStatic
        fun getPackageInfoCompat (packageManager: PackageManager, packageName: String) : PackageInfo {
            return if (Build.VERSION.SDK_INT >= 33)
                packageManager.getPackageInfo(packageName, PackageManager.PackageInfoFlags.of(0))
            else
                packageManager.getPackageInfo(packageName, 0)
        }

        @JvmStatic
        fun isActiveState (state: PlaybackState) : Boolean {
            return state == PlaybackState.CONNECTING || state == PlaybackState.PLAYING
        }

        // Merges both strings character by character, starting with input.
        @JvmStatic
        fun interleave (input: String, maybe: String) : String {
            // input must be as long as maybe or one longer, else require throws
            // IllegalArgumentException; for ace and bd the result is abcde, and two empty strings
            // give an empty string.
            val delta: Int = input.length - maybe.length
            require(delta in 0..1) { "Invalid input received" }

            val result = StringBuilder(input.length + maybe.length)

            for (index in input.indices) {
                result.append(input[index])

                // Skips the second character on the last round when input is one longer than
                // maybe.
                if (maybe.length > index)
                    result.append(maybe[index])
            }

            return result.toString()
        }

        @JvmStatic
        fun createPathAnimator(target: Any?, property: Property<*, *>?,
                                       path: Path?): ObjectAnimator {
            return if (Build.VERSION.SDK_INT >= 21) {
                PathAnimators.ofPath(target, property, path)
            } else {
                ObjectAnimator.ofFloat(target,
                    PathFollowProperty(property, path),
                    0.0f, 1.0f
                )
            }
        }

        @JvmStatic
        fun noOp(token: TaskToken) = Unit

        @JvmStatic
        fun roundToInt (value: Float) : Int {
            if (value.isNaN()) {
                throw IllegalArgumentException("Cannot round NaN value.")
            }

            return Math.round(value)
        }
    }
}

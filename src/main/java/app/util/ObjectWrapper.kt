/*
 * Implements many unrelated callback interfaces through one class. Each method casts target to the
 * type it needs, so an instance only works for the methods that match the object it was built
 * around. Constructors either take kind and target directly or pick the target from kind or the
 * SDK level. Methods that switch on kind decide between behaviours for the same callback. The
 * SequenceLoader methods treat target as an array and combine its elements' answers, and seekTo
 * builds on earliestTime. A companion function compares the stations table of a SqlDatabase with a
 * fixed expected schema.
 */
package app.util

import android.content.Context
import android.content.pm.PackageManager
import android.content.res.AssetFileDescriptor
import android.content.res.Resources
import android.net.Uri
import android.os.Build
import android.util.Log
import android.view.GestureDetector
import android.view.View
import android.view.ViewGroup
import android.view.ViewParent
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import androidx.activity.result.ActivityResultCallback
import androidx.fragment.app.FragmentManager
import androidx.leanback.widget.A0_2
import androidx.leanback.widget.r0_2
import app.viewcompat.CompatUtils
import app.crash.CrashHandler
import app.crash.TaskAwait
import app.crash.UncaughtExceptionTask
import app.dbhelper.ValidationResult
import app.emoji.EditTextHelper
import app.encoder.EncodeOptions
import app.encoder.Encoder
import app.gestures.MediaMetadataBuilder
import app.http.HttpCall
import app.http.HttpCallback
import app.http.HttpResponse
import app.imageheader.EndOfStreamException
import app.imageheader.ImageReader
import app.items.ItemsFragment
import app.loader.Loader
import app.loader.LoaderFactory
import app.loader.LoaderRegistry
import app.ui.pool.ObjectFactory
import app.loader.ObjectLoader
import app.loader.ResourceIdLoader
import app.media.SequenceLoader
import app.network.RequestFailedException
import app.observers.SuccessObserver
import app.overlay.OverlayHelper
import app.overlay.OverlayHost
import app.pool.PoolHolder
import app.room.schema.ColumnInfo
import app.room.schema.ForeignKeyInfo
import app.room.schema.IndexInfo
import app.room.schema.TableSchema
import app.sqlite.SqlDatabase
import com.google.android.material.appbar.AppBarLayout
import compat.view.GestureHelper
import compat.view.InsetsCompat
import compat.view.InsetsListener
import compat.view.ViewCompatHelper
import compat.view.ViewFitsCompat
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.util.ArrayList
import java.util.HashMap
import java.util.HashSet

// Shared implementation of several callbacks; kind selects the behaviour and target holds the wrapped object.
class ObjectWrapper : InsetsListener, OverlayHost, LoaderFactory, Encoder, ImageReader, HttpCallback,
	SequenceLoader, ActivityResultCallback<Any?>, com.bumptech.glide.manager.n_2,
	com.google.android.gms.common.internal.f {
	val kind: Int
	val target: Any

	/**
	 * The caller must supply a target whose type matches the methods later invoked on this
	 * instance.
	 */
	constructor(obj: Any, id: Int) {
		kind = id
		target = obj
	}

	constructor(ctx: Context, dv: ViewGroup, view1: View) {
		kind = 2
		target = OverlayHelper(ctx, dv, view1, this)
	}

	constructor(editText: EditText) {
		kind = 14
		// Below KitKat a CompatUtils takes the place of the EditTextHelper.
		target = if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) CompatUtils() else EditTextHelper(editText)
	}

	/**
	 * Type 8 gets an ObjectFactory, which createLoader casts back for kind 8. Type 25 gets a
	 * HashMap, and every other type gets an empty ArrayList with a capacity of 20.
	 */
	constructor(type: Int) {
		kind = type
		when (type) {
			8 -> target = ObjectFactory(7)
			25 -> target = HashMap<Any, Any>()
			else -> target = ArrayList<Any>(20)
		}

	}

	constructor(context: Context, listener: GestureDetector.OnGestureListener) {
		kind = 5
		// SDK levels above 17 use MediaMetadataBuilder, and lower ones use GestureHelper.
		target = if (Build.VERSION.SDK_INT > 17) MediaMetadataBuilder(context, listener) else GestureHelper(context, listener)
	}

	companion object {
		@JvmStatic
		fun validateStationsTable(db: SqlDatabase): ValidationResult {
			// "key" is the only expected column with a primary-key position of 1. Every other
			// column has position 0.
			val columns = HashMap<String, ColumnInfo>(13)
			columns.put("key", ColumnInfo(1, 1, "key", "TEXT", null, true))
			columns.put("name", ColumnInfo(0, 1, "name", "TEXT", null, false))
			columns.put("logo", ColumnInfo(0, 1, "logo", "TEXT", null, false))
			columns.put("meta", ColumnInfo(0, 1, "meta", "TEXT", null, false))
			columns.put("url", ColumnInfo(0, 1, "url", "TEXT", null, false))
			columns.put("url_low", ColumnInfo(0, 1, "url_low", "TEXT", null, false))
			columns.put("url_high", ColumnInfo(0, 1, "url_high", "TEXT", null, false))
			columns.put("url_extra_low", ColumnInfo(0, 1, "url_extra_low", "TEXT", null, false))
			columns.put("is_favorite", ColumnInfo(0, 1, "is_favorite", "INTEGER", null, true))
			columns.put("timestamp", ColumnInfo(0, 1, "timestamp", "INTEGER", null, true))
			columns.put("position", ColumnInfo(0, 1, "position", "INTEGER", null, true))
			columns.put("tag", ColumnInfo(0, 1, "tag", "TEXT", null, false))
			columns.put("sort", ColumnInfo(0, 1, "sort", "INTEGER", null, true))
			// The expected schema has no foreign keys and a single non-unique ascending index on
			// name.
			val foreignKeys = HashSet<ForeignKeyInfo>(0)
			val indices = HashSet<IndexInfo>(1)
			indices.add(IndexInfo("index_stations_name", false, listOf("name"), listOf("ASC")))
			val expected = TableSchema(columns, foreignKeys, indices)

			val existingColumns: Map<String, ColumnInfo> = db.query("PRAGMA table_info(`stations`)").use { cursor ->
				if (cursor.columnCount <= 0) {
					emptyMap()
				} else {
					val nameIndex = cursor.getColumnIndex("name")
					val typeIndex = cursor.getColumnIndex("type")
					val notNullIndex = cursor.getColumnIndex("notnull")
					val pkIndex = cursor.getColumnIndex("pk")
					val defaultValueIndex = cursor.getColumnIndex("dflt_value")
					buildMap {
						while (cursor.moveToNext()) {
							val name: String = cursor.getString(nameIndex)
							val type: String = cursor.getString(typeIndex)
							val notNull = cursor.getInt(notNullIndex) != 0
							val primaryKeyPosition = cursor.getInt(pkIndex)
							val defaultValue = cursor.getString(defaultValueIndex)
							// Columns are keyed by name, so the order of the columns in the table
							// does not affect the map.
							put(name, ColumnInfo(primaryKeyPosition, 2, name, type, defaultValue, notNull))
						}
					}
				}
			}

			val existingForeignKeys = db.query("PRAGMA foreign_key_list(`stations`)").use { cursor ->
				val idIndex = cursor.getColumnIndex("id")
				val seqIndex = cursor.getColumnIndex("seq")
				val tableIndex = cursor.getColumnIndex("table")
				val onDeleteIndex = cursor.getColumnIndex("on_delete")
				val onUpdateIndex = cursor.getColumnIndex("on_update")
				val mappings = com.bumptech.glide.e_2.o(cursor)
				// Rewinds the cursor so the loop starts at the first row, whatever position the
				// earlier call left it in.
				cursor.moveToPosition(-1)
				buildSet {
					while (cursor.moveToNext()) {
						// SQLite lists a multi-column foreign key once per column, with seq
						// running from 0. Only the seq 0 row creates an entry, and the mapping
						// entries with the same id supply all of its columns. For example, a
						// two-column key gives rows with seq 0 and 1, and these produce one
						// ForeignKeyInfo holding both column pairs.
						if (cursor.getInt(seqIndex) != 0) {
							continue
						}
						val id = cursor.getInt(idIndex)
						val fromColumns = ArrayList<String>()
						val toColumns = ArrayList<String>()
						val matching = mappings.filter { it.id == id }
						for (mapping in matching) {
							fromColumns.add(mapping.from)
							toColumns.add(mapping.to)
						}
						val table: String = cursor.getString(tableIndex)
						val onDelete: String = cursor.getString(onDeleteIndex)
						val onUpdate: String = cursor.getString(onUpdateIndex)
						add(ForeignKeyInfo(table, onDelete, onUpdate, fromColumns, toColumns))
					}
				}
			}

			val existingIndices = db.query("PRAGMA index_list(`stations`)").use { cursor ->
				val nameIndex = cursor.getColumnIndex("name")
				val originIndex = cursor.getColumnIndex("origin")
				val uniqueIndex = cursor.getColumnIndex("unique")
				if (nameIndex == -1 || originIndex == -1 || uniqueIndex == -1) {
					null
				} else {
					buildSet {
						while (cursor.moveToNext()) {
							// Only indices whose SQLite origin is "c" (created by CREATE INDEX)
							// are kept. Indices made implicitly for UNIQUE or PRIMARY KEY
							// constraints are skipped.
							if ("c" != cursor.getString(originIndex)) {
								continue
							}
							val name: String = cursor.getString(nameIndex)
							val unique = cursor.getInt(uniqueIndex) == 1
							// If any single index cannot be resolved, the whole index set becomes
							// null instead of a partial set.
							val index = com.bumptech.glide.e_2.p(db, name, unique) ?: return@use null
							add(index)
						}
					}
				}
			}

			val found = TableSchema(existingColumns, existingForeignKeys, existingIndices)
			// Any difference makes the result invalid, with a message holding both the expected
			// and the found schema. A match gives a valid result with no message.
			if (expected != found) {
				val message = "stations(ru.jalvebex.core.db.Station).\n Expected:\n$expected\n Found:\n$found"
				return ValidationResult(false, message)
			}
			return ValidationResult(true, null)
		}
	}

	fun onSelectedChanged(itemViewHolder: r0_2?, item: Any?, rowViewHolder: A0_2?, row: Any?) {
		when (kind) {
			// Kind 20 ignores selection changes. Other kinds compare the new selected position
			// with the stored one and update the target only when it has changed, so reselecting
			// the same position does nothing.
			20 -> {}
			else -> run {
				val b = target as androidx.leanback.app.o_2
				val selectedItemIndex = b.x0.c.selectedPosition
				if (selectedItemIndex != b.A0) {
					b.A0 = selectedItemIndex
					b.e0()
				}
			}
		}
	}

	fun handleUncaughtException(fragment: ItemsFragment, thread: Thread, throwable: Throwable) {
		val b = target as CrashHandler
		// Locking the handler makes concurrent uncaught exceptions be handled one at a time. The
		// calling thread waits for the background task, and a failure while waiting is logged but
		// not rethrown.
		synchronized(b) {
			val msg = "Handling uncaught exception \"$throwable\" from thread ${thread.name}"
			if (Log.isLoggable("FirebaseCrashlytics", Log.DEBUG)) {
				Log.d("FirebaseCrashlytics", msg, null)
			}
			val currentTimeMillis = System.currentTimeMillis()
			val task = b.backgroundWorker.submitTask(UncaughtExceptionTask(b, currentTimeMillis, throwable, thread, fragment))
			try {
				TaskAwait.await(task)
			} catch (e: Exception) {
				Log.e("FirebaseCrashlytics", "Error handling uncaught exception", e)
			}
		}
	}

	fun filter(charSequence: CharSequence, i: Int, i1: Int, spanned: Boolean): CharSequence {
		return charSequence
	}

	fun onEditorInfo(outAttrs: EditorInfo) {

	}

	override fun anyTrue() : Boolean {
		// Returns true at the first element that reports true. An empty array gives false.
		var b = target as Array<SequenceLoader>
		for (b2 in b) {
			val b3 = b2
			if (b3.anyTrue()) {
				return true
			}
		}
		return false
	}

	override fun addToOverlay(v: View) {
		val b = target as OverlayHelper

        val parent = b.hostView
        // Once disposed, an overlay cannot take views again, and callers must get a new one.
        if (b.disposed) {
            throw IllegalStateException(
                "This overlay was disposed already. Please use a new one via " +
                        "ViewGroupUtils.getOverlay()"
            )
        }
        val viewRemoveFromTmpDetached: View = v
        val currentParent: ViewParent? = viewRemoveFromTmpDetached.getParent()
        if (currentParent is ViewGroup) {
            val currentParentViewGroup: ViewGroup = currentParent
            // When the view is moving from another parent that is attached to the window, it is
            // shifted by the difference between the two parents' screen positions so it stays in
            // place. For example, an old parent at (100, 200) and a host at (0, 50) shift the view
            // by +100 and +150.
            if (currentParentViewGroup != parent && currentParentViewGroup.getParent() != null
                && ViewCompatHelper.isAttachedToWindow(currentParentViewGroup)
            ) {
                val loc = IntArray(2)
                val loc2 = IntArray(2)
                currentParentViewGroup.getLocationOnScreen(loc)
                parent.getLocationOnScreen(loc2)
                ViewCompatHelper.offsetLeftAndRight(viewRemoveFromTmpDetached, loc[0] - loc2[0])
                ViewCompatHelper.offsetTopAndBottom(viewRemoveFromTmpDetached, loc[1] - loc2[1])
            }
            currentParentViewGroup.removeView(viewRemoveFromTmpDetached)
            if (viewRemoveFromTmpDetached.getParent() != null) {
                currentParentViewGroup.removeView(viewRemoveFromTmpDetached)
            }
        }
        b.addView(viewRemoveFromTmpDetached)
	}

	override fun readShort() : Short {
		// Reads a single byte, which gives 0 to 255. End of stream throws EndOfStreamException
		// instead of returning -1.
		val b = target as InputStream
		val ch1 = b.read()
		if (ch1 == -1) {
			throw EndOfStreamException()
		}

		return ch1.toShort()
	}

	override fun onResponseReady(v : HttpCall, y : HttpResponse) {
		val b = target as SuccessObserver
		val body = y.body
		// Only a successful response with a body delivers a result. Any other response closes the
		// body if there is one and reports RequestFailedException.
		if (y.isSuccessful() && body != null) {
			b.onSuccess(body.readString())
			return
		}
		body?.close()
		b.onError(RequestFailedException())
	}

	override fun onApplyWindowInsets(v: View, insets: InsetsCompat): InsetsCompat {
		when (kind) {
			// Kind 0 copies the bottom, left and right system-window insets into the bar's
			// margins. Both branches return the insets unchanged.
			0 -> {
				val bar = target as BottomBar
				bar.extraBottomInset = insets.systemWindowInsetBottom()
				bar.extraLeftInset = insets.systemWindowInsetLeft()
				bar.extraRightInset = insets.systemWindowInsetRight()
				bar.updateMargins()
				return insets
			}
			else -> {
				val layout = target as AppBarLayout
				// Insets are kept only when the layout fits system windows. Otherwise null is
				// stored.
				val newInsets = if (ViewFitsCompat.getFitsSystemWindows(layout)) insets else null
				if (!com.bumptech.glide.e_2.g(layout.lastInsets, newInsets)) {
					layout.lastInsets = newInsets
					// Drawing is enabled only when there is a status-bar foreground and a top
					// inset above zero.
					layout.setWillNotDraw(!(layout.statusBarForeground != null && layout.topInset > 0))
					layout.requestLayout()
				}
				return insets
			}
		}
	}

	override fun earliestTime(): Long {
		val b = target as Array<SequenceLoader>
		// Takes the smallest value that is not Long.MIN_VALUE, and returns Long.MIN_VALUE when no
		// element has one. For example, 300, MIN_VALUE and 120 give 120.
		var b2 = Long.MAX_VALUE
		for (b3 in b) {
			val b4 = b3.earliestTime()
			if (b4 != Long.MIN_VALUE) {
				b2 = minOf(b2, b4)
			}
		}
		if (b2 == Long.MAX_VALUE) {
			return Long.MIN_VALUE
		}
		return b2
	}

    override fun onFailure(v : HttpCall, e: IOException) {
        val b = target as SuccessObserver
        b.onError(e)

    }

	override fun readUnsignedShort(): Int {
		// Combines two byte reads with the first as the high byte. For example, bytes 1 then 2
		// give 258.
		return readShort().toInt() shl 8 or readShort().toInt()
	}

    override fun onActivityResult(result: Any?) {
        @Suppress("UNCHECKED_CAST")
        val o = result as Map<String, Boolean>
        val b = target as FragmentManager

        // The keys and values of the same map iterate in matching order, so index i of permissions
        // and grantResults refers to the same entry.
        val permissions = o.keys.toTypedArray()
        val grantResults = IntArray(o.values.size) { index ->
            if (o.values.elementAt(index)) PackageManager.PERMISSION_GRANTED
            else PackageManager.PERMISSION_DENIED
        }

        // Results are matched first in, first out: this result goes to the oldest launched
        // request. With no request pending, it is only logged.
        val requestedPermissions = b.mLaunchedFragments.pollFirst()
        if (requestedPermissions == null) {
            Log.w("FragmentManager", "No permissions were requested for $this")
            return
        }
        val who = requestedPermissions.mWho
        val fragment = b.mFragmentStore.findFragmentByWho(who)

        if (fragment == null) {
            Log.w("FragmentManager", "Permission request result delivered for unknown Fragment $who")
            return
        }
        fragment.onRequestPermissionsResult(requestedPermissions.mRequestCode, permissions, grantResults)
	}

	override fun readFully(len: Int, buffer: ByteArray): Int {
        // Reads until len bytes are filled or the stream ends, and returns the count, which can be
        // short at end of stream. It throws only when nothing was read and the stream had already
        // ended. A len of 0 returns 0.
        var totalLength = 0
        var read = 0
        while (totalLength < len) {
            read = (target as InputStream).read(buffer, totalLength, len - totalLength)
            if (read == -1) {
                break
            }
            totalLength += read
        }
        if (totalLength == 0 && read == -1) {
            throw EndOfStreamException()
        }
        return totalLength
	}

	override fun createLoader(w : LoaderRegistry): Loader {
		when (kind) {
			// Kind 8 relies on the ObjectFactory target from the int constructor. Any other kind
			// requires a Resources target.
			8 -> return ObjectLoader(target as ObjectFactory, 1)
			else -> return ResourceIdLoader(target as Resources, w.build(Uri::class.java, AssetFileDescriptor::class.java))
		}
	}

	override fun earliestEndTime(): Long {
		// Follows the same rule as earliestTime: the minimum value that is not MIN_VALUE, or
		// MIN_VALUE when no element has one.
		val b = target as Array<SequenceLoader>
		var b2 = Long.MAX_VALUE
		for (b3 in b) {
			val b4 = b3.earliestEndTime()
			if (b4 != Long.MIN_VALUE) {
				b2 = minOf(b2, b4)
			}
		}
		if (b2 == Long.MAX_VALUE) {
			return Long.MIN_VALUE
		}
		return b2
	}

	override fun write(w : Any, file: File, options: EncodeOptions): Boolean {
        val newStream: InputStream = w as InputStream
		val b = target as PoolHolder
        // A 64 KiB buffer is borrowed from the pool and returned in finally, even on failure. The
        // result is true only when the whole stream was copied and the file closed. An IOException
        // is logged at debug level and gives false. The input stream is left open.
        val buffer = b.get(65536, ByteArray::class.java) as ByteArray
        var success = false
        var outputStream: OutputStream? = null
        try {
            outputStream = FileOutputStream(file)
            var length: Int
            while (newStream.read(buffer).also { length = it } != -1) {
                outputStream.write(buffer, 0, length)
            }
            outputStream.close()
            success = true
        } catch (e: IOException) {
            if (Log.isLoggable("StreamEncoder", Log.DEBUG)) {
                Log.d("StreamEncoder", "Failed to encode data onto the OutputStream", e)
            }
        } finally {
            if (outputStream != null) {
                try {
                    outputStream.close()
                } catch (e: IOException) {
                }
            }
            b.put(buffer)
        }
        return success
	}

	override fun skip(j: Long): Long {
		val b = target as InputStream
		// A negative count skips nothing and returns 0.
		if (j < 0) {
			return 0L
		} else {
            var remaining = j
            while (remaining > 0) {
                var read = b.skip(remaining)
                // When skip makes no progress, one byte is read instead, and end of stream stops
                // the loop. For example, with j=10, skip giving 4 and then 0, and read() returning
                // a byte, remaining goes 10 to 6 to 5. The return value counts the bytes actually
                // passed.
                if (read <= 0) {
                    read = if (b.read() == -1) {
                        break
                    } else {
                        1
                    }
                }
                remaining -= read
            }
            return j - remaining
		}
	}

	override fun removeFromOverlay(v: View) {
		val b = target as OverlayHelper
        b.removeView(v)
        // The overlay is detached from its host and disposed only when it has no children and no
        // drawables. After that, addToOverlay throws.
        if (b.childCount == 0) {
            val overlayViewDraw = b.drawables
            if (overlayViewDraw == null || overlayViewDraw.size == 0) {
                b.disposed = true
                b.hostView.removeView(b)
            }
        }
	}

	override fun toString(): String {
		when (kind) {
			// Kind 7 requires a String target.
			7 -> return target as String
			26 -> return super.toString() + "{fragment=" + target + "}"
			else -> {
				return super.toString()
			}
		}
	}

	override fun seekTo(j: Long) : Boolean {
		var b = false
		do {
			// Each pass asks to seek those loaders that are at the overall earliest time or at or
			// before j. Passes repeat while any loader reports progress. An earliest time of
			// MIN_VALUE means none is pending and ends the loop. The result is true if any pass
			// made progress.
			val earliest = earliestTime()
			var b2 = false
			if (earliest != Long.MIN_VALUE) {
				val b = target as Array<SequenceLoader>
				var b3 = false
				for (b4 in b) {
					val b5 = b4.earliestTime()
					if (b5 == earliest || (b5 != Long.MIN_VALUE && b5 <= j)) {
						val seekTo = b4.seekTo(j)
						b3 = b3 or seekTo
					}
				}
				b2 = b3
			}
			if (!b2) {
				break
			} else {
				b = true
			}
		} while (b2)

		return b
	}

	override fun reevaluate(positionUs: Long) {
		// Forwards the position to every loader in order.
		val b = target as Array<SequenceLoader>
		for (b2 in b) {
			b2.reevaluate(positionUs)
		}
	}

    fun reset() {
        (target as androidx.emoji2.text.l_2).e()
    }
}

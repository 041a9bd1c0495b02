/*
 * Converts values for many call sites through one class: the kind given to the constructor picks
 * which branch apply and fromBundle take, while the other interface methods ignore kind. apply
 * turns stations, lists, header maps and a database into media items, maps, strings and context
 * records; fromBundle rebuilds playlist, segment and subtitle objects from Bundles keyed by small
 * integers written in base 36. The remaining overrides each do one fixed job: window-inset
 * padding, Google sign-in by ID token, a not-empty filter and component lookup. A kind with no
 * matching branch falls to the final else of whichever of the two methods is called.
 */
package app.jalvebex.media

import android.database.sqlite.SQLiteDatabase
import android.graphics.Bitmap
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.text.Layout
import android.util.Base64
import android.view.View
import androidx.core.view.OnApplyWindowInsetsListener
import androidx.core.view.WindowInsetsCompat
import app.station.CloudStationMapper
import com.google.android.gms.auth.api.signin.GoogleSignInAccount
import com.google.firebase.firestore.FirestoreRegistrar
import components.ComponentSource
import components.InstanceFactory
import convert.Converter
import credential.IdTokenCredential
import cuebytes.SubtitleCueBytes
import cues.SubtitleCue
import app.station.edit.NotEmptyCheck
import app.station.edit.StationFieldGetter
import engine.BundleCreator
import engine.BundleValue
import engine.FavoritesFragment
import functions.Filter
import functions.Mapper
import items.Strings
import app.widget.MetaGetter
import app.widget.StationKeyGetter
import pending.TaskResult
import pending.TaskStep
import player.BundleUtil
import player.SourceEntry
import priority.PriorityCodes
import records.EncodedRecord
import secureprefs.SecurePrefsAccess
import segments.Segment
import segments.SegmentGroup
import app.settings.SettingsFragment
import app.player2.StateMapper
import app.db2.Station
import storage.DatabaseFunction
import tracks.Playlist
import tracks.PlaylistItem
import tracks.TrackEntry
import transport.ContextRecord

class ValueConverter(val kind: Int) : Mapper, BundleCreator, Filter, TaskStep, InstanceFactory,
    OnApplyWindowInsetsListener, DatabaseFunction, Converter {
    /**
     * Delegates component lookup to FirestoreRegistrar whatever the kind.
     */
    override fun getComponents(source: ComponentSource): Any? {
        return FirestoreRegistrar.a(source)
    }
    /**
     * Ignores the fragment and fixes kind 21, which matches no case in apply or fromBundle, so
     * both fall to their final else branches.
     */
    constructor(fragment: SettingsFragment) : this(21)

    /**
     * Throws ClassCastException for a non-TrackEntry and NullPointerException when its value is
     * null; the value itself is discarded, so the call only asserts.
     */
    fun checkNotNull(event: Any?) {
        (event as TrackEntry).value!!
    }



    override fun onApplyWindowInsets(
        view: View, insets: WindowInsetsCompat
    ): WindowInsetsCompat {
        // System-bar insets become left, right and bottom padding while top padding is forced to
        // 0, so content is not pushed down from the top edge.
        insets.getInsets(WindowInsetsCompat.Type.systemBars()).apply {
            view.setPadding(left, 0, right, bottom)
        }

        // Returning CONSUMED stops these insets from reaching child views, so no descendant pads
        // itself a second time.
        return WindowInsetsCompat.CONSUMED
    }

    /**
     * requireNotNull throws IllegalArgumentException when the account has no ID token, before any
     * sign-in call is made; the credential's second argument is passed as null.
     */
    override fun signIn(input: Any?): TaskResult {
        val account = input as GoogleSignInAccount
        val cred = IdTokenCredential(requireNotNull(account.idToken), null)
        return Strings.auth().signInWithCredential(cred)
    }

    override fun apply(input: Any?): Any? {
        when (kind) {
            0 -> {
                val station = input as Station
                // Kind 0 wraps a single station in a one-element list, giving callers the same
                // list shape that kind 1 returns for many stations.
                return arrayListOf(Strings.toMediaItem(station))
            }
            1 -> {
                @Suppress("UNCHECKED_CAST")
                val list = input as List<Any>
                return Strings.toMediaItems(list)
            }
            3 -> {
                // Kinds 3, 14, 20, 22, 25 and 26 each forward the input to a single getter; a null
                // input throws NullPointerException here instead of reaching it.
                return SecurePrefsAccess.invoke(input!!)
            }
            14 -> {
                return CloudStationMapper.invoke(input!!)
            }
            17 -> {
                @Suppress("UNCHECKED_CAST")
                val list = input as List<Station>
                // Keys the stations by Station.key; when two stations share a key the later one
                // wins, e.g. [A(key 5), B(key 5)] gives {5: B}.
                return list.associateBy(Station::key)
            }
            19 -> {
                @Suppress("UNCHECKED_CAST")
                val headers = input as Map<String, List<String>>
                // Returns the first non-empty value of the ICY-NAME header: ["", "Jazz FM"] gives
                // "Jazz FM", while a missing header or only empty values give "".
                return headers["ICY-NAME"]?.firstOrNull { it.isNotEmpty() } ?: ""
            }
            20 -> {
                return StationFieldGetter.get(input!!)
            }
            22 -> {
                return StateMapper.get(input!!)
            }
            25 -> {
                return MetaGetter.get(input!!)
            }
            26 -> {
                return StationKeyGetter.get(input!!)
            }
            28 -> {
                // Selects each transport context that has at least one event; distinct collapses
                // the repeated rows the join yields when a context has several events.
                val sql = "SELECT distinct t._id, t.backend_name, t.priority, t.extras FROM transport_contexts AS t, events AS e WHERE e.context_id = t._id"
                val query = (input as SQLiteDatabase).rawQuery(sql, emptyArray<String>())

                // use closes the cursor even if building a record throws; columns 1 to 3 fill
                // backend name, priority and extras in SELECT order.
                return query.use { cursor ->
                    ArrayList<Any?>().also { contexts ->
                        while (cursor.moveToNext()) {
                            contexts += ContextRecord.builder().run {
                                setBackendName(cursor.getString(1))
                                priority = PriorityCodes.fromValue(cursor.getInt(2))
                                // A NULL extras column stays null; otherwise the stored Base64
                                // text is decoded back to bytes.
                                extras = cursor.getString(3)?.let { Base64.decode(it, Base64.DEFAULT) }
                                build()
                            }
                        }
                    }
                }
            }
            else -> {
                // Every other kind, including 21 from the SettingsFragment constructor, expects a
                // SourceEntry and wraps it; any other input throws ClassCastException.
                return EncodedRecord(input as SourceEntry)
            }
        }
    }

    override fun test(input: Any?): Boolean {
        // Delegates to NotEmptyCheck and casts its result to Boolean; a null input throws
        // NullPointerException before the check runs.
        return NotEmptyCheck.invoke(input!!) as Boolean
    }

    /**
     * The flag is ignored; only kind is kept.
     */
    constructor(kind: Int, flag: Boolean) : this(kind)

    /**
     * Bundle keys are small integers written in base 36, so 0 to 9 stay digits while 10 becomes
     * "a" and 16 becomes "g"; Character.MAX_RADIX is also 36, so both spellings below produce the
     * same keys.
     */
    override fun fromBundle(bundle: Bundle): BundleValue {
        return when (kind) {
            // The title under key 1 defaults to an empty string; the child list under key 0 is
            // rebuilt with FavoritesFragment.CREATOR and becomes empty when absent.
            5 ->
                PlaylistItem(
                    bundle.getString(1.toString(36), ""),
                    (bundle.getParcelableArrayList<Bundle>(0.toString(36))
                        ?.let { BundleUtil.toList(FavoritesFragment.CREATOR, it) } ?: emptyList()).toTypedArray()
                )

            6 -> {
                val list = bundle.getParcelableArrayList<Bundle>(0.toString(36))
                // A missing list under key 0 gives an empty Playlist rather than an error.
                if (list == null) Playlist()
                else Playlist(*BundleUtil.toList(PlaylistItem.CREATOR, list).toTypedArray())
            }

            // Segments under key 1 default to none, the long under key 2 to 0, the long under key
            // 3 to the negative default shown, and the int under key 4 to Bundle's default of 0.
            7 ->
                SegmentGroup(
                    bundle
                        .getParcelableArrayList<Bundle>(1.toString(36))
                        ?.map { Segment.CREATOR.fromBundle(it) as Segment }
                        ?.toTypedArray()
                        ?: emptyArray(),
                    bundle.getLong(2.toString(36), 0),
                    bundle.getLong(3.toString(36), -9223372036854775807L),
                    bundle.getInt(4.toString(36))
                )

            // Keys are not read in argument order: key 7 supplies the third argument, key 3 the
            // int array and key 2 the Uri list; missing ints default to -1, arrays to empty, and
            // the longs at keys 0 and 5 and the boolean at key 6 to Bundle's 0 and false.
            8 ->
                Segment(
                    bundle.getLong(0.toString(36)),
                    bundle.getInt(1.toString(36), -1),
                    bundle.getInt(7.toString(36), -1),
                    bundle.getIntArray(3.toString(36)) ?: intArrayOf(),
                    bundle.getParcelableArrayList<Uri>(2.toString(36))?.toTypedArray()
                        ?: emptyArray(), bundle.getLongArray(4.toString(36)) ?: LongArray(0), bundle.getLong(5.toString(36)),
                    bundle.getBoolean(6.toString(36))
                )
            // Absent optional fields become sentinels, Int.MIN_VALUE for ints and -Float.MAX_VALUE
            // for floats, except the color at key 13 and the float at key 16, which have their own
            // defaults.
            15 -> SubtitleCue(
                bundle.getCharSequence(Integer.toString(0, Character.MAX_RADIX)),
                bundle.getSerializable(Integer.toString(1, Character.MAX_RADIX)) as Layout.Alignment?,
                bundle.getSerializable(Integer.toString(2, Character.MAX_RADIX)) as Layout.Alignment?,
                bundle.getParcelable<Bitmap>(Integer.toString(3, Character.MAX_RADIX)),
                if (bundle.containsKey(Integer.toString(4, Character.MAX_RADIX))
                        && bundle.containsKey(Integer.toString(5, Character.MAX_RADIX))) {
                    // Keys 4 and 5 are read as a pair: if either is missing both arguments fall
                    // back to sentinels, so a float stored at key 4 alone is dropped.
                    bundle.getFloat(Integer.toString(4, Character.MAX_RADIX))
                } else -Float.MAX_VALUE,
                if (bundle.containsKey(Integer.toString(4, Character.MAX_RADIX))
                        && bundle.containsKey(Integer.toString(5, Character.MAX_RADIX))) {
                    bundle.getInt(Integer.toString(5, Character.MAX_RADIX))
                } else Int.MIN_VALUE,
                if (bundle.containsKey(Integer.toString(6, Character.MAX_RADIX))) {
                    bundle.getInt(Integer.toString(6, Character.MAX_RADIX))
                } else Int.MIN_VALUE,
                if (bundle.containsKey(Integer.toString(7, Character.MAX_RADIX))) {
                    bundle.getFloat(Integer.toString(7, Character.MAX_RADIX))
                } else -Float.MAX_VALUE,
                if (bundle.containsKey(Integer.toString(8, Character.MAX_RADIX))) {
                    bundle.getInt(Integer.toString(8, Character.MAX_RADIX))
                } else Int.MIN_VALUE,
                if (bundle.containsKey(Integer.toString(10, Character.MAX_RADIX))
                        && bundle.containsKey(Integer.toString(9, Character.MAX_RADIX))) {
                    // Keys 9 and 10 ("a") form a second all-or-nothing pair, with key 9 the int
                    // and key 10 the float.
                    bundle.getInt(Integer.toString(9, Character.MAX_RADIX))
                } else Int.MIN_VALUE,
                if (bundle.containsKey(Integer.toString(10, Character.MAX_RADIX))
                        && bundle.containsKey(Integer.toString(9, Character.MAX_RADIX))) {
                    bundle.getFloat(Integer.toString(10, Character.MAX_RADIX))
                } else -Float.MAX_VALUE,
                if (bundle.containsKey(Integer.toString(11, Character.MAX_RADIX))) {
                    bundle.getFloat(Integer.toString(11, Character.MAX_RADIX))
                } else -Float.MAX_VALUE,
                if (bundle.containsKey(Integer.toString(12, Character.MAX_RADIX))) {
                    bundle.getFloat(Integer.toString(12, Character.MAX_RADIX))
                } else -Float.MAX_VALUE,
                bundle.getBoolean(Integer.toString(14, Character.MAX_RADIX), false)
                        && bundle.containsKey(Integer.toString(13, Character.MAX_RADIX)),
                if (bundle.containsKey(Integer.toString(13, Character.MAX_RADIX))) {
                    // Key 13 supplies the color, defaulting to Color.BLACK; the boolean argument
                    // before it is true only when key 14 is true and key 13 exists, so a set flag
                    // with no stored color reads false.
                    bundle.getInt(Integer.toString(13, Character.MAX_RADIX))
                } else Color.BLACK,
                if (bundle.containsKey(Integer.toString(15, Character.MAX_RADIX))) {
                    bundle.getInt(Integer.toString(15, Character.MAX_RADIX))
                } else Int.MIN_VALUE,
                if (bundle.containsKey(Integer.toString(16, Character.MAX_RADIX))) {
                    // Key 16 is the only float here that defaults to 0f instead of
                    // -Float.MAX_VALUE.
                    bundle.getFloat(Integer.toString(16, Character.MAX_RADIX))
                } else 0.0f,
            )
            else ->
                SubtitleCueBytes(
                    bundle.getInt(0.toString(36), -1),
                    bundle.getByteArray(3.toString(36)),
                    bundle.getInt(1.toString(36), -1),
                    bundle.getInt(2.toString(36), -1)
                )
        }
    }
}

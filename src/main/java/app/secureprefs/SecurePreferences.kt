/*
 * Wraps a SharedPreferences and forwards every read, edit() and listener call to it, and adds an
 * RxJava stream of one boolean key's values. All observeBoolean calls go through lazyKeyChanges,
 * one shared Observable of changed keys. It registers a change listener while it has subscribers
 * and unregisters it once the last one disposes. Each stream reads the key's value at subscribe
 * time, reads it again after each write to that key, and delivers on the Android main thread.
 */
package app.secureprefs

import android.content.Context
import android.content.SharedPreferences
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.functions.Predicate

class SecurePreferences(
    @JvmField val prefs: SharedPreferences
) : SharedPreferences {

    /** Over the app's default preferences file "<package>_preferences". */
    constructor(context: Context) : this(context.getSharedPreferences("${context.packageName}_preferences", Context.MODE_PRIVATE))

    @JvmField
    val lazyKeyChanges = lazy { keyChanges(prefs) }

    // Keeps only the entries for [key], starts with [key] itself and reads each one back as a boolean.
    fun observeBoolean(key: String, defaultValue: Boolean): Observable<Boolean> {
        // Built on first use and then reused, so streams for different keys share the same
        // underlying listener.
        val changes = lazyKeyChanges.value
        val keyFilter = Predicate<String> { it == key }
        val matchingKeys = changes.filter(keyFilter).startWithItem(key)
        val reader = PreferenceReader(this, key, defaultValue)
        val values = matchingKeys.map(reader)
        val scheduler = AndroidSchedulers.mainThread()
        // The reads in map run on whichever thread the change arrives on, and only delivery moves
        // to the main thread. With delayError false, an error is passed on ahead of any values
        // still queued.
        return values.observeOn(scheduler, false, Observable.bufferSize())
    }

    // The keys written from now on, one listener per subscriber, shared while anyone listens. The
    // null key of a clear() is passed over.
    private fun keyChanges(prefs: SharedPreferences): Observable<String> =
        Observable.create<String> { emitter ->
            val listener = SharedPreferences.OnSharedPreferenceChangeListener { _, key ->
                if (key != null) emitter.onNext(key)
            }
            prefs.registerOnSharedPreferenceChangeListener(listener)
            // This runs when share() loses its last subscriber, and a later subscriber runs the
            // block again and registers a fresh listener. The captured listener also stays
            // strongly reachable while subscribed, which matters because SharedPreferences holds
            // its listeners weakly.
            emitter.setCancellable { prefs.unregisterOnSharedPreferenceChangeListener(listener) }
        }.share()

    /**
     * getString is typed nullable, so the elvis maps a null result to defaultValue and callers
     * always get a non-null String.
     */
    fun getStringOrDefault(key: String, defaultValue: String): String =
        getString(key, defaultValue) ?: defaultValue

    fun getBooleanOrDefault(key: String, defaultValue: Boolean): Boolean =
        getBoolean(key, defaultValue)

    /**
     * A null value removes the key. apply() updates memory at once, writes the file in the
     * background, and the change reaches the listeners in keyChanges.
     */
    fun putString(key: String, value: String?) {
        val editor = edit()
        editor.putString(key, value)
        editor.apply()
    }

    fun putBoolean(key: String?, value: Boolean) =
        prefs.edit()
            .putBoolean(key, value)
            .apply()

    override fun edit(): SharedPreferences.Editor =
        prefs.edit()

    override fun getAll(): MutableMap<String, *> =
        prefs.all

    override fun getBoolean(key: String, defValue: Boolean): Boolean =
        prefs.getBoolean(key, defValue)

    override fun getFloat(key: String, defValue: Float): Float =
        prefs.getFloat(key, defValue)

    override fun getInt(key: String, defValue: Int): Int =
        prefs.getInt(key, defValue)

    override fun getLong(key: String, defValue: Long): Long =
        prefs.getLong(key, defValue)

    override fun getString(key: String, defValue: String?): String? =
        prefs.getString(key, defValue)

    override fun getStringSet(key: String?, defValues: MutableSet<String>?): MutableSet<String>? =
        prefs.getStringSet(key, defValues)

    override fun contains(key: String?): Boolean =
        prefs.contains(key)

    override fun registerOnSharedPreferenceChangeListener(listener: SharedPreferences.OnSharedPreferenceChangeListener?) =
        prefs.registerOnSharedPreferenceChangeListener(listener)

    override fun unregisterOnSharedPreferenceChangeListener(listener: SharedPreferences.OnSharedPreferenceChangeListener?) =
        prefs.unregisterOnSharedPreferenceChangeListener(listener)
}

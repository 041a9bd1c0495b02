package app.secureprefs

import adapters.FunctionAdapter
import android.content.SharedPreferences
import app.db.DatabaseHolder
import app.db.OperatorFlow
import lazyinit.LazyHolder
import predicates.KeyFilter
import providers.ValueProvider
import streams.KeyChangeStream
import threading.ExecutionContexts

class SecurePreferences(
    @JvmField val prefs: SharedPreferences
) : SharedPreferences {

    @JvmField
    val lazyCrypto = LazyHolder(ValueProvider(prefs, 7))

    // Keeps only the entries for [key], starts with [key] itself and reads each one back as a boolean.
    fun observeBoolean(key: String?, defaultValue: Boolean): DatabaseHolder {
        // The cast to KeyChangeStream throws if lazyCrypto's value is of any other type.
        val changes = lazyCrypto.value as KeyChangeStream
        val keyFilter = FunctionAdapter(KeyFilter(key, 1), 23)
        // Prepending the key lets a subscriber get the value already stored right away, without
        // waiting for a write to that key.
        val matchingKeys = OperatorFlow(changes, keyFilter, 1).prepend(key)
        val reader = FunctionAdapter(PreferenceReader(this, key, defaultValue), 24)
        val values = OperatorFlow(matchingKeys, reader, 3)
        val scheduler = ExecutionContexts.defaultScheduler
        return DatabaseHolder(values, scheduler, ExecutionContexts.bufferConfig)
    }

    /**
     * The elvis keeps the result non-null even when getString hands back null.
     */
    fun getStringOrDefault(key: String, defaultValue: String): String =
        getString(key, defaultValue) ?: defaultValue

    fun getBooleanOrDefault(key: String, defaultValue: Boolean): Boolean =
        getBoolean(key, defaultValue)

    /**
     * Passing a null value to SharedPreferences.Editor removes the key instead of storing null.
     * apply() updates memory at once, writes to disk later and reports no failure.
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

    /**
     * Every override forwards to prefs unchanged, so reads and writes here see exactly what the
     * wrapped store holds.
     */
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

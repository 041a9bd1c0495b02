/*
 * Compat switch preference that passes its bound row to PreferenceUtils.applyJalvebexStyle after
 * the base class has bound it.
 */
package ru.jalvebex.ui.settings

import android.content.Context
import android.util.AttributeSet
import androidx.annotation.Keep
import androidx.preference.PreferenceViewHolder
import androidx.preference.SwitchPreferenceCompat

class JalvebexSwitchPreferenceCompat : SwitchPreferenceCompat {
    @Keep
    @JvmOverloads
    constructor(context: Context, attrs: AttributeSet? = null) : super(context, attrs)

    @Keep
    @JvmOverloads
    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int, defStyleRes: Int = 0) : super(context, attrs, defStyleAttr, defStyleRes)

    override fun onBindViewHolder(holder: PreferenceViewHolder) {
        super.onBindViewHolder(holder)

        PreferenceUtils.applyJalvebexStyle(this, holder)
    }
}

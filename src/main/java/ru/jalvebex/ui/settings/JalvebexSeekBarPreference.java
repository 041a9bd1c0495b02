/*
 * A SeekBarPreference that styles its row through PreferenceUtils.applyJalvebexStyle and can
 * report its starting value to an optional listener. The listener is invoked when the initial
 * value is set, after the superclass has applied it.
 */
package ru.jalvebex.ui.settings;

import android.content.Context;
import android.util.AttributeSet;

import androidx.preference.SeekBarPreference;

import androidx.preference.PreferenceViewHolder;

public final class JalvebexSeekBarPreference extends SeekBarPreference {
    /**
     * Null means no callback. Set it before the initial value is applied, or that first call is
     * missed.
     */
    public PreferenceChangeListener changeListener;

    public JalvebexSeekBarPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public JalvebexSeekBarPreference(
            Context context,
            AttributeSet attrs,
            int defStyleAttr
    ) {
        // Passes 0 as defStyleRes, so only the attribute style applies.
        this(context, attrs, defStyleAttr, 0);
    }

    public JalvebexSeekBarPreference(
            Context context,
            AttributeSet attrs,
            int defStyleAttr,
            int defStyleRes
    ) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    public JalvebexSeekBarPreference(Context context) {
        this(context, null);
    }

    @Override
    public final void onBindViewHolder(PreferenceViewHolder holder) {
        super.onBindViewHolder(holder);
        // Runs after the superclass binding, so it works on views that are already populated.
        PreferenceUtils.applyJalvebexStyle(this, holder);
    }

    @Override
    public final void onSetInitialValue(Object defaultValue) {
        super.onSetInitialValue(defaultValue);
        if (changeListener != null) {
            // Runs after super, so the listener sees the value already applied.
            changeListener.invoke(this);
        }
    }
}

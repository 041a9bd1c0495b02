/*
 * A DialogPreference that runs the shared PreferenceUtils.applyJalvebexStyle step each time its
 * row is bound, after the standard binding.
 */
package ru.jalvebex.ui.settings;

import android.content.Context;
import android.util.AttributeSet;

import androidx.preference.DialogPreference;

import androidx.preference.PreferenceViewHolder;

public class JalvebexDialogPreference extends DialogPreference {
    public JalvebexDialogPreference(
            Context context,
            AttributeSet attrs,
            int defStyleAttr,
            int defStyleRes
    ) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    public JalvebexDialogPreference(
            Context context,
            AttributeSet attrs,
            int defStyleAttr
    ) {
        // Passes 0 as defStyleRes, so only the attribute style applies.
        this(context, attrs, defStyleAttr, 0);
    }

    public JalvebexDialogPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public JalvebexDialogPreference(Context context) {
        // Null attrs means no XML attributes, as when the preference is built in code.
        this(context, null);
    }

    @Override
    public final void onBindViewHolder(PreferenceViewHolder holder) {
        super.onBindViewHolder(holder);
        PreferenceUtils.applyJalvebexStyle(this, holder);
    }
}

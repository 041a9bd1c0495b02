/*
 * Shared stateless click listener that ignores the click; PlayActivity uses it for the timer
 * dialog's cancel button, which then just closes the dialog.
 */
package ru.jalvebex.core;

import android.content.DialogInterface;

public final class NoOpClickListener implements DialogInterface.OnClickListener {
    public static final NoOpClickListener INSTANCE = new NoOpClickListener();

    @Override
    public final void onClick(DialogInterface dialogInterface, int i) {
    }
}

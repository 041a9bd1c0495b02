/*
 * Dialog button listener that cancels the sleep timer of the PlayService it was built with;
 * PlayActivity creates one for the Stop button each time it shows the timer dialog.
 */
package ru.jalvebex.core;

import android.content.DialogInterface;

import ru.jalvebex.core.service.PlayService;

public final class StopClickListener implements DialogInterface.OnClickListener {
    public final PlayService service;

    @Override
    public final void onClick(DialogInterface dialogInterface, int i) {
        // Uses the captured service rather than the activity's field, which may already be null.
        service.getTimer().cancel();
    }

    public StopClickListener(PlayService service) {
        this.service = service;
    }

}

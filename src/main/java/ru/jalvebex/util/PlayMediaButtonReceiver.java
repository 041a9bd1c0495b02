/*
 * Subclasses the support library media button receiver unchanged.
 */
package ru.jalvebex.util;

import android.support.v4.media.session.MediaButtonReceiver;

public class PlayMediaButtonReceiver extends MediaButtonReceiver {

}

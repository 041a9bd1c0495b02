package ru.jalvebex.core.util;

import androidx.media.session.MediaButtonReceiver;

/**
 * Обработчик медиа-событий.
 */
public final class PlayMediaButtonReceiver extends MediaButtonReceiver {
}

package ru.jalvebex.core.util;

/**
 * Обработчик медиа-событий.
 */
public final class PlayMediaButtonReceiver extends e.s.w.a_2 {
}

/*
 * Carries a dark-theme flag, either passed in explicitly or read from Settings.
 */
package ru.jalvebex.event;

import ru.jalvebex.util.Settings;

public class ThemeEvent {

    private final boolean darkTheme;

    public boolean isDarkTheme() {
        return darkTheme;
    }

    public ThemeEvent(final boolean darkTheme) {
        this.darkTheme = darkTheme;
    }

    /**
     * Reads Settings.isDarkTheme() at call time, so the event reflects the setting as it was when
     * the event was built.
     */
    public static ThemeEvent create() {
        return new ThemeEvent(Settings.isDarkTheme());
    }
}

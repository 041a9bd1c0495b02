/*
 * Keeps the app's user options in the default SharedPreferences behind static getters and setters,
 * plus two values computed once from the device: whether it runs in television UI mode and the
 * default grid column count. initialize must run first, because every read and write goes through
 * the static preferences field. Boolean options share one get/put pair, and each getter supplies
 * its own default. String options call the preferences directly. Every write goes through apply,
 * so it is saved asynchronously.
 */
package ru.jalvebex.util;

import android.annotation.SuppressLint;
import android.app.UiModeManager;
import android.arch.core.util.Function;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Build;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import ru.jalvebex.R;

public class Settings {
    /**
     * Set only by initialize; any getter or setter called before it throws NullPointerException.
     */
    private static SharedPreferences preferences;
    private static final String KEY_GRID_VIEW = "GRID_VIEW";
    public static final String KEY_DARK_THEME = "DARK_THEME";
    private static final String KEY_LOCK_SCREEN_LOGO = "LOCK_SCREEN_LOGO";
    private static final String KEY_COVER = "COVER";
    private static final String KEY_HISTORY = "HISTORY";
    private static final String KEY_STARRED = "STARRED";
    private static final String KEY_SPAN_COUNT = "SPAN_COUNT";
    private static final String KEY_LOCKED = "LOCKED";
    private static final String KEY_AUTO_PLAY = "AUTO_PLAY";
    private static final String KEY_LAST_STATION = "LAST_STATION";
    private static final String KEY_AUTO_THEME = "AUTO_THEME";
    private static final String KEY_AUDIO_BECOMING_NOISY = "AUDIO_BECOMING_NOISY";
    private static final String KEY_AUTO_MODE = "AUTO_MODE";
    private static final String KEY_AUTO_FORCE = "AUTO_FORCE";

    /**
     * Cached by initialize; isSupportTvMode returns this copy without asking the system again.
     */
    private static boolean isSupportTvMode;
    /**
     * Stays 0 when the context has no resources, so the seeded span count becomes "0".
     */
    private static int defaultSpanCount;

    public static void initialize(@NonNull Context context) {
        // Below API 17 television mode is always reported as false.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            UiModeManager uiModeManager = (UiModeManager) context.getSystemService(Context.UI_MODE_SERVICE);
            isSupportTvMode = uiModeManager != null
                    && uiModeManager.getCurrentModeType() == Configuration.UI_MODE_TYPE_TELEVISION;
        } else {
            isSupportTvMode = false;
        }
        if (context.getResources() != null) {
            defaultSpanCount = context.getResources().getInteger(R.integer.span_count);
        }
        preferences = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
        // The span count is stored as a string and seeded only when absent, so a value already
        // saved survives restarts. With a resource value of 3 the first run stores "3".
        if (!preferences.contains(KEY_SPAN_COUNT)) {
            preferences.edit().putString(KEY_SPAN_COUNT, String.valueOf(defaultSpanCount)).apply();
        }
    }

    /**
     * The lint check is suppressed because edit() and apply() sit in different expressions. The
     * function receives the fresh editor, adds its change and returns it, and apply() is then
     * called on what it returned.
     */
    @SuppressLint("CommitPrefEdits")
    private static void apply(Function<SharedPreferences.Editor, SharedPreferences.Editor> function) {
        function.apply(preferences.edit()).apply();
    }

    public static void put(String key, boolean bool) {
        apply(editor -> editor.putBoolean(key, bool));
    }

    /**
     * Returns def when the key was never written.
     */
    public static boolean get(String key, boolean def) {
        return preferences.getBoolean(key, def);
    }

    public static boolean isGridView() {
        return get(KEY_GRID_VIEW, false);
    }

    public static void setGridView(boolean value) {
        put(KEY_GRID_VIEW, value);
    }

    public static boolean isDarkTheme() {
        return get(KEY_DARK_THEME, false);
    }

    public static boolean isLockScreenLogoEnabled() {
        return get(KEY_LOCK_SCREEN_LOGO, true);
    }

    public static boolean isCoverDownloadingEnabled() {
        return get(KEY_COVER, true);
    }

    public static void setHistorySelected(boolean value) {
        put(KEY_HISTORY, value);
    }

    public static void setStarredSelected(boolean value) {
        put(KEY_STARRED, value);
    }

    public static boolean isHistorySelected() {
        return get(KEY_HISTORY, false);
    }

    public static boolean isStarredSelected() {
        return get(KEY_STARRED, false);
    }

    public static int getSpanCount() {
        // Parses the stored string, so a non-numeric value throws NumberFormatException.
        return Integer.parseInt(preferences.getString(KEY_SPAN_COUNT, String.valueOf(defaultSpanCount)));
    }

    public static boolean isLocked() {
        return get(KEY_LOCKED, true);
    }

    public static void setLocked(boolean value) {
        put(KEY_LOCKED, value);
    }

    public static boolean isAutoplayEnabled() {
        return get(KEY_AUTO_PLAY, false);
    }

    @Nullable
    public static String getLastStation() {
        return preferences.getString(KEY_LAST_STATION, null);
    }

    public static void setLastStation(@Nullable String value) {
        // A null value removes the key, after which getLastStation returns null.
        apply(editor -> editor.putString(KEY_LAST_STATION, value));
    }

    public static String getAutoTheme() {
        // Returns "blur" until a theme is saved, and again after setAutoTheme(null) removes the
        // key.
        return preferences.getString(KEY_AUTO_THEME, "blur");
    }

    public static void setAutoTheme(@Nullable String value) {
        apply(editor -> editor.putString(KEY_AUTO_THEME, value));
    }

    public static boolean isSupportTvMode() {
        return isSupportTvMode;
    }

    public static void setAutoMode(boolean value) {
        put(KEY_AUTO_MODE, value);
    }

    public static boolean isAutoMode() {
        return get(KEY_AUTO_MODE, false);
    }

    public static boolean isAutoForce() {
        return get(KEY_AUTO_FORCE, false);
    }

    public static boolean shouldPausePlaybackWhenAudioBecomingNoisy() {
        return get(KEY_AUDIO_BECOMING_NOISY, true);
    }

}

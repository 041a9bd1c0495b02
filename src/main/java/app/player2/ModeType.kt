package app.player2

/**
 * Display settings that the screens read through StationUtils: the preference key and its default.
 * The font entries share SYSTEM_FONT: while it is on, the screens keep the system font instead of
 * setting the app's Roboto on dialogs, menus and labels. SKIN is the car mode's look ("blur",
 * "lcd" or the default logo).
 */
enum class ModeType(override val key: String, override val value: Any) : Setting {
    NONE("SYSTEM_FONT", false),
    DIALOG_MODE("SYSTEM_FONT", false),
    SYSTEM("SYSTEM_FONT", false),
    PLAIN("SYSTEM_FONT", false),
    STYLED_LABELS("SYSTEM_FONT", false),
    SKIN("SKIN", "");
}

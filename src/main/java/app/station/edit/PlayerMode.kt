package app.station.edit

import app.player2.Setting

/**
 * The main screen's display settings: NONE keeps the system font (no Roboto), SIMPLE shows the
 * main app bar with the search field, which scrolls away with the list.
 */
enum class PlayerMode(override val key: String, override val value: Any) : Setting {
    NONE("SYSTEM_FONT", false),
    SIMPLE("SIMPLE_MODE", true)
}

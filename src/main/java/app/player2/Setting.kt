package app.player2

/** A stored setting: its preference key and its default value (a String or a Boolean). */
interface Setting {
    val key: String
    val value: Any
}

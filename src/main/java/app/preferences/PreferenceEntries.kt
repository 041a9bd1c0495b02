package app.preferences

/**
 * Settings stored under a key, each as a pair of its key and its default value.
 */
object PreferenceEntries {
    @JvmField
    val NETWORK_LOG_LEVEL: Pair<Any, Any> = "NETWORK_LOG_LEVEL" to "NONE"

    @JvmField
    val PARALLAX_AMOUNT: Pair<Any, Any> = "PARALLAX_AMOUNT" to 50
}

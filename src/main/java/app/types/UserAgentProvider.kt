package app.types

/**
 * Gives the app's user agent (AppEnvironment), which the player sends with stream requests.
 */
interface UserAgentProvider {
    fun getUserAgent(): String
}

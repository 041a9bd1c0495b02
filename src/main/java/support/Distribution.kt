package support

/** The store channels the app is built for. */
enum class Distribution {
    PLAY,
    DIRECT
}

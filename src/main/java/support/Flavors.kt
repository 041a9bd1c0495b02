package support

import app.secureprefs.SecurePreferences

/** The distribution this build is for: the Play build keeps the stock dialog style. */
object Flavors {
    @JvmField
    var current: Distribution = Distribution.PLAY

    fun isFlavor(settings: SecurePreferences, distribution: Distribution): Boolean = current == distribution
}

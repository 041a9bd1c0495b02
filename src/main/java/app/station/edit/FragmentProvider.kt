/*
 * Supplies a MainFragment dependency on demand: kind 0 returns the host activity, and any other
 * kind looks up SecurePreferences in Koin.
 */
package app.station.edit

import app.secureprefs.SecurePreferences

class FragmentProvider(
    val fragment: MainFragment,
    private val kind: Int,
) : () -> Any {

    override fun invoke(): Any = when (kind) {
        0 -> fragment.requireActivity()
        else -> getKoin(fragment).get<SecurePreferences>()
    }
}

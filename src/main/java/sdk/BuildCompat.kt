/*
 * Checks the running platform version. isAtLeastT is true on API 33 and above, and on API 32 only
 * for a prerelease build whose codename sorts at or after Tiramisu. The init queries extension
 * versions through Api30Impl on API 30 and above.
 */
package sdk

import android.os.Build
import java.util.Locale

object BuildCompat
{
    fun isAtLeastT(): Boolean
    {
        val i = 32
        return when
        {
            Build.VERSION.SDK_INT >= 33 -> true
            // Both codenames are uppercased in Locale.ROOT, so the device locale cannot change the
            // comparison; the release codename REL never passes.
            Build.VERSION.SDK_INT >= i -> "REL" != Build.VERSION.CODENAME && Build.VERSION.CODENAME.uppercase(Locale.ROOT).compareTo(
                "Tiramisu".uppercase(Locale.ROOT)
            ) >= 0
            else -> false
        }
    }

    // Runs once, on first access to BuildCompat.
    init
    {
        // Queries the SDK extension versions on API 30 and above
        if (Build.VERSION.SDK_INT >= 30)
        {
            Api30Impl.getExtensionVersion(30)
        }
        if (Build.VERSION.SDK_INT >= 30)
        {
            Api30Impl.getExtensionVersion(31)
        }
        if (Build.VERSION.SDK_INT >= 30)
        {
            Api30Impl.getExtensionVersion(33)
        }
        if (Build.VERSION.SDK_INT >= 30)
        {
            Api30Impl.getExtensionVersion(1000000)
        }
    }
}

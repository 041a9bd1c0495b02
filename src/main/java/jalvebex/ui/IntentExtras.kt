package jalvebex.ui

import android.content.pm.PackageManager
import android.os.Build
import androidx.annotation.RequiresApi

object IntentExtras {
    /** No resolve flags, in the API 33 form of queryIntentActivities' flags. */
    @RequiresApi(Build.VERSION_CODES.TIRAMISU)
    fun resolveFlags(): PackageManager.ResolveInfoFlags = PackageManager.ResolveInfoFlags.of(0L)
}

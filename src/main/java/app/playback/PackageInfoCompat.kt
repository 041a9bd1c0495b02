/*
 * Gets a package's PackageInfo without flags on every API level. Tiramisu and later use the
 * PackageInfoFlags overload, older levels the deprecated int one. The second function takes the
 * manager as an argument.
 */
package app.playback

import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.os.Build

fun PackageManager.getPackageInfoCompat(packageName: String): PackageInfo =
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
        getPackageInfo(packageName, PackageManager.PackageInfoFlags.of(0))
    else
        @Suppress("DEPRECATION")
        getPackageInfo(packageName, 0)

@JvmName("packageInfoCompat")
fun getPackageInfoCompat(packageManager: PackageManager, packageName: String): PackageInfo =
    packageManager.getPackageInfoCompat(packageName)

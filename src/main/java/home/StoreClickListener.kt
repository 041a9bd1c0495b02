package home

import android.content.ComponentName
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.view.View
import com.google.android.material.snackbar.Snackbar
import ru.jalvebex.JalvebexActivity
import ru.jalvebex.R

/** Opens the app's store page, preferring the Play Store app (ClickDispatcher kind 3). */
class StoreClickListener(val activity: JalvebexActivity) : View.OnClickListener {
    override fun onClick(view: View?) {
        val packageName = activity.packageName
        val goToMarket = Intent(Intent.ACTION_VIEW)
        goToMarket.data = Uri.parse("market://details?id=$packageName")

        val resolveInfos = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            activity.packageManager.queryIntentActivities(goToMarket, PackageManager.ResolveInfoFlags.of(0))
        } else {
            @Suppress("DEPRECATION")
            activity.packageManager.queryIntentActivities(goToMarket, 0)
        }
        var storeInfo: ActivityInfo? = null
        for (resolveInfo in resolveInfos) {
            if (resolveInfo.activityInfo.applicationInfo.packageName == "com.android.vending") {
                storeInfo = resolveInfo.activityInfo
                break
            }
        }
        if (storeInfo != null) {
            goToMarket.setComponent(ComponentName(storeInfo.applicationInfo.packageName, storeInfo.name))
            goToMarket.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            goToMarket.addFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED)
            goToMarket.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
        } else {
            goToMarket.data = Uri.parse("https://play.google.com/store/apps/details?id=$packageName")
        }
        if (goToMarket.resolveActivity(activity.packageManager) != null) {
            activity.startActivity(goToMarket)
        } else {
            val decor = activity.window.decorView
            Snackbar.make(decor, decor.resources.getText(R.string.error_feature_not_available), Snackbar.LENGTH_SHORT).show()
        }
    }
}

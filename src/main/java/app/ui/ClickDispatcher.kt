/*
 * Routes clicks from several views through one View.OnClickListener. The `kind` fixed at
 * construction picks one of three branches, and `target` is cast to the type that branch needs: an
 * activity, a fragment holding a widget view model, or a station list fragment. Callers must pair
 * each kind with the right target, since a mismatch throws ClassCastException only when the view
 * is clicked.
 */
package app.ui

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.net.Uri
import android.os.Build
import android.view.View
import app.info.Notification
import app.info.WidgetViewModel
import app.station.edit.MainFragment
import app.station.edit.StationListFragment
import com.google.android.material.snackbar.Snackbar as MessageBar
import android.content.pm.PackageManager
import ru.jalvebex.JalvebexActivity
import ru.jalvebex.R

// Click handlers merged into one listener; `kind` picks the action run on `target`.
class ClickDispatcher(
    val target: Any?,
    val kind: Int,
) : View.OnClickListener {

    override fun onClick(view: View?) {
        val target = target
        when (kind) {
            // Opens the app's store page, preferring the Play Store app.
            3 -> {
                // The cast also smart-casts `target` to the activity for the rest of this branch.
                target as JalvebexActivity
                val view = view
                val targetActivity = target

                // Requires a non-null view. Its context supplies the package name used in both the
                // market: and the https: URI.
                val packageName = view!!.context.packageName
                val goToMarket = Intent(Intent.ACTION_VIEW)
                goToMarket.data = Uri.parse("market://details?id=$packageName")

                // Stays null unless a resolved activity belongs to com.android.vending. The loop
                // breaks on the first match, so only that activity is kept.
                var storeInfo: ActivityInfo? = null
                val versionCode = Build.VERSION.SDK_INT
                if (versionCode >= Build.VERSION_CODES.TIRAMISU) {
                    // API 33 and later take the flags as ResolveInfoFlags. Older levels use the
                    // deprecated int overload with no flags.
                    val resolveInfos = targetActivity.packageManager.queryIntentActivities(goToMarket, PackageManager.ResolveInfoFlags.of(0L))
                    for (resolveInfo in resolveInfos) {
                        if (resolveInfo.activityInfo.applicationInfo.packageName == "com.android.vending") {
                            storeInfo = resolveInfo.activityInfo
                            break
                        }
                    }
                } else {
                    @Suppress("DEPRECATION")
                    val resolveInfos = targetActivity.packageManager.queryIntentActivities(goToMarket, 0)
                    for (resolveInfo in resolveInfos) {
                        if (resolveInfo.activityInfo.applicationInfo.packageName == "com.android.vending") {
                            storeInfo = resolveInfo.activityInfo
                            break
                        }
                    }
                }
                // When a store activity is found, the intent is pinned to that exact component and
                // launched in a new or reset task. Otherwise the market: data is replaced by the
                // web details page, so a browser can handle it.
                if (storeInfo != null) {
                    goToMarket.setComponent(ComponentName(storeInfo.applicationInfo.packageName, storeInfo.name))
                    goToMarket.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    goToMarket.addFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED)
                    goToMarket.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                } else {
                    goToMarket.data = Uri.parse("https://play.google.com/store/apps/details?id=$packageName")
                }
                // Checks that something can still handle the intent before starting it. For
                // example, with neither a store nor a browser present, a long message bar on the
                // window's decor view reports the feature as unavailable instead of startActivity
                // throwing.
                if (goToMarket.resolveActivity(targetActivity.packageManager) != null) {
                    targetActivity.startActivity(goToMarket)
                } else {
                    val decor = targetActivity.window.decorView
                    MessageBar.make(decor, decor.getResources().getText(R.string.error_feature_not_available), MessageBar.LENGTH_LONG).show()
                }
            }
            // Marks the shown notification as dismissed and clears it.
            6 -> {
                target as MainFragment
                // Both the lazily created view model and its state value are cast, so state
                // holding anything but a Notification or null throws here.
                val viewModel = target.viewModelLazy.value as WidgetViewModel
                val notification = viewModel.state.value as Notification?
                if (notification != null) {
                    // Writes false under the notification's id in the private "notification"
                    // preferences file. commit() writes synchronously, so the flag is stored
                    // before the state is set to null. With no notification shown, the click does
                    // nothing.
                    val sp = viewModel.appContext.getSharedPreferences("notification", Context.MODE_PRIVATE)
                    val editor = sp.edit()
                    editor.putBoolean(notification.id.toString(), false)
                    editor.commit()
                    viewModel.state.value = null
                }
            }
            else -> {
                // Every kind other than 3 and 6 lands here.
                target as StationListFragment
                target.checkConnectionAndRetry()
            }
        }
    }
}

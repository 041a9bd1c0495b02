package app.car

import android.os.Build
import android.view.View
import android.widget.Toast
import app.player2.ModeType
import app.player2.StationUtils
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.kotlin.subscribeBy
import io.reactivex.rxjava3.schedulers.Schedulers
import ru.jalvebex.R
import ru.jalvebex.car.CarModeActivity

/**
 * One listener for the car screen's controls, by code: 0 caption (LCD skin on/off), 1 skin button
 * (blur skin on/off), 2 close, 3 quality, 4 play/pause, 5 next, 6 previous.
 */
class CarModeClickListener(private val activity: CarModeActivity, private val code: Int) : View.OnClickListener {

    override fun onClick(view: View) {
        when (code) {
            0 -> toggleSkin("lcd")
            1 -> toggleSkin("blur")
            2 -> {
                val settings = activity.getSettings()
                // The hint appears only on the first tap; a long press stops playback and exits.
                if (!settings.getBooleanOrDefault("long_press_for_exit", false)) {
                    settings.putBoolean("long_press_for_exit", true)
                    Toast.makeText(activity, R.string.long_press_for_exit, Toast.LENGTH_LONG).show()
                }
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    activity.finishAfterTransition()
                } else {
                    activity.finish()
                }
            }
            3 -> {
                // Nothing happens until a station is shown.
                val station = activity.bitrateState ?: return
                activity.disposables.add(
                    activity.getRepository().switchStreamQuality(station)
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribeBy(onError = { }, onSuccess = { activity.play(it) })
                )
            }
            4 -> activity.getPlaybackModel().toggle()
            5 -> activity.getPlaybackModel().skipToNext()
            else -> activity.getPlaybackModel().skipToPrevious()
        }
    }

    // The skin is read in onCreate, so the screen is recreated to show the new one.
    private fun toggleSkin(skin: String) {
        val settings = activity.getSettings()
        val current = StationUtils.getStringSetting(settings, ModeType.SKIN)
        settings.putString(ModeType.SKIN.key, if (current == skin) "" else skin)
        activity.recreate()
    }
}

package jalvebex.ui

import android.view.View
import okhttp3.HttpUrl as Url
import app.playback.PlaybackController
import station.StationRepository as StationSource
import com.google.android.material.snackbar.Snackbar
import kotlin.jvm.internal.Lambda
import ru.jalvebex.JalvebexActivity
import app.db2.Station

class ResultHandler(val kind: Int, val target: Any?, val argument: Any?): Lambda<Any?>(1), (Any?) -> Any?
{
    override fun invoke(input: Any?): Any?
    {
        when (kind)
        {
            0 ->
            {
                val item = input as Station
                val activity = target as JalvebexActivity

                val content: CharSequence

                if (item.favorite)
                {
                    content = activity.getString(2131951942, item.name)
                }
                else
                {
                    content = activity.getString(2131951944, item.name)
                }

                val rootView: View = activity.findViewById(android.R.id.content)


                var snackbar = Snackbar.make(
                    rootView, content,
                    0
                )
                val stationKey = argument as String
                var renderButton = DelayedPlayListener(rootView, activity, stationKey)

                snackbar.setAction(2131951744, renderButton)

                snackbar.show()
                return Unit
            }
            1 ->
            {
                val controls = argument as PlaybackController
                val ongoing = target as Station?
                if (ongoing != null)
                {
                    controls.play(ongoing)
                }
                else
                {
                    controls.stop()
                }
                return Unit
            }
            else -> return (target as StationSource).fetchStationList(argument as Url)
        }
    }
}

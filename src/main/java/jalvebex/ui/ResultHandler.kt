/*
 * One callable whose behavior is chosen by kind. Kind 0 shows a snackbar reporting a favorite
 * change with an undo action, kind 1 plays or stops playback, and any other kind fetches the
 * station list. How target and argument are cast depends on kind, so a mismatched pair fails with
 * ClassCastException.
 */
package jalvebex.ui

import android.view.View
import okhttp3.HttpUrl
import app.playback.PlaybackController
import station.StationRepository
import com.google.android.material.snackbar.Snackbar
import kotlin.jvm.internal.Lambda
import ru.jalvebex.JalvebexActivity
import ru.jalvebex.R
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

                // The text follows item.favorite: true gives the added message, false the removed
                // one, each with the station name.
                if (item.favorite)
                {
                    content = activity.getString(R.string.station_added_to_favorites, item.name)
                }
                else
                {
                    content = activity.getString(R.string.station_removed_from_favorites, item.name)
                }

                // The snackbar is anchored to the content root.
                val rootView: View = activity.findViewById(android.R.id.content)


                var snackbar = Snackbar.make(
                    rootView, content,
                    Snackbar.LENGTH_LONG
                )
                val stationKey = argument as String
                // Undo goes through DelayedPlayListener, with argument taken as the station key.
                var renderButton = DelayedPlayListener(rootView, activity, stationKey)

                snackbar.setAction(R.string.action_undo, renderButton)

                snackbar.show()
                return Unit
            }
            1 ->
            {
                val controls = argument as PlaybackController
                // A null station means nothing should play, so playback stops.
                val ongoing = target as Station?
                if (ongoing != null)
                {
                    controls.play(ongoing)
                }
                else
                {
                    controls.stop()
                }
                // Kinds 0 and 1 return Unit; the remaining kind returns whatever fetchStationList
                // returns.
                return Unit
            }
            else -> return (target as StationRepository).fetchStationList(argument as HttpUrl)
        }
    }
}

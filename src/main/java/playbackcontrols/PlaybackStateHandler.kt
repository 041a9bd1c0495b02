/*
 * Reacts to values pushed at the playback controls fragment, with kind choosing both how value is
 * cast and what is done with it. Kind 0 maps a station to a favorite-state query set to run on the
 * io scheduler, kind 1 refreshes the bitrate label, kind 2 applies new track info to the list, and
 * any other kind takes a station with its context, stores both on the fragment and updates titles,
 * metadata and layout. A value of the wrong type fails with ClassCastException.
 */
package playbackcontrols

import android.text.TextUtils
import android.view.View
import androidx.constraintlayout.widget.ConstraintSet
import androidx.recyclerview.widget.DiffUtil
import app.db2.Station
import app.info.CurrentInfo
import app.station.StationFetchTask
import jalvebex.ui.ConsumerLambda
import app.station2.ItemDiffCallback
import app.util.ClickListener
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.core.Maybe
import player.state.StationContext
import player.state.TrackMetaFormatter
import ru.jalvebex.R
import ru.jalvebex.ui.playback_controls.PlaybackControlsFragment
import io.reactivex.rxjava3.schedulers.Schedulers

class PlaybackStateHandler(
    val fragment: PlaybackControlsFragment,
    val kind: Int
) : (Any?) -> Any? {

    override fun invoke(value: Any?): Any? = when (kind) {
        0 -> {
            val station = value as Station
            // The stream is returned unsubscribed; only its subscribeOn is set here.
            fragment.playerViewModel
                .value
                .observeIsFavorite(station)
                .subscribeOn(Schedulers.io())
        }

        1 -> {
            // The Boolean is only checked by the cast; its value is ignored and the label is
            // recomputed from the current track.
            value as Boolean
            fragment.updateBitrateLabel(fragment.currentTrack)
            Unit
        }

        2 -> {
            val info = value as CurrentInfo
            val stationContext = info.meta
            val id = stationContext.id
            // Stream info is replaced only when the incoming context has a non-null id equal to
            // the one already shown, so info for another station cannot overwrite it.
            if (id != null && id == fragment.streamInfo?.id) {
                fragment.streamInfo = stationContext
            }
            val adapter = fragment.adapter
            val items = info.metaList
            // The old list is read before the new one is set so DiffUtil can compare the two and
            // send item-level change notifications to the adapter.
            val oldItems = adapter.tracks
            val newItems = items.toList()
            adapter.tracks = newItems
            val diffResult = DiffUtil.calculateDiff(ItemDiffCallback(0, oldItems, newItems))
            diffResult.dispatchUpdatesTo(adapter)
            Unit
        }

        else -> {
            @Suppress("UNCHECKED_CAST")
            val pair = value as Pair<Station, StationContext>
            val station = pair.first
            val stationContext = pair.second
            // The previous track and context are kept so the checks below reload info or reset
            // titles only on a change; the fragment's fields are set first so code reached from
            // here sees the new station.
            val oldStation = fragment.currentTrack
            val oldStreamInfo = fragment.streamInfo
            fragment.currentTrack = station
            fragment.streamInfo = stationContext
            fragment.adapter.nowPlaying = station
            fragment.updateBitrateLabel(station)
            // On the first call there is no old station, so the new id is compared against null
            // and info is always reloaded.
            if ((station.id != oldStation?.id) || oldStreamInfo != stationContext) {
                // Drop the previous request and reload the current info for the new station
                val loader = fragment.settingsProvider.value
                val disposables = loader.disposables
                disposables.clear()
                val subject = loader.infoSubject
                val emptyInfo = CurrentInfo.DEFAULT
                // Pushing DEFAULT first clears info left from the previous station, even when no
                // fetch follows.
                subject.onNext(emptyInfo)
                val metaUrl = station.metaUrl
                // A null or empty meta URL means nothing is fetched and the default info stays.
                // Otherwise the fetch runs on io, an empty result becomes the default info, and
                // results are delivered on the main thread.
                if (metaUrl != null && metaUrl.length != 0) {
                    val task = StationFetchTask(2, loader, station)
                    val source = Maybe.fromCallable(task)
                        .defaultIfEmpty(emptyInfo)
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                    val onInfo = ConsumerLambda(subject, 12)
                    disposables.add(source.subscribe(onInfo) { StackTracePrinter(it) })
                }
            }
            if (station.name != oldStation?.name) {
                fragment.playbackControlsView.titleView?.setText(station.name)
                fragment.playbackControlsView.titleView?.restartMarquee()
                fragment.titleView?.setText(station.name)
                fragment.titleView?.restartMarquee()
            }
            // Non-empty meta makes the spacer clickable with click and long-click handlers bound
            // to this context, and shows the shadow.
            if (TrackMetaFormatter.formatMeta(stationContext).isNotEmpty()) {
                fragment.spacerView?.run {
                    setClickable(true)
                    setOnClickListener(ClickListener(2, fragment, stationContext))
                    setOnLongClickListener(MetaLongClickListener(fragment, stationContext))
                }
                // With no previous context the right side is null, so the text is always set;
                // otherwise the marquees restart only when the text changed.
                if (TrackMetaFormatter.formatMeta(stationContext) != oldStreamInfo?.let(TrackMetaFormatter::formatMeta)) {
                    fragment.marqueeView?.setText(TrackMetaFormatter.formatMeta(stationContext))
                    fragment.marqueeView?.restartMarquee()
                    fragment.artistView?.setText(TrackMetaFormatter.formatMeta(stationContext))
                    fragment.artistView?.restartMarquee()
                }
                val layout = fragment.playbackControlsView.sheetLayout
                val constraints = ConstraintSet()
                constraints.clone(layout)
                constraints.getConstraint(R.id.playback_controls_shadow).propertySet.visibility = View.VISIBLE
                PlaybackControlsFragment.animateLayoutChange(layout)
                constraints.applyTo(layout)
            } else {
                fragment.spacerView?.run {
                    setOnClickListener(null)
                    setOnLongClickListener(null)
                    setClickable(false)
                    setLongClickable(false)
                    setFocusable(false)
                }
                fragment.marqueeView?.run {
                    setMarqueeRepeatLimit(0)
                    setSelected(false)
                    setEllipsize(TextUtils.TruncateAt.END)
                }
                fragment.artistView?.run {
                    setMarqueeRepeatLimit(0)
                    setSelected(false)
                    setEllipsize(TextUtils.TruncateAt.END)
                }
                val layout = fragment.playbackControlsView.sheetLayout
                val constraints = ConstraintSet()
                constraints.clone(layout)
                constraints.getConstraint(R.id.playback_controls_shadow).propertySet.visibility = View.GONE
                PlaybackControlsFragment.animateLayoutChange(layout)
                constraints.applyTo(layout)
                fragment.artistView?.setText(R.string.core_small_player_intro)
            }
            Unit
        }
    }
}

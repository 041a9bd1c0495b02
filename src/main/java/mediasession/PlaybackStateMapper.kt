/*
 * Two subscriptions made in updateSession() do all the work on the main thread. One pushes each
 * playback state to the session and the notification. The other rebuilds the session metadata
 * whenever the station, the track info or the state changes, and then refreshes the notification.
 * updateSession() must run after MediaSessionCallback.start(), because both subscribers and the
 * notification's style use the session. stop() undoes the subscriptions, the foreground status and
 * the notification.
 */
package mediasession

import android.app.Notification
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import android.support.v4.media.MediaMetadataCompat
import android.support.v4.media.session.PlaybackStateCompat
import androidx.core.app.NotificationChannelCompat
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.media.app.NotificationCompat.MediaStyle
import app.db2.Station
import app.jalvebex.media.MetadataFormatter
import app.playback.PlaybackController
import app.playback.PlaybackState
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.disposables.CompositeDisposable
import io.reactivex.rxjava3.kotlin.plusAssign
import io.reactivex.rxjava3.kotlin.subscribeBy
import player.state.StationContext
import player.state.TrackMetaFormatter
import ru.jalvebex.R
import ru.jalvebex.core.service.PlaybackService
import service.ForegroundManager

/**
 * Shows the controller's state and now-playing info in the media session and in the playback
 * notification, which keeps PlaybackService in the foreground while a station plays.
 */
class PlaybackStateMapper(
    private val context: Context,
    private val controller: PlaybackController,
    private val mediaSession: MediaSessionCallback,
    private val foregroundManager: ForegroundManager,
    private val formatter: MetadataFormatter
) {
    private val disposables = CompositeDisposable()
    private val notificationManager = NotificationManagerCompat.from(context)

    fun updateSession() {
        // Re-creating a channel that already exists only updates its name and description, so
        // calling this again does no harm. Low importance keeps the notification silent.
        notificationManager.createNotificationChannel(
            NotificationChannelCompat.Builder(CHANNEL_ID, NotificationManagerCompat.IMPORTANCE_LOW)
                .setName(context.getString(R.string.notification_channel_name))
                .setDescription(context.getString(R.string.notification_channel_description))
                .setLightsEnabled(false)
                .setVibrationEnabled(false)
                .setShowBadge(false)
                .build()
        )
        // Each state goes to the session first and then to the notification, whose middle button
        // depends on it.
        disposables += controller.observePlaybackState()
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeBy(onNext = { state ->
                mediaSession.session.setPlaybackState(buildPlaybackState(state))
                updateNotification(state)
            })
        // combineLatest waits until each of the three sources has emitted once, then emits again
        // on any change. The notification refresh reads controller.playbackState rather than the
        // tuple's state.
        disposables += Observable.combineLatest(controller.currentStation, controller.loadingState, controller.observePlaybackState(), ::Triple)
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeBy(onNext = { (station, meta, state) ->
                mediaSession.session.setMetadata(buildMetadata(station, meta, state))
                updateNotification(controller.playbackState)
            })
    }

    /**
     * PlaybackService calls this for every start command, before it handles the intent: a service
     * started with startForegroundService must go into the foreground at once.
     */
    fun postForegroundNotification() {
        // This runs before any state is observed, so the station may still be null. The title then
        // falls back to the app name.
        foregroundManager.startForeground(NOTIFICATION_ID, buildNotification(controller.playbackState))
    }

    fun stop() {
        // clear(), unlike dispose(), leaves the container usable, so a later updateSession() can
        // subscribe again.
        disposables.clear()
        foregroundManager.stopForeground()
        notificationManager.cancel(NOTIFICATION_ID)
    }

    // Playing keeps the service in the foreground; paused leaves the notification to resume from;
    // stopped removes it.
    private fun updateNotification(state: PlaybackState) {
        when {
            // A repeated startForeground with the same id replaces the notification, so every
            // active state refreshes it.
            state.isActive() -> foregroundManager.startForeground(NOTIFICATION_ID, buildNotification(state))
            state == PlaybackState.PAUSED -> {
                // stopForeground(false) leaves the notification posted, and notify then replaces
                // it with the paused version, which carries a play button.
                if (foregroundManager.isForeground) foregroundManager.stopForeground(false)
                notificationManager.notify(NOTIFICATION_ID, buildNotification(state))
            }
            else -> {
                if (foregroundManager.isForeground) foregroundManager.stopForeground()
                notificationManager.cancel(NOTIFICATION_ID)
            }
        }
    }

    fun buildPlaybackState(state: PlaybackState): PlaybackStateCompat {
        // With no else branch, this when has to list every PlaybackState. CONNECTING is shown to
        // controllers as buffering.
        val compatState = when (state) {
            PlaybackState.NONE -> PlaybackStateCompat.STATE_NONE
            PlaybackState.CONNECTING -> PlaybackStateCompat.STATE_BUFFERING
            PlaybackState.PLAYING -> PlaybackStateCompat.STATE_PLAYING
            PlaybackState.PAUSED -> PlaybackStateCompat.STATE_PAUSED
        }
        // The same set of actions is advertised in every state. The position is reported as
        // unknown, at speed 1.0.
        return PlaybackStateCompat.Builder()
            .setActions(
                PlaybackStateCompat.ACTION_PLAY or PlaybackStateCompat.ACTION_PAUSE or
                    PlaybackStateCompat.ACTION_PLAY_PAUSE or PlaybackStateCompat.ACTION_STOP or
                    PlaybackStateCompat.ACTION_SKIP_TO_NEXT or PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS or
                    PlaybackStateCompat.ACTION_PLAY_FROM_MEDIA_ID or PlaybackStateCompat.ACTION_PLAY_FROM_SEARCH
            )
            .setState(compatState, PlaybackStateCompat.PLAYBACK_POSITION_UNKNOWN, 1.0f)
            .build()
    }

    // The formatter's texts: its artwork text (the station's name beside a known artist and
    // title) is the third line, the album's.
    fun buildMetadata(station: Station, meta: StationContext, state: PlaybackState): MediaMetadataCompat {
        val title = formatter.title(station, meta, state)
        val subtitle = formatter.subtitle(station, meta, state)
        val artwork = formatter.artwork(station, meta, state)
        // The display keys repeat the title, subtitle and artwork texts, so controllers show the
        // same lines whichever key set they read. The icon prefers the track's cover: for example,
        // an empty coverUrl gives station.logo.
        return MediaMetadataCompat.Builder()
            .putString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID, station.key)
            .putString(MediaMetadataCompat.METADATA_KEY_TITLE, title)
            .putString(MediaMetadataCompat.METADATA_KEY_ARTIST, subtitle)
            .putString(MediaMetadataCompat.METADATA_KEY_ALBUM, artwork)
            .putString(MediaMetadataCompat.METADATA_KEY_DISPLAY_TITLE, title)
            .putString(MediaMetadataCompat.METADATA_KEY_DISPLAY_SUBTITLE, subtitle)
            .putString(MediaMetadataCompat.METADATA_KEY_DISPLAY_DESCRIPTION, artwork)
            .putString(MediaMetadataCompat.METADATA_KEY_DISPLAY_ICON_URI, meta.coverUrl.ifEmpty { station.logo })
            .build()
    }

    private fun buildNotification(state: PlaybackState): Notification {
        // With no track info yet, empty meta is used. With no station, the title becomes the app
        // name, and the text and subtext are null.
        val station = controller.currentStation.value
        val meta = controller.loadingState.value ?: TrackMetaFormatter.EMPTY_META
        val builder = NotificationCompat.Builder(context, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_stat_playback)
            .setContentTitle(station?.let { formatter.title(it, meta, state) } ?: context.getString(R.string.app_name))
            .setContentText(station?.let { formatter.subtitle(it, meta, state) })
            .setSubText(station?.let { formatter.artwork(it, meta, state) })
            .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
            .setShowWhen(false)
            .setOnlyAlertOnce(true)
            .setDeleteIntent(broadcastIntent("ru.jalvebex.core.STOP", -1414677826))
            .addAction(R.drawable.ic_notification_previous, context.getString(R.string.notification_action_previous),
                serviceIntent("ru.jalvebex.core.SKIP_TO_PREVIOUS", -1091576147))
        // Pause is a broadcast while playing is active, and play is a service start otherwise, so
        // the middle slot always holds exactly one of the two.
        if (state.isActive()) {
            builder.addAction(R.drawable.ic_notification_pause, context.getString(R.string.notification_action_pause),
                broadcastIntent("ru.jalvebex.core.PAUSE", -559030611))
        } else {
            builder.addAction(R.drawable.ic_notification_play, context.getString(R.string.notification_action_play),
                serviceIntent("ru.jalvebex.core.PLAY", -1951535091))
        }
        builder.addAction(R.drawable.ic_notification_next, context.getString(R.string.notification_action_next),
            serviceIntent("ru.jalvebex.core.SKIP_TO_NEXT", -559038737))
        // When the package has no launch intent, tapping the notification opens nothing.
        context.packageManager.getLaunchIntentForPackage(context.packageName)?.let {
            builder.setContentIntent(PendingIntent.getActivity(context, -1163005939, it, PendingIntent.FLAG_IMMUTABLE))
        }
        // Indices 0, 1 and 2 are the three actions added above: previous, play or pause, and next.
        // The token links the notification to the session.
        builder.setStyle(MediaStyle().setMediaSession(mediaSession.sessionToken).setShowActionsInCompactView(0, 1, 2))
        return builder.build()
    }

    // Commands that may start playback go to the service, which then moves to the foreground.
    private fun serviceIntent(action: String, requestCode: Int): PendingIntent {
        val intent = Intent(context, PlaybackService::class.java).setAction(action)
        // getForegroundService exists from API 26 on. Below that, a plain service start is used.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            PendingIntent.getForegroundService(context, requestCode, intent, PendingIntent.FLAG_IMMUTABLE)
        } else {
            PendingIntent.getService(context, requestCode, intent, PendingIntent.FLAG_IMMUTABLE)
        }
    }

    // Pause and stop go to PlaybackCommandsReceiver, which needs no foreground start.
    private fun broadcastIntent(action: String, requestCode: Int): PendingIntent =
        PendingIntent.getBroadcast(
            context, requestCode, Intent(action).setPackage(context.packageName), PendingIntent.FLAG_IMMUTABLE
        )

    companion object {
        const val CHANNEL_ID = "media_playback_channel_1"
        const val NOTIFICATION_ID = 1
    }
}

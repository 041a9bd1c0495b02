/*
 * Supplies the app-specific parts of the play service: it builds the media notification, picks
 * title, subtitle and description from station and track metadata, and fetches metadata over HTTP.
 * Fetching is two-step: a small id file is read first and the full metadata file is requested only
 * when the id differs from the current metadata. Both network calls block, so they are marked for
 * a worker thread. The app name read in the constructor serves as a fallback text wherever no
 * track or station text applies.
 */
package ru.jalvebex.util;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.WorkerThread;
import android.support.v4.app.NotificationCompat;
import android.support.v4.media.app.NotificationCompat.MediaStyle;
import android.support.v4.media.session.MediaSessionCompat;
import android.text.TextUtils;

import com.crashlytics.android.Crashlytics;

import java.io.IOException;

import okhttp3.HttpUrl;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONObject;

import ru.jalvebex.PlayService;
import ru.jalvebex.R;
import ru.jalvebex.api.Meta;
import ru.jalvebex.db.Station;

import timber.log.Timber;

public class JalveBex extends PlayService.Realization {

	private final String appName;

	public JalveBex(@NonNull Context context) {
		this.appName = context.getString(R.string.app_name);
	}

	@Nullable
	@Override
	public Notification createNotification(@NonNull Context context, @NonNull String channelId, @NonNull MediaSessionCompat mediaSession, @NonNull PendingIntent contentIntent, @NonNull PendingIntent deleteIntent, @NonNull PendingIntent playIntent, @NonNull PendingIntent pauseIntent, @NonNull PendingIntent nextIntent, @NonNull PendingIntent previousIntent, @Nullable Station station, @NonNull Artwork artwork, @NonNull Meta meta, boolean isPlaying, boolean isIndeterminate) {
		// With track info the track is the title and the station name goes in the subtext; without
		// it the station name becomes the title and the app name the text; with no station only
		// the app name is shown.
		final NotificationCompat.Builder builder = new NotificationCompat.Builder(context, channelId);
		final MediaStyle style = new MediaStyle()
				.setShowCancelButton(true)
				.setCancelButtonIntent(deleteIntent)
				.setMediaSession(mediaSession.getSessionToken());
		addActions(context, builder, style, playIntent, pauseIntent, nextIntent, previousIntent, isPlaying);
		if (meta.hasInfo()) {
			builder.setSubText(station != null ? station.getName() : appName)
					.setContentTitle(meta.getTitle())
					.setContentText(meta.getArtist());
		} else if (station != null) {
			builder.setContentTitle(station.getName())
					.setContentText(appName);
		} else {
			builder.setContentTitle(appName);
		}
		// Only the small artwork is used for the large icon; it is the cover when one is set, else
		// the logo.
		if (artwork.isPresent()) {
			builder.setLargeIcon(artwork.small());
		}
		// Ongoing only while playing, so a paused notification can be swiped away, which fires the
		// delete intent.
		return builder
				.setUsesChronometer(false)
				.setContentIntent(contentIntent)
				.setDeleteIntent(deleteIntent)
				.setShowWhen(false)
				.setWhen(0)
				.setVisibility(Notification.VISIBILITY_PUBLIC)
				.setSmallIcon(R.drawable.ic_stat)
				.setStyle(style)
				.setOnlyAlertOnce(true)
				.setCategory(NotificationCompat.CATEGORY_TRANSPORT)
				.setProgress(0, 0, isIndeterminate)
				.setPriority(NotificationCompat.PRIORITY_MAX)
				.setOngoing(isPlaying)
				.build();
	}

	/**
	 * Actions are added as previous, then play or pause, then next, so compact-view indices 0, 1
	 * and 2 show all three in that order.
	 */
	private static void addActions(@NonNull Context context, @NonNull NotificationCompat.Builder builder, @NonNull MediaStyle style, @NonNull PendingIntent playIntent, @NonNull PendingIntent pauseIntent, @NonNull PendingIntent nextIntent, @NonNull PendingIntent previousIntent, boolean isPlaying) {
		builder.addAction(R.drawable.ic_skip_previous_white_24dp, context.getString(R.string.skip_to_previous), previousIntent);
		if (isPlaying) {
			builder.addAction(R.drawable.ic_pause_white_24dp, context.getString(R.string.pause), pauseIntent);
		} else {
			builder.addAction(R.drawable.ic_play_arrow_white_24dp, context.getString(R.string.play), playIntent);
		}
		builder.addAction(R.drawable.ic_skip_next_white_24dp, context.getString(R.string.skip_to_next), nextIntent);
		style.setShowActionsInCompactView(0, 1, 2);
	}

	@Override
	public boolean hasMeta(@NonNull Station station) {
		return station.hasMeta();
	}

	@Nullable
	@Override
	public String getTitle(@NonNull Station station, @NonNull Meta meta) {
		return TextUtils.isEmpty(meta.getTitle()) ? station.getName() : meta.getTitle();
	}

	@Nullable
	@Override
	public String getSubtitle(@NonNull Station station, @NonNull Meta meta) {
		return TextUtils.isEmpty(meta.getTitle())
				? null :
				TextUtils.isEmpty(meta.getArtist())
						? station.getName() :
						meta.getArtist();
	}

	@Nullable
	@Override
	public String getDescription(@NonNull Station station, @NonNull Meta meta) {
		return TextUtils.isEmpty(meta.getTitle()) || TextUtils.isEmpty(meta.getArtist()) ? appName : station.getName();
	}

	@WorkerThread
	@Nullable
	@Override
	public Meta getMeta(@NonNull Context context, @NonNull Station station, @NonNull Meta currentMeta) {
		if (station.getKey().startsWith("+")) {
			return null;
		}
		if (!Android.isOnline(context)) {
			return null;
		}
		if (isNothingChanged(station, currentMeta)) {
			return null;
		}
		// Example: key "abc" gives the path /abc/jalvebex_small.json on the API host.
		HttpUrl url = HttpUrl.parse("https://api.jalvebex.ru/").newBuilder()
				.addPathSegment(station.getKey())
				.addPathSegment("jalvebex_small.json")
				.build();
		Request request = new Request.Builder().url(url).build();
		try {
			Response response = Android.httpClient().newCall(request).execute();
			// A non-successful response or one with no body is closed and falls through to null.
			if (response.isSuccessful() && response.body() != null) {
				return Meta.from(station, new JSONObject(response.body().string()));
			}
			response.close();
		} catch (IOException io) {
			Timber.d(io);
		} catch (Exception e) {
			Crashlytics.logException(new RuntimeException(url.encodedPath(), e));
		}
		return null;
	}

	@WorkerThread
	private static boolean isNothingChanged(@NonNull Station station, @NonNull Meta meta) {
		if (meta.isEmpty()) {
			return false;
		}
		HttpUrl url = HttpUrl.parse("https://api.jalvebex.ru/").newBuilder()
				.addPathSegment(station.getKey())
				.addPathSegment("jalvebex_id.json")
				.build();
		Request request = new Request.Builder().url(url).build();
		try {
			Response response = Android.httpClient().newCall(request).execute();
			if (response.isSuccessful()) {
				JSONObject jsonObject = new JSONObject(response.body().string());
				return Long.parseLong(jsonObject.getString("uniqueid")) == meta.getId();
			}
			response.close();
		} catch (IOException io) {
			Timber.d(io);
		} catch (Exception e) {
			Crashlytics.logException(new RuntimeException(url.encodedPath(), e));
		}
		return true;
	}

	@Override
	public boolean canSkipToNext() {
		return true;
	}

	@Override
	public boolean canSkipToPrevious() {
		return true;
	}

}

/*
 * Connects a leanback playback control row to the play service. The constructor binds to the
 * service; once connected, the glue reads station, metadata, artwork and playing state straight
 * from it, and posts a sticky state event so the row refreshes. Play, skip and bitrate changes go
 * out as service intents, while pause calls the bound service directly. EventBus subscriptions are
 * active only between onStart and onStop; close must be called to unbind. Bitrate and favorite
 * choices are written to the database on an io thread and applied on the main thread.
 */
package ru.jalvebex.util;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.IBinder;
import android.support.annotation.NonNull;
import android.support.v17.leanback.media.PlaybackControlGlue;
import android.support.v17.leanback.media.PlaybackGlueHost;
import android.support.v17.leanback.widget.ArrayObjectAdapter;
import android.support.v17.leanback.widget.PlaybackControlsRow;
import android.support.v17.leanback.widget.SparseArrayObjectAdapter;
import android.support.v4.content.ContextCompat;

import com.crashlytics.android.Crashlytics;

import io.reactivex.Completable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import ru.jalvebex.PlayService;
import ru.jalvebex.R;
import ru.jalvebex.db.Database;
import ru.jalvebex.db.Station;
import ru.jalvebex.event.ArtworkEvent;
import ru.jalvebex.event.MetaEvent;

public class MediaPlayerGlue extends PlaybackControlGlue {

	private PlayService playService;
	private boolean bound;
	/**
	 * The sticky post means a subscriber registering later in onStart still gets the current
	 * state.
	 */
	private final ServiceConnection serviceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName componentName, IBinder service) {
			playService = ((PlayService.ServiceBinder) service).getService();
			EventBus.getDefault().postSticky(new PlayService.StateEvent(playService.getState()));
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			playService = null;
		}
	};

	private final BitrateAction bitrateAction;
	private final FavoriteAction favoriteAction;

	public MediaPlayerGlue(Context context) {
		super(context, new int[]{PlaybackControlGlue.PLAYBACK_SPEED_NORMAL});
		bitrateAction = new BitrateAction(context);
		favoriteAction = new FavoriteAction(context);
		bindService();
	}

	@Override
	protected void onAttachedToHost(PlaybackGlueHost host) {
		super.onAttachedToHost(host);
		setFadingEnabled(false);
	}

	@Override
	protected void onCreateControlsRowAndPresenter() {
		super.onCreateControlsRowAndPresenter();
	}

	private boolean hasCurrentStation() {
		// Each getter below checks this first, because playService is null until binding completes
		// and after disconnect.
		return isServiceConnected() && playService.getStation() != null;
	}

	@Override
	public boolean isMediaPlaying() {
		return isServiceConnected() && playService.isPlaying();
	}

	@Override
	public CharSequence getMediaTitle() {
		return hasCurrentStation() ? playService.getStation().getName() : null;
	}

	@Override
	public CharSequence getMediaSubtitle() {
		return hasCurrentStation() && playService.getMeta().hasInfo() ? playService.getMeta().getInfo() : null;
	}

	@Override
	public int getMediaDuration() {
		return 0;
	}

	@Override
	public Drawable getMediaArt() {
		// Prefers the large image when one exists, else the small one; null when nothing is
		// present.
		return hasCurrentStation() && playService.getArtwork().isPresent()
				? new BitmapDrawable(playService.getArtwork().hasLargeSize() ? playService.getArtwork().large() : playService.getArtwork().small())
				: null;
	}

	@Override
	public long getSupportedActions() {
		// skip to previous, play/pause and skip to next
		return ACTION_SKIP_TO_PREVIOUS | ACTION_PLAY_PAUSE | ACTION_SKIP_TO_NEXT;
	}

	@Override
	public int getCurrentSpeedId() {
		return isPlaying() ? PLAYBACK_SPEED_NORMAL : PLAYBACK_SPEED_PAUSED;
	}

	@Override
	public int getCurrentPosition() {
		return 0;
	}

	@Override
	protected void onCreateSecondaryActions(ArrayObjectAdapter adapter) {

	}

	/**
	 * Bitrate sits at the left and favorite at the right of the primary row; the secondary row
	 * stays empty.
	 */
	@Override
	protected void onCreatePrimaryActions(SparseArrayObjectAdapter adapter) {
		adapter.set(ACTION_CUSTOM_LEFT_FIRST, bitrateAction);
		adapter.set(ACTION_CUSTOM_RIGHT_FIRST, favoriteAction);
	}

	@Override
	public boolean hasValidMedia() {
		return true;
	}

	@Override
	public void play(int speed) {
		Context context = getContext();
		if (context != null) {
			PlayService.Intents.of(context).play();
		}
	}

	/**
	 * Sends the station as an extra with the play action instead of calling the bound service, so
	 * this also works before binding completes.
	 */
	public void play(Station station) {
		getContext().startService(new Intent(getContext(), PlayService.class)
				.setAction("ru.jalvebex.action.play")
				.putExtra("ru.jalvebex.EXTRA_STATION", station));
	}

	@Override
	public void pause() {
		if (isServiceConnected()) {
			playService.pause();
		}
	}

	@Override
	public void next() {
		Context context = getContext();
		if (context != null) {
			PlayService.Intents.of(context).skipToNext();
		}
	}

	@Override
	public void previous() {
		Context context = getContext();
		if (context != null) {
			PlayService.Intents.of(context).skipToPrevious();
		}
	}

	/**
	 * Sets bound as soon as the bind call is made, so unbindService can undo it even if the
	 * connection never arrives.
	 */
	private void bindService() {
		if (playService == null) {
			Intent intent = new Intent(getContext(), PlayService.class);
			getContext().bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
			bound = true;
		}
	}

	private void unbindService() {
		if (bound) {
			bound = false;
			getContext().unbindService(serviceConnection);
			playService = null;
		}
	}

	/**
	 * The in-memory flag flips at once; the database write follows, and the icon updates after it
	 * finishes.
	 */
	public void toggleFavorite() {
		if (hasCurrentStation()) {
			final Station station = playService.getStation();
			station.setFavorite(!station.isFavorite());
			toggleFavorite(station.getKey());
		}
	}

	private void toggleFavorite(@NonNull final String key) {
		Completable.fromAction(() -> Database.stations().toggleFavorite(key))
				.subscribeOn(Schedulers.io())
				.observeOn(AndroidSchedulers.mainThread())
				.subscribe(this::onFavoriteStateChanged, Crashlytics::logException);
	}

	private boolean isServiceConnected() {
		return playService != null;
	}

	public void close() {
		unbindService();
	}

	public void onStart() {
		EventBus.getDefault().register(this);
		onStateChanged();
		onMetadataChanged();
	}

	public void onStop() {
		EventBus.getDefault().unregister(this);
	}

	/**
	 * Index 0 is the filled heart for a favorite, index 1 the outline.
	 */
	private void onFavoriteStateChanged() {
		if (hasCurrentStation()) {
			favoriteAction.setIndex(!playService.getStation().isFavorite() ? 1 : 0);
			onMetadataChanged();
		}
	}

	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onArtworkChanged(ArtworkEvent event) {
		onMetadataChanged();
	}

	/**
	 * Cycles the tag: none goes to "high" if the station has it, else "low", else nothing happens;
	 * "high" goes to "low" if present, else none; "low" goes back to none. After the database
	 * write the station is played again so the new stream is used.
	 */
	public void nextBitrate() {
		if (!hasCurrentStation()) {
			return;
		}
		final Station station = playService.getStation();
		if ("low".equals(station.getTag())) {
			station.setTag(null);
		} else if ("high".equals(station.getTag())) {
			if (station.has("low")) {
				station.setTag("low");
			} else {
				station.setTag(null);
			}
		} else {
			if (station.has("high")) {
				station.setTag("high");
			} else if (station.has("low")) {
				station.setTag("low");
			} else {
				return;
			}
		}
		Completable.fromAction(() -> Database.stations().setTag(station.getKey(), station.getTag()))
				.subscribeOn(Schedulers.io())
				.observeOn(AndroidSchedulers.mainThread())
				.subscribe(() -> play(station), Throwable::printStackTrace);
	}

	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onMetaChanged(MetaEvent event) {
		onMetadataChanged();
	}

	/**
	 * Runs on the main thread for each state event, including the sticky one posted on connect.
	 */
	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onStateChanged(PlayService.StateEvent event) {
		onFavoriteStateChanged();
		onStateChanged();
		updateActions();
	}

	/**
	 * Maps "low" to index 0, no tag to 1 and "high" to 2, matching the three bitrate labels;
	 * without a station the middle index is shown.
	 */
	private void updateActions() {
		if (hasCurrentStation()) {
			Station station = playService.getStation();
			if ("low".equals(station.getTag())) {
				bitrateAction.setIndex(0);
			} else if ("high".equals(station.getTag())) {
				bitrateAction.setIndex(2);
			} else {
				bitrateAction.setIndex(1);
			}
		} else {
			bitrateAction.setIndex(1);
		}
	}

	/**
	 * Starts at index 1, the same as an untagged station.
	 */
	private static final class BitrateAction extends PlaybackControlsRow.MultiAction {
		BitrateAction(@NonNull Context context) {
			super(R.id.lb_bitrate);
			setLabels(new String[]{
					context.getString(R.string.title_24),
					context.getString(R.string.title_32),
					context.getString(R.string.title_48)
			});
			setIndex(1);
		}
	}

	/**
	 * Starts at index 1, the outline, until the state event sets the real value.
	 */
	private static class FavoriteAction extends PlaybackControlsRow.MultiAction {
		FavoriteAction(Context context) {
			super(R.id.lb_control_favorite);
			setDrawables(new Drawable[]{
					ContextCompat.getDrawable(context, R.drawable.lb_ic_favorite),
					ContextCompat.getDrawable(context, R.drawable.lb_ic_favorite_outline)
			});
			setIndex(1);
		}
	}

}

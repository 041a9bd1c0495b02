/*
 * Drives the bottom-sheet player controls by mirroring the playback service's station, artwork,
 * current track info and play state, and lists recently played tracks fetched over HTTP. EventBus
 * state, artwork and meta events arrive on the main thread between onStart and onStop and feed the
 * update methods, which also decide when the track list is reloaded. Buttons send commands through
 * PlayService.Intents, while isPlaying reads the state from the bound service. Tapping a listed
 * track opens a dialog with its links and a copy-to-clipboard action.
 */
package ru.jalvebex.ui.fragment;

import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.UiThread;
import android.support.v4.media.session.PlaybackStateCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.bitmap.BitmapTransitionOptions;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;
import com.bumptech.glide.request.RequestOptions;
import com.crashlytics.android.Crashlytics;

import io.reactivex.Single;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import okhttp3.HttpUrl;
import okhttp3.Request;
import okhttp3.Response;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONArray;
import org.json.JSONObject;

import ru.jalvebex.MainActivity;
import ru.jalvebex.PlayActivity;
import ru.jalvebex.PlayService;
import ru.jalvebex.R;
import ru.jalvebex.api.Meta;
import ru.jalvebex.db.Station;
import ru.jalvebex.event.ArtworkEvent;
import ru.jalvebex.event.MetaEvent;
import ru.jalvebex.ui.adapter.MetaAdapter;
import ru.jalvebex.ui.widget.MarqueeTextView;
import ru.jalvebex.ui.widget.RecyclerView;
import ru.jalvebex.util.Android;
import ru.jalvebex.util.Artwork;
import ru.jalvebex.util.Fonts;

import timber.log.Timber;

public class PlaybackControlsFragment extends BaseFragment implements MetaAdapter.Listener {

    /**
     * Station whose name is shown; updateStation compares against it so repeated state events for
     * the same station neither clear nor refetch the track list.
     */
    @Nullable
    private Station currentStation;
    /**
     * The in-flight track list request, disposed before a new one starts so only the latest
     * request can fill the adapter.
     */
    @Nullable
    private Disposable refreshTask;
    private final MetaAdapter adapter = new MetaAdapter(this);
    private ImageView mLogoView;
    private MarqueeTextView mTitleView;
    private MarqueeTextView mSubtitleView;
    private ImageView mPlayPauseButton;
    /**
     * Last track info shown; refreshMeta compares incoming events against it to drop duplicates.
     */
    private Meta mMeta;
    /**
     * Logo corner radius in pixels, read in onAttach so it is set before any artwork loads.
     */
    private int roundingRadius;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.radio_playback_controls, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        mTitleView = view.findViewById(R.id.title);
        mTitleView.setTypeface(Fonts.condensedRegular(view.getContext()));

        mSubtitleView = view.findViewById(R.id.subtitle);
        mSubtitleView.setTypeface(Fonts.condensedRegular(view.getContext()));

        mLogoView = view.findViewById(R.id.logo);

        mPlayPauseButton = view.findViewById(R.id.play_pause);
        mPlayPauseButton.setOnClickListener(v -> toggle());

        View refresh = view.findViewById(R.id.refresh);
        // The refresh view also serves as the list's empty view below, so it shows only while
        // there are no tracks and tapping it retries the fetch.
        refresh.setOnClickListener(v -> refreshMetaListIfNeeded());

        RecyclerView recyclerView = view.findViewById(R.id.recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        recyclerView.setAdapter(adapter);
        recyclerView.setEmptyView(refresh);

        View skipToNext = view.findViewById(R.id.skip_to_next);
        skipToNext.setOnClickListener(v -> skipToNext());

        View skipToPrevious = view.findViewById(R.id.skip_to_previous);
        skipToPrevious.setOnClickListener(v -> skipToPrevious());
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        Resources resources = context.getResources();
        roundingRadius = resources.getDimensionPixelSize(R.dimen.rounding_radius);
    }

    private void skipToNext() {
        Context context = getContext();
        if (context != null) PlayService.Intents.of(context).skipToNext();
    }

    private void skipToPrevious() {
        Context context = getContext();
        if (context != null) PlayService.Intents.of(context).skipToPrevious();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Registered only from onStart to onStop, so events reach the fragment only while it is
        // started.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onStop() {
        EventBus.getDefault().unregister(this);
        super.onStop();
    }

    /**
     * Hides the sheet when there is no service, no station or state NONE; otherwise it shows the
     * sheet and pulls a full snapshot from the service, so the controls catch up on artwork or
     * meta events posted while the fragment was stopped.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void refreshState(@NonNull PlayService.StateEvent event) {
        PlayService service = getPlayActivity().getPlayService();
        if (service == null || !service.hasStation() || event.getState() == PlaybackStateCompat.STATE_NONE) {
            hideControls();
        } else {
            showControls();
            updateStation(service.getStation());
            updateArtwork(service.getArtwork());
            updateMeta(service.getMeta());
            updatePlayPauseButton();
        }
    }

    @UiThread
    private void updateStation(@NonNull Station station) {
        // Same station means nothing to do; a new station clears the previous station's tracks at
        // once, before its own fetch finishes.
        if (station.equals(currentStation)) return;
        currentStation = station;
        mTitleView.setText(station.getName());
        // The marquee start is posted to the view's queue, so it runs after this method has set
        // the new text.
        mTitleView.post(() -> mTitleView.startMarquee());
        adapter.setMetaList(Collections.emptyList());
        refreshMetaListIfNeeded();
    }

    @SuppressWarnings("unused")
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onArtworkChanged(ArtworkEvent event) {
        updateArtwork(event.getArtwork());
    }

    @UiThread
    private void updateArtwork(@NonNull Artwork artwork) {
        // With artwork present, Glide loads the small image as a bitmap, rounds it by
        // roundingRadius and cross-fades over 200 ms; otherwise the logo is cleared so an earlier
        // station's logo does not stay.
        if (artwork.isPresent()) {
            Glide.with(mLogoView)
                    .asBitmap().load(artwork.small())
                    .apply(RequestOptions.bitmapTransform(new RoundedCorners(roundingRadius)))
                    .transition(BitmapTransitionOptions.withCrossFade(200))
                    .into(mLogoView);
        } else {
            mLogoView.setImageBitmap(null);
        }
    }

    @SuppressWarnings("unused")
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void refreshMeta(MetaEvent event) {
        // Duplicate meta events are ignored; a changed track also reloads the recent-tracks list.
        if (!event.getMeta().equals(mMeta)) {
            updateMeta(event.getMeta());
            refreshMetaListIfNeeded();
        }
    }

    @UiThread
    private void updateMeta(@NonNull Meta meta) {
        mMeta = meta;
        // Without info the subtitle is hidden and its text cleared; stopping the marquee is posted
        // like starting it, so it queues behind any pending start.
        if (mMeta.hasInfo()) {
            mSubtitleView.setText(meta.getInfo());
            mSubtitleView.setVisibility(View.VISIBLE);
            mSubtitleView.post(() -> mSubtitleView.startMarquee());
        } else {
            mSubtitleView.post(() -> mSubtitleView.stopMarquee());
            mSubtitleView.setVisibility(View.GONE);
            mSubtitleView.setText(null);
        }
    }

    /**
     * Decides from the service state, not from the icon currently on the button.
     */
    private void toggle() {
        if (isPlaying()) pause();
        else play();
    }

    private void play() {
        Context context = getContext();
        if (context != null) PlayService.Intents.of(context).play();
    }

    public void pause() {
        Context context = getContext();
        if (context != null) PlayService.Intents.of(context).pause();
    }

    private void showControls() {
        MainActivity mainActivity = getMainActivity();
        if (mainActivity != null) mainActivity.showBottomSheet();
    }

    private void hideControls() {
        MainActivity mainActivity = getMainActivity();
        if (mainActivity != null) mainActivity.hideBottomSheet();
    }

    /**
     * Buffering, connecting and skipping count as playing, so for example STATE_BUFFERING shows
     * the pause icon and a tap pauses.
     */
    private boolean isPlaying() {
        int state = getPlaybackState();
        return state == PlaybackStateCompat.STATE_PLAYING
                || state == PlaybackStateCompat.STATE_BUFFERING
                || state == PlaybackStateCompat.STATE_SKIPPING_TO_NEXT
                || state == PlaybackStateCompat.STATE_SKIPPING_TO_PREVIOUS
                || state == PlaybackStateCompat.STATE_CONNECTING;
    }

    private int getPlaybackState() {
        PlayActivity activity = getPlayActivity();
        // An unbound service yields STATE_NONE, which isPlaying treats as not playing.
        if (activity != null && activity.isServiceBound()) return activity.getPlayService().getState();
        return PlaybackStateCompat.STATE_NONE;
    }

    private void updatePlayPauseButton() {
        if (isPlaying()) {
            mPlayPauseButton.setImageResource(R.drawable.ic_pause_grey_400_24dp);
        } else {
            mPlayPauseButton.setImageResource(R.drawable.ic_play_arrow_grey_400_24dp);
        }
    }

    /**
     * Any pending fetch is cancelled even when no new one starts. A fetch runs only while the
     * sheet is expanded and the station has meta; an empty result keeps the current list instead
     * of blanking it, and errors are logged.
     */
    public void refreshMetaListIfNeeded() {
        if (refreshTask != null) refreshTask.dispose();
        if (getMainActivity().isBottomSheetExpanded() && currentStation != null && currentStation.hasMeta()) {
            refreshTask = loadTracks(currentStation)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(tracks -> {
                        if (tracks.size() > 0) adapter.setMetaList(tracks);
                    }, Timber::e);
        }
    }

    /**
     * Builds the URL from the station key and a fixed file name and makes a blocking call on the
     * subscribing thread, io here. The prev_tracks array is read from last to first, so JSON
     * entries A, B, C become C, B, A. A failed response gives an empty list; IO errors are logged
     * and other errors are sent to Crashlytics with the URL path, and both also return an empty
     * list.
     */
    private Single<List<Meta>> loadTracks(final Station station) {
        return Single.fromCallable(() -> {
            HttpUrl url = HttpUrl.parse("https://api.player.example/").newBuilder()
                    .addPathSegment(station.getKey())
                    .addPathSegment("jalvebex_current.json")
                    .build();
            Request request = new Request.Builder().url(url).build();

            try {
                List<Meta> metaList = new ArrayList<>();
                Response response = Android.httpClient().newCall(request).execute();
                if (response.isSuccessful()) {
                    JSONObject json = new JSONObject(response.body().string());
                    if (json.has("prev_tracks")) {
                        JSONArray tracksJson = json.getJSONArray("prev_tracks");
                        for (int i = tracksJson.length() - 1; i >= 0; i--) {
                            metaList.add(Meta.from(station, tracksJson.getJSONObject(i)));
                        }
                    }
                }
                response.close();
                return metaList;
            } catch (IOException e) {
                Timber.d(e);
            } catch (Exception e) {
                RuntimeException ex = new RuntimeException(url.encodedPath(), e);
                Crashlytics.logException(ex);
            }
            return Collections.emptyList();
        });
    }

    @Override
    public void onItemClick(int position) {
        showMetaDialog(adapter.getItem(position));
    }

    /**
     * With links, the title is the track info and the link list takes the message's place; without
     * links, the title is the track title and the message the artist. Copy copies the info in both
     * cases.
     */
    private void showMetaDialog(@NonNull Meta meta) {
        Meta.TitledUrl[] links = meta.getTitledUrls();
        final String info = meta.getInfo();
        AlertDialog.Builder dialog = new AlertDialog.Builder(getContext(), R.style.DialogTheme)
                .setTitle(links.length > 0 ? info : meta.getTitle())
                .setMessage(links.length > 0 ? null : meta.getArtist())
                .setItems(links, (dialog1, which) -> openWebPage(links[which].getUrl()))
                .setPositiveButton(R.string.copy, (dialog1, which) -> putOnClipboard(dialog1, info))
                .setNeutralButton(R.string.ok, null);
        dialog.show();
    }

    /**
     * Uses the dialog's context, and shows the toast only when the clipboard service is available.
     */
    public void putOnClipboard(DialogInterface dialog, @NonNull String data) {
        Dialog appDialog = ((Dialog) dialog);
        Context context = appDialog.getContext();
        ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        if (clipboard != null) {
            clipboard.setPrimaryClip(ClipData.newPlainText(null, data));
            Toast.makeText(context, R.string.copied, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Starts only if some activity can handle the URL; from KitKat it opens directly, below it
     * goes through a chooser.
     */
    public void openWebPage(@NonNull String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        if (intent.resolveActivity(getContext().getPackageManager()) != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                startActivity(intent);
            } else {
                startActivity(Intent.createChooser(intent, getString(R.string.choose)));
            }
        }
    }
}

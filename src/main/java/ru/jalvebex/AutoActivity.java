/*
 * Shows a full-screen playback panel that keeps the screen on, with title, artwork, bitrate and
 * transport controls, and keeps it connected to PlaybackService while the activity is started.
 * onCreate gives each control a ControlClickListener with an action code and styles the views in
 * one of two looks, chosen by the "LCD" preference. The non-LCD look gets its colors from
 * applyTheme and the "AUTO_THEME" preference. onStart binds through PlayServiceConnection, which
 * fills playService and adds subscriptions to disposables, and onStop clears those and unbinds.
 * Views are reached through findCachedView, and the preferences and repository are resolved lazily
 * from Koin on first use.
 */
package ru.jalvebex;

import app.main.core.ViewExtensions;
import app.secureprefs.DensityHolder;
import app.secureprefs.SecurePreferences;
import app.db2.Station;
import app.player2.TypefaceCache;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.media.session.PlaybackStateCompat;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.content.res.AppCompatResources;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableKt;
import androidx.media.MediaBrowserServiceCompat;

import blur.BlurScript;

import io.reactivex.rxjava3.disposables.CompositeDisposable;

import kotlin.LazyKt;
import kotlin.jvm.internal.Intrinsics;

import kotlin.Lazy;

import app.playback.PlaybackCallback;
import ru.jalvebex.core.service.PlaybackService;
import ru.jalvebex.ui.widget.BlurImageView;
import ru.jalvebex.ui.widget.SquareCardView;

import java.util.HashMap;

public final class AutoActivity extends AppCompatActivity {

    public static final int MARKER;

    static {
        MARKER = 0;
    }

    /**
     * Holds the Rx subscriptions made by PlayServiceConnection and by the bitrate click in
     * ControlClickListener. onStop calls clear(), which cancels them but, unlike dispose(), leaves
     * the container usable for the subscriptions of the next start.
     */
    public final CompositeDisposable disposables = new CompositeDisposable();
    /**
     * One instance serves every bind and unbind, because unbindService must receive the same
     * ServiceConnection object that bindService was given.
     */
    public final PlayServiceConnection connection = new PlayServiceConnection(this);
    /**
     * Both values come from the providers' invoke methods, and getPreferences casts this one to
     * SecurePreferences.
     */
    public final Lazy preferences = LazyKt.lazy(new PreferencesProvider(this, null, null));
    /**
     * Read only by ControlClickListener's bitrate case, so a StationRepository is looked up only
     * once that button is first pressed.
     */
    public final Lazy repository = LazyKt.lazy(new RepositoryProvider(this, null, null));
    /**
     * Set by PlayServiceConnection when the service connects, and cleared on disconnect and in
     * onStop. onStart binds only while this is null.
     */
    public PlaybackCallback playService;
    /** Whether onStart's binding is still held, connected or not. */
    public boolean bound;

    /**
     * The Station whose stream quality the bitrate button switches. While it is null, that click
     * does nothing.
     */
    public Station bitrate;

    // Views looked up by id, filled on first access.
    public HashMap viewCache;

    /**
     * Passing the layout id to the androidx superclass makes it inflate the layout during
     * super.onCreate, which is why onCreate can look views up right after that call.
     */
    public AutoActivity() {
        super(R.layout.activity_auto);
    }

    /**
     * Steps run in order: the layout is inflated, density is stored, listeners are attached, one
     * of the two looks is applied, an EXIT extra may end the process, and finally the play/pause
     * icon is set.
     */
    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        final Resources resources = getResources();
        Intrinsics.checkNotNullExpressionValue(resources, "context.resources");
        // This must be stored before the dp-to-pixel math below and in applyTheme, which read
        // DensityHolder.density.
        DensityHolder.density = resources.getDisplayMetrics().density;
        // Keeps the display awake for as long as this window is visible.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        ((TextView) findCachedView(R.id.bitrateView)).setOnClickListener(new ControlClickListener(0, this));
        ((FloatingActionButton) findCachedView(R.id.playPauseView)).setOnClickListener(new ControlClickListener(1, this));
        ((ImageView) findCachedView(R.id.skipToPreviousView)).setOnClickListener(new ControlClickListener(2, this));
        ((ImageView) findCachedView(R.id.skipToNextView)).setOnClickListener(new ControlClickListener(3, this));
        // lcdView uses Roboto-Medium in both looks. Its click (action 4) flips "LCD" and recreates
        // the activity, so the branch below is chosen again on a fresh set of views.
        final TextView lcdView = (TextView) findCachedView(R.id.lcdView);
        Intrinsics.checkNotNullExpressionValue(lcdView, "lcdView");
        lcdView.setTypeface(TypefaceCache.INSTANCE.get(this, "fonts/Roboto-Medium.ttf"));
        ((TextView) findCachedView(R.id.lcdView)).setOnClickListener(new ControlClickListener(4, this));
        ((ImageView) findCachedView(R.id.closeView)).setOnClickListener(new ControlClickListener(5, this));
        ((ImageView) findCachedView(R.id.closeView)).setOnLongClickListener(v -> {
            // A long press on close stops PlaybackService and ends the whole process, while a short
            // press only finishes the activity.
            final Activity activity = AutoActivity.this;
            final Context applicationContext = activity.getApplicationContext();
            Intrinsics.checkNotNullExpressionValue(applicationContext, "applicationContext");
            final Context context = applicationContext.getApplicationContext();
            Intrinsics.checkNotNullExpressionValue(context, "context.applicationContext");
            // The service is stopped through the application context. finishAffinity then finishes
            // this activity and those below it in the task with the same affinity, and System.exit
            // ends the process.
            context.stopService(new Intent(context, PlaybackService.class));
            activity.finishAffinity();
            System.exit(0);
            // Reached only if System.exit returns. The throw lets the long-click lambda end
            // without giving back a boolean.
            throw new RuntimeException("System.exit returned normally, while it was supposed to halt JVM.");
        });
        // With "LCD" on (it defaults to off), the artwork is hidden, the backdrop is plain black,
        // text uses the AdvancedLedBoard7 font at 32sp, and icons are tinted light gray.
        // applyTheme is not called on this path, so "AUTO_THEME" has no effect in this look.
        if (getPreferences().getBoolean("LCD", false)) {
            final ImageView artworkView = (ImageView) findCachedView(R.id.artworkView);
            Intrinsics.checkNotNullExpressionValue(artworkView, "artworkView");
            artworkView.setVisibility(View.GONE);
            final SquareCardView artworkCardView = (SquareCardView) findCachedView(R.id.artworkCardView);
            Intrinsics.checkNotNullExpressionValue(artworkCardView, "artworkCardView");
            artworkCardView.setVisibility(View.GONE);
            ((ImageView) findCachedView(R.id.blurView)).setImageDrawable(null);
            ((ImageView) findCachedView(R.id.blurView)).setBackgroundColor(Color.BLACK);
            ((TextView) findCachedView(R.id.lcdView)).setText(R.string.std);
            // Leaves the controls card transparent with no elevation, the same as the blur theme
            // does.
            clearControlsBackground();
            // Window.setStatusBarColor exists only from API 21, so older devices keep their
            // default status bar.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                final Window window = getWindow();
                Intrinsics.checkNotNullExpressionValue(window, "window");
                window.setStatusBarColor(Color.BLACK);
            }
            final Typeface typeface = TypefaceCache.INSTANCE.get(this, "fonts/AdvancedLedBoard7.ttf");
            final TextView titleView = (TextView) findCachedView(R.id.titleView);
            Intrinsics.checkNotNullExpressionValue(titleView, "titleView");
            titleView.setTypeface(typeface);
            final TextView subtitleView = (TextView) findCachedView(R.id.subtitleView);
            Intrinsics.checkNotNullExpressionValue(subtitleView, "subtitleView");
            subtitleView.setTypeface(typeface);
            final TextView infoView = (TextView) findCachedView(R.id.infoView);
            Intrinsics.checkNotNullExpressionValue(infoView, "infoView");
            infoView.setTypeface(typeface);
            // 24dp, rounded to the nearest pixel.
            final float padding = DensityHolder.density * 24.0f;
            ((ConstraintLayout) findCachedView(R.id.mainView)).setPadding(
                    (int) (padding >= 0.0f ? padding + 0.5f : padding - 0.5f),
                    0, 0, 0);
            final TextView titleView1 = (TextView) findCachedView(R.id.titleView);
            Intrinsics.checkNotNullExpressionValue(titleView1, "titleView");
            // setTextSize(float) takes scaled pixels, so all three lines follow the user's font
            // scale.
            titleView1.setTextSize(32f);
            final TextView subtitleView1 = (TextView) findCachedView(R.id.subtitleView);
            Intrinsics.checkNotNullExpressionValue(subtitleView1, "subtitleView");
            subtitleView1.setTextSize(32f);
            final TextView infoView1 = (TextView) findCachedView(R.id.infoView);
            Intrinsics.checkNotNullExpressionValue(infoView1, "infoView");
            infoView1.setTextSize(32f);
            final TextView bitrateView = (TextView) findCachedView(R.id.bitrateView);
            Intrinsics.checkNotNullExpressionValue(bitrateView, "bitrateView");
            bitrateView.setTypeface(TypefaceCache.INSTANCE.get(this, "fonts/Roboto-Medium.ttf"));
            ((TextView) findCachedView(R.id.bitrateView)).setTextColor(Color.LTGRAY);
            ((ImageView) findCachedView(R.id.skipToNextView)).setColorFilter(Color.LTGRAY);
            ((ImageView) findCachedView(R.id.skipToPreviousView)).setColorFilter(Color.LTGRAY);
            final FloatingActionButton playPauseView = (FloatingActionButton) findCachedView(R.id.playPauseView);
            Intrinsics.checkNotNullExpressionValue(playPauseView, "playPauseView");
            // The play/pause button's fill becomes light gray, and its ripple is plain gray so a
            // press still shows against that fill.
            playPauseView.setSupportBackgroundTintList(ColorStateList.valueOf(Color.LTGRAY));
            final FloatingActionButton playPauseView1 = (FloatingActionButton) findCachedView(R.id.playPauseView);
            Intrinsics.checkNotNullExpressionValue(playPauseView1, "playPauseView");
            playPauseView1.setRippleColor(Color.GRAY);
            ((ImageView) findCachedView(R.id.closeView)).setColorFilter(Color.LTGRAY);
            ((TextView) findCachedView(R.id.lcdView)).setTextColor(Color.LTGRAY);
        } else {
            ((ImageView) findCachedView(R.id.artworkView)).setOnClickListener(new ControlClickListener(6, this));
            // In the non-LCD look only, the artwork also takes clicks (action 6, which toggles the
            // theme). The three text lines use the condensed font and get their colors from
            // applyTheme.
            final TextView titleView = (TextView) findCachedView(R.id.titleView);
            Intrinsics.checkNotNullExpressionValue(titleView, "titleView");
            titleView.setTypeface(TypefaceCache.INSTANCE.get(this, "fonts/RobotoCondensed-Regular.ttf"));
            final TextView subtitleView = (TextView) findCachedView(R.id.subtitleView);
            Intrinsics.checkNotNullExpressionValue(subtitleView, "subtitleView");
            subtitleView.setTypeface(TypefaceCache.INSTANCE.get(this, "fonts/RobotoCondensed-Regular.ttf"));
            final TextView infoView = (TextView) findCachedView(R.id.infoView);
            Intrinsics.checkNotNullExpressionValue(infoView, "infoView");
            infoView.setTypeface(TypefaceCache.INSTANCE.get(this, "fonts/RobotoCondensed-Regular.ttf"));
            final TextView bitrateView = (TextView) findCachedView(R.id.bitrateView);
            Intrinsics.checkNotNullExpressionValue(bitrateView, "bitrateView");
            bitrateView.setTypeface(TypefaceCache.INSTANCE.get(this, "fonts/Roboto-Medium.ttf"));
            // ControlClickListener also calls applyTheme after each theme toggle without
            // recreating the activity. Each branch therefore sets every color, background and icon
            // it relies on, instead of depending on what onCreate did.
            applyTheme();
        }
        // An intent with EXIT set to true finishes the activity and ends the process right after
        // setup, so onStart never binds the service.
        if (getIntent().getBooleanExtra("EXIT", false)) {
            finish();
            System.exit(0);
            throw new RuntimeException("System.exit returned normally, while it was supposed to halt JVM.");
        }
        // STATE_NONE falls into the else branch of updatePlayPauseIcon, so the button starts with
        // the play icon until updatePlayPauseIcon is called again.
        updatePlayPauseIcon(PlaybackStateCompat.STATE_NONE);
    }

    /**
     * bound is set right after bindService, before the connection arrives, so a stop that comes
     * before onServiceConnected still unbinds. The intent names PlaybackService explicitly and
     * carries MediaBrowserServiceCompat.SERVICE_INTERFACE as its action. BIND_AUTO_CREATE creates
     * the service if it is not running.
     */
    @Override
    public void onStart() {
        super.onStart();
        // Written as true on every start, whether or not a binding is made.
        getPreferences().putBoolean("AUTO_MODE", true);
        if (playService == null) {
            bindService(new Intent(MediaBrowserServiceCompat.SERVICE_INTERFACE).setClass(this, PlaybackService.class), connection, Context.BIND_AUTO_CREATE);
            bound = true;
        }
    }

    /**
     * Clearing disposables first cancels the now-playing, playback-state and bitrate
     * subscriptions, so none of them reach the views of a stopped activity.
     */
    @Override
    public void onStop() {
        disposables.clear();
        // Also unbinds a binding not yet connected, or whose service has disconnected.
        if (bound) {
            bound = false;
            // Android does not call onServiceDisconnected for an unbind we request ourselves, so
            // playService is nulled here. Without that, the next onStart would skip binding.
            playService = null;
            unbindService(connection);
        }
        super.onStop();
    }

    /**
     * Chooses between a blurred-artwork look and a card look by the "AUTO_THEME" value, with
     * "blur" passed as the fallback; any other value, such as the "none" written by the artwork
     * click, gives the card look. The artwork is first copied into a bitmap at its intrinsic size.
     * A null drawable gives a null bitmap.
     */
    public final void applyTheme() {
        ImageView artworkView = (ImageView) findCachedView(R.id.artworkView);
        Intrinsics.checkNotNullExpressionValue(artworkView, "artworkView");
        final Drawable artwork = artworkView.getDrawable();
        final Bitmap artworkBitmap = artwork != null ? DrawableKt.toBitmap(artwork, artwork.getIntrinsicWidth(), artwork.getIntrinsicHeight(), null) : null;
        // Intrinsics.areEqual compares with equals and accepts a null second argument, which then
        // counts as not "blur".
        if (Intrinsics.areEqual("blur", getPreferences().getString("AUTO_THEME", "blur"))) {
            final TextView titleView = (TextView) findCachedView(R.id.titleView);
            Intrinsics.checkNotNullExpressionValue(titleView, "titleView");
            ViewExtensions.setTextColorRes(titleView, R.color.gray_100);
            final TextView subtitleView = (TextView) findCachedView(R.id.subtitleView);
            Intrinsics.checkNotNullExpressionValue(subtitleView, "subtitleView");
            ViewExtensions.setTextColorRes(subtitleView, R.color.white);
            final TextView infoView = (TextView) findCachedView(R.id.infoView);
            Intrinsics.checkNotNullExpressionValue(infoView, "infoView");
            ViewExtensions.setTextColorRes(infoView, R.color.gray_400);
            ((ImageView) findCachedView(R.id.closeView)).setColorFilter(Color.WHITE);
            ((TextView) findCachedView(R.id.lcdView)).setTextColor(Color.WHITE);
            ((SquareCardView) findCachedView(R.id.artworkCardView)).setCardBackgroundColor(
                    ContextCompat.getColor(this, R.color.gray_800));
            ((ImageView) findCachedView(R.id.blurView)).setBackgroundResource(R.color.primary);
            final ImageView blurView = (ImageView) findCachedView(R.id.blurView);
            Intrinsics.checkNotNullExpressionValue(blurView, "blurView");
            // The blur view is shown in this look. The card look makes it INVISIBLE instead, which
            // keeps its space in the layout.
            blurView.setVisibility(View.VISIBLE);
            // A fresh BlurScript is built on each call with these options, and the bitmap returned
            // by BlurImageView.Companion.blur becomes the blur view's image. Without artwork the
            // image is cleared, so the R.color.primary background set above shows through.
            if (artworkBitmap != null) {
                final BlurScript blurOptions = new BlurScript(this);
                blurOptions.setRadius(16);
                blurOptions.setSampling(5);
                blurOptions.setColor(Color.parseColor("#80000000"));
                ((ImageView) findCachedView(R.id.blurView))
                        .setImageBitmap(BlurImageView.Companion.blur(blurOptions, artworkBitmap));
            } else {
                ((ImageView) findCachedView(R.id.blurView)).setImageDrawable(null);
            }
            // The blur look drops the controls card's background and shadow. The card look's
            // branch puts them back.
            clearControlsBackground();
            ((TextView) findCachedView(R.id.bitrateView)).setTextColor(Color.WHITE);
            ((ImageView) findCachedView(R.id.skipToPreviousView)).setImageDrawable(
                    AppCompatResources.getDrawable(this, R.drawable.ic_skip_previous_white_36dp));
            ((ImageView) findCachedView(R.id.skipToNextView)).setImageDrawable(
                    AppCompatResources.getDrawable(this, R.drawable.ic_skip_next_white_36dp));
        } else {
            // The card look: the controls and artwork cards share the card_background color, the
            // controls card gets a 6dp elevation, and the text and icon colors follow the system
            // night mode.
            final ImageView blurView = (ImageView) findCachedView(R.id.blurView);
            Intrinsics.checkNotNullExpressionValue(blurView, "blurView");
            blurView.setVisibility(View.INVISIBLE);
            int cardColor = ContextCompat.getColor(this, R.color.card_background);
            ((CardView) findCachedView(R.id.controlsView)).setCardBackgroundColor(cardColor);
            // 6dp, rounded to the nearest pixel.
            final float elevation = DensityHolder.density * 6.0f;
            // For example, at density 2.625 the elevation is 2.625 × 6 = 15.75; adding 0.5 gives
            // 16.25, the int cast gives 16, and 16.0f is used for both the elevation and the
            // maximum elevation.
            final float controlsElevation = (int) (elevation >= 0.0f ? elevation + 0.5f : elevation - 0.5f);
            final CardView controlsView = (CardView) findCachedView(R.id.controlsView);
            Intrinsics.checkNotNullExpressionValue(controlsView, "controlsView");
            controlsView.setMaxCardElevation(controlsElevation);
            final CardView controlsView1 = (CardView) findCachedView(R.id.controlsView);
            Intrinsics.checkNotNullExpressionValue(controlsView1, "controlsView");
            controlsView1.setCardElevation(controlsElevation);
            final CardView controlsView2 = (CardView) findCachedView(R.id.controlsView);
            Intrinsics.checkNotNullExpressionValue(controlsView2, "controlsView");
            final Drawable controlsViewBackground = controlsView2.getBackground();
            if (controlsViewBackground != null) {
                // Restores full opacity to the card background. clearControlsBackground set it to
                // 0, and a theme toggle can reach this branch in the same activity without
                // recreating it.
                controlsViewBackground.setAlpha(0xFF);
            }
            ((SquareCardView) findCachedView(R.id.artworkCardView)).setCardBackgroundColor(cardColor);
            final Resources resources = getResources();
            Intrinsics.checkNotNullExpressionValue(resources, "resources");
            final Configuration configuration = resources.getConfiguration();
            Intrinsics.checkNotNullExpressionValue(configuration, "resources.configuration");
            // Night mode is read from the UI_MODE_NIGHT bits of the current configuration. Dark
            // mode gives light text with white icons, and light mode gives dark text with black
            // icons.
            final boolean isDarkMode = (configuration.uiMode & Configuration.UI_MODE_NIGHT_MASK)
                                       == Configuration.UI_MODE_NIGHT_YES;
            final TextView titleView = (TextView) findCachedView(R.id.titleView);
            Intrinsics.checkNotNullExpressionValue(titleView, "titleView");
            if (!isDarkMode) {
                ViewExtensions.setTextColorRes(titleView, R.color.gray_900);
                final TextView subtitleView = (TextView) findCachedView(R.id.subtitleView);
                Intrinsics.checkNotNullExpressionValue(subtitleView, "subtitleView");
                ViewExtensions.setTextColorRes(subtitleView, R.color.black);
                final TextView infoView = (TextView) findCachedView(R.id.infoView);
                Intrinsics.checkNotNullExpressionValue(infoView, "infoView");
                ViewExtensions.setTextColorRes(infoView, R.color.gray_600);
                ((TextView) findCachedView(R.id.bitrateView)).setTextColor(Color.BLACK);
                ((ImageView) findCachedView(R.id.closeView)).setColorFilter(Color.BLACK);
                ((TextView) findCachedView(R.id.lcdView)).setTextColor(Color.BLACK);
                ((ImageView) findCachedView(R.id.skipToPreviousView)).setImageDrawable(
                        AppCompatResources.getDrawable(this, R.drawable.ic_skip_previous_black_36dp));
                ((ImageView) findCachedView(R.id.skipToNextView)).setImageDrawable(
                        AppCompatResources.getDrawable(this, R.drawable.ic_skip_next_black_36dp));
            } else {
                ViewExtensions.setTextColorRes(titleView, R.color.gray_100);
                final TextView subtitleView = (TextView) findCachedView(R.id.subtitleView);
                Intrinsics.checkNotNullExpressionValue(subtitleView, "subtitleView");
                ViewExtensions.setTextColorRes(subtitleView, R.color.white);
                final TextView infoView = (TextView) findCachedView(R.id.infoView);
                Intrinsics.checkNotNullExpressionValue(infoView, "infoView");
                ViewExtensions.setTextColorRes(infoView, R.color.gray_400);
                ((ImageView) findCachedView(R.id.closeView)).setColorFilter(Color.WHITE);
                ((TextView) findCachedView(R.id.lcdView)).setTextColor(Color.WHITE);
                ((TextView) findCachedView(R.id.bitrateView)).setTextColor(Color.WHITE);
                ((ImageView) findCachedView(R.id.skipToPreviousView)).setImageDrawable(
                        AppCompatResources.getDrawable(this, R.drawable.ic_skip_previous_white_36dp));
                ((ImageView) findCachedView(R.id.skipToNextView)).setImageDrawable(
                        AppCompatResources.getDrawable(this, R.drawable.ic_skip_next_white_36dp));
            }
        }
    }

    /**
     * Creates the map on the first call and keys it by boxed view id. A null from findViewById is
     * stored too, but a stored null reads back as null, so that id is simply looked up again next
     * time. recreate() builds a new activity with its own empty cache.
     */
    public View findCachedView(int id) {
        if (viewCache == null) {
            viewCache = new HashMap<>();
        }
        View view = (View) viewCache.get(id);
        if (view == null) {
            view = findViewById(id);
            viewCache.put(id, view);
        }
        return view;
    }

    /**
     * The first call runs PreferencesProvider.invoke through the lazy. Kotlin's lazy(initializer)
     * is synchronized, so concurrent first calls still resolve a single instance.
     */
    public final SecurePreferences getPreferences() {
        return (SecurePreferences) preferences.getValue();
    }

    /**
     * Hides the controls card: transparent color, zero elevation and maximum elevation, and alpha
     * 0 on its background drawable. applyTheme's card branch undoes each of these.
     */
    public final void clearControlsBackground() {
        ((CardView) findCachedView(R.id.controlsView)).setCardBackgroundColor(
                Color.TRANSPARENT);
        final CardView controlsView = (CardView) findCachedView(R.id.controlsView);
        Intrinsics.checkNotNullExpressionValue(controlsView, "controlsView");
        controlsView.setCardElevation(0.0f);
        final CardView controlsView1 = (CardView) findCachedView(R.id.controlsView);
        Intrinsics.checkNotNullExpressionValue(controlsView1, "controlsView");
        controlsView1.setMaxCardElevation(0.0f);
        final CardView controlsView2 = (CardView) findCachedView(R.id.controlsView);
        Intrinsics.checkNotNullExpressionValue(controlsView2, "controlsView");
        final Drawable controlsViewBackground = controlsView2.getBackground();
        if (controlsViewBackground != null) {
            controlsViewBackground.setAlpha(0);
        }
    }

    /**
     * Buffering, playing, connecting and skipping in either direction count as active and show the
     * pause icon. Every other state, including NONE, PAUSED, STOPPED and ERROR, shows the play
     * icon, so a press on a buffering stream offers pause.
     */
    public final void updatePlayPauseIcon(final int state) {
        if (state == PlaybackStateCompat.STATE_BUFFERING
            || state == PlaybackStateCompat.STATE_PLAYING
            || state == PlaybackStateCompat.STATE_SKIPPING_TO_NEXT
            || state == PlaybackStateCompat.STATE_CONNECTING
            || state == PlaybackStateCompat.STATE_SKIPPING_TO_PREVIOUS) {
            ((FloatingActionButton) findCachedView(R.id.playPauseView)).setImageResource(
                    R.drawable.ic_pause_black_36dp);
        } else {
            ((FloatingActionButton) findCachedView(R.id.playPauseView)).setImageResource(
                    R.drawable.ic_play_arrow_black_36dp);
        }
    }

}

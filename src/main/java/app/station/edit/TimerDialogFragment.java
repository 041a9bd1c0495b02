/*
 * Shows a sleep timer dialog whose items pick a duration and whose title counts down the time
 * left. Two lazily resolved values supply the settings store and the playback controller that owns
 * the timer state. onStart posts a main-thread task that retitles the dialog every second and
 * reposts itself, and onStop drops the pending posts, so the countdown runs only while the
 * fragment is started. Unless the plain style setting is on, the item labels get a Roboto typeface
 * span.
 */
package app.station.edit;

import android.app.Dialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.SpannedString;

import androidx.fragment.app.DialogFragment;

import androidx.appcompat.app.AlertDialog;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import kotlin.Lazy;
import kotlin.LazyKt;
import kotlin.LazyThreadSafetyMode;
import kotlin.Pair;
import kotlin.collections.CollectionsKt;
import app.playback.PlaybackCallback;
import app.playback.PlaybackController;
import app.player2.ModeType;
import app.player2.StationUtils;
import app.player2.TypefaceCache;
import app.secureprefs.SecurePreferences;
import app.secureprefs.TimerState;
import jalvebex.ui.DialogShowListener;
import ru.jalvebex.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

public final class TimerDialogFragment extends DialogFragment {
   public final Object stateLazy;
   public final Object timerLazy;
   public final Handler handler;
   public final Runnable refreshTask;

   public TimerDialogFragment() {
      // Both lazies use SYNCHRONIZED mode, so they resolve once even with access from several
      // threads. Index 0 yields the settings store and index 1 the playback controller.
      SettingsLazyResolver stateResolver = new SettingsLazyResolver(this, 0);
      LazyThreadSafetyMode mode = LazyThreadSafetyMode.SYNCHRONIZED;
      this.stateLazy = LazyKt.lazy(mode, stateResolver);
      this.timerLazy = LazyKt.lazy(mode, new SettingsLazyResolver(this, 1));
      this.handler = new Handler(Looper.getMainLooper());
      // Refreshes the shown dialog's title with the remaining time, once a second until onStop.
      this.refreshTask = new Runnable() {
         @Override
         public void run() {
            Dialog dialog = TimerDialogFragment.this.getDialog();
            if (dialog != null) {
               dialog.setTitle(TimerDialogFragment.this.formatRemainingTime());
            }
            // Reposts even when no dialog exists, so the task keeps running until onStop removes
            // it.
            TimerDialogFragment.this.handler.postDelayed(this, 1000L);
         }
      };
   }

   /**
    * Splits the stopper's remaining seconds into hours, minutes and seconds, so 3725 gives
    * 01:02:05. With no active task, or zero seconds left, it returns the fixed fallback title.
    */
   public final String formatRemainingTime() {
      TimerState timer = ((PlaybackController)((PlaybackCallback)((Lazy)this.timerLazy).getValue())).getStopper();
      if (timer.activeTask != null) {
         long seconds = timer.remainingSeconds;
         if (seconds > 0L) {
            return String.format("До выключения: %02d:%02d:%02d", Arrays.copyOf(new Object[]{seconds / 3600L, seconds / 60L % 60L, seconds % 60L}, 3));
         }
      }

      return "Таймер выключения";
   }

   // theme
   @Override
   public final int getTheme() {
      return R.style.TimerDialogTheme;
   }

   // start: begin refreshing the remaining time
   @Override
   public final void onStart() {
      super.onStart();
      this.handler.post(this.refreshTask);
   }

   // stop: cancel pending refreshes
   @Override
   public final void onStop() {
      super.onStop();
      // A null token removes every pending callback and message on this handler, including the
      // reposted refresh task.
      this.handler.removeCallbacksAndMessages(null);
   }

   // creates the dialog
   @Override
   public final Dialog onCreateDialog(Bundle savedInstanceState) {
      boolean plainStyle = StationUtils.getBooleanSetting((SecurePreferences)((Lazy)this.stateLazy).getValue(), ModeType.PLAIN);
      // Each option pairs a label with a minute count; the manual option carries -1.
      List options = CollectionsKt.listOf(new Pair[]{new Pair("Вручную", -1), new Pair("5 минут", 5), new Pair("10 минут", 10), new Pair("15 минут", 15), new Pair("30 минут", 30)});
      if (!plainStyle) {
         // A single span instance is attached to every label.
         CustomTypefaceSpan span = new CustomTypefaceSpan(TypefaceCache.getRobotoRegular(this.requireContext()));
         ArrayList styledOptions = new ArrayList<>(CollectionsKt.collectionSizeOrDefault(options, 10));

         for (Pair option : (List<Pair>)options) {
            String label = (String)option.getFirst();
            int minutes = ((Number)option.getSecond()).intValue();
            SpannableStringBuilder builder = new SpannableStringBuilder();
            int start = builder.length();
            builder.append(label);
            // The span covers the whole label.
            builder.setSpan(span, start, builder.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
            SpannedString styledLabel = new SpannedString(builder);
            Integer value = minutes;
            styledOptions.add(new Pair(styledLabel, value));
         }

         options = styledOptions;
      }

      TimerState timer = ((PlaybackController)((PlaybackCallback)((Lazy)this.timerLazy).getValue())).getStopper();
      // The labels are listed in option order, which is the same list passed to the click
      // listener.
      ArrayList labels = new ArrayList<>(CollectionsKt.collectionSizeOrDefault(options, 10));
      Iterator iterator = options.iterator();

      while(iterator.hasNext()) {
         labels.add((CharSequence)((Pair)iterator.next()).getFirst());
      }

      TimerOptionClickListener clickListener = new TimerOptionClickListener(options, timer, this);
      MaterialAlertDialogBuilder dialogBuilder = new MaterialAlertDialogBuilder(this.requireContext());
      dialogBuilder.setTitle(this.formatRemainingTime());
      // A null listener means the button only dismisses the dialog.
      dialogBuilder.setPositiveButton(R.string.timer_close, null);
      CharSequence[] items = (CharSequence[])labels.toArray(new CharSequence[0]);
      dialogBuilder.setItems(items, clickListener);
      // The stop button is offered only if a timer task is active when the dialog is built.
      if (timer.activeTask != null) {
         dialogBuilder.setNeutralButton("Остановить таймер", new DialogButtonListener(timer, 0));
      }

      AlertDialog dialog = dialogBuilder.create();
      // The show listener is attached only in the styled mode.
      if (!plainStyle) {
         dialog.setOnShowListener(new DialogShowListener(dialog, 1));
      }

      return dialog;
   }
}

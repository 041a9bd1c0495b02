package app.station.edit;

import android.app.Dialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.SpannableStringBuilder;
import android.text.SpannedString;

import androidx.fragment.app.n_2;

import app.collections.CollectionsUtil;
import app.collections.ListUtils;
import app.dialog.DialogBuilder;
import app.executor.AlertBuilder;
import app.executor.AlertDialog;
import app.lang.Lazy;
import app.lang.LazyMode;
import app.lang.Pair2;
import app.lazyinit.LazyKt;
import app.playback.PlaybackCallback;
import app.playback.PlaybackController;
import app.player2.ModeType;
import app.player2.StationUtils;
import app.player2.TypefaceCache;
import app.secureprefs.SecurePreferences;
import app.secureprefs.TimerState;
import app.text.CustomTypefaceSpan;
import jalvebex.ui.DialogShowListener;
import app.ui2.DeferredAction;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

public final class TimerDialogFragment extends n_2 {
   public final Object stateLazy;
   public final Object timerLazy;
   public final Handler handler;
   public final DeferredAction refreshTask;

   public TimerDialogFragment() {
      SettingsLazyResolver stateResolver = new SettingsLazyResolver(this, 0);
      LazyMode mode = LazyMode.SYNCHRONIZED;
      this.stateLazy = LazyKt.lazy(mode, stateResolver);
      this.timerLazy = LazyKt.lazy(mode, new SettingsLazyResolver(this, 1));
      this.handler = new Handler(Looper.getMainLooper());
      this.refreshTask = new DeferredAction(this, 2);
   }

   public final String formatRemainingTime() {
      TimerState timer = ((PlaybackController)((PlaybackCallback)((Lazy)this.timerLazy).getValue())).stopper;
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
   public final int e0() {
      return 2132017154;
   }

   // start: begin refreshing the remaining time
   @Override
   public final void Q() {
      super.Q();
      this.handler.post(this.refreshTask);
   }

   // stop: cancel pending refreshes
   @Override
   public final void R() {
      super.R();
      this.handler.removeCallbacksAndMessages(null);
   }

   // creates the dialog
   @Override
   public final Dialog f0(Bundle savedInstanceState) {
      boolean plainStyle = StationUtils.getBooleanSetting((SecurePreferences)((Lazy)this.stateLazy).getValue(), ModeType.PLAIN);
      List options = ListUtils.listOf(new Pair2[]{new Pair2("Вручную", -1), new Pair2("5 минут", 5), new Pair2("10 минут", 10), new Pair2("15 минут", 15), new Pair2("30 минут", 30)});
      if (!plainStyle) {
         CustomTypefaceSpan span = new CustomTypefaceSpan(TypefaceCache.getRobotoRegular(this.X()));
         ArrayList styledOptions = new ArrayList<>(CollectionsUtil.sizeOrDefault(options));

         for (Pair2 option : (List<Pair2>)options) {
            String label = (String)option.first;
            int minutes = ((Number)option.second).intValue();
            SpannableStringBuilder builder = new SpannableStringBuilder();
            int start = builder.length();
            builder.append(label);
            builder.setSpan(span, start, builder.length(), 17);
            SpannedString styledLabel = new SpannedString(builder);
            Integer value = minutes;
            styledOptions.add(new Pair2(styledLabel, value));
         }

         options = styledOptions;
      }

      TimerState timer = ((PlaybackController)((PlaybackCallback)((Lazy)this.timerLazy).getValue())).stopper;
      ArrayList labels = new ArrayList<>(CollectionsUtil.sizeOrDefault(options));
      Iterator iterator = options.iterator();

      while(iterator.hasNext()) {
         labels.add((CharSequence)((Pair2)iterator.next()).first);
      }

      TimerOptionClickListener clickListener = new TimerOptionClickListener(options, timer, this);
      DialogBuilder dialogBuilder = new DialogBuilder(this.X());
      AlertBuilder params = (AlertBuilder)dialogBuilder.params;
      params.title = this.formatRemainingTime();
      params.buttonText = params.context.getText(2131951730);
      params.buttonListener = null;
      CharSequence[] items = (CharSequence[])labels.toArray(new CharSequence[0]);
      params.items = items;
      params.itemClickListener = clickListener;
      if (timer.activeTask != null) {
         dialogBuilder.setExtraButton("Остановить таймер", new DialogButtonListener(timer, 0));
      }

      AlertDialog dialog = dialogBuilder.create();
      if (!plainStyle) {
         dialog.setOnShowListener(new DialogShowListener(dialog, 1));
      }

      return dialog;
   }
}

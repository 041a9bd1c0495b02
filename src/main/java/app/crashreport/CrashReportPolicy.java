/*
 * Answers many unrelated callback interfaces, most with fixed results such as a constant, an empty
 * list, a pass-through or an exception. The real logic sits in a few places: the retry delay,
 * fallback and retry count for failed loads; building a Settings object from settings JSON;
 * removing repeated frame sequences from stack traces; and the summary text for a list preference.
 * The methods share no state, and priority is only written by the two constructors.
 */
package app.crashreport;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.content.pm.ResolveInfo;
import android.content.pm.Signature;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.text.TextUtils;

import androidx.lifecycle.K_2;
import androidx.lifecycle.M_2;
import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.R;

import async.DrawableLoader;
import cardview.RoundRectHelper;
import chunks.ChunkIterator;
import extras.CreationExtras;
import fallback.FallbackSelection;
import features.FeatureFlagData;
import functions.Function;
import functions.Predicate;
import loaderrors.LoadErrorInfo;
import loaders.LoaderViewModel;
import logs.FileLogStore;
import options.FallbackOptions;
import parsing.ParserException;
import player.state.Artwork;
import session.SessionData;
import settings.AppSettingsData;
import settings.Settings;
import settingsjson.SettingsJsonTransform;
import stacktrace.StackTraceTrimmingStrategy;
import summary.SummaryProvider;
import tasks.SuccessContinuation;
import tasks.Task;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.NoSuchElementException;

import org.json.JSONException;
import org.json.JSONObject;

import upstream.CleartextNotPermittedException;
import upstream.DataSourceException;
import upstream.ItemsFragment;
import upstream.LoadErrorHandlingPolicy;
import upstream.UnexpectedLoaderException;

public class CrashReportPolicy implements SuccessContinuation, FileLogStore, RoundRectHelper, com.bumptech.glide.manager.f, com.bumptech.glide.manager.e_2, SettingsJsonTransform, Function, Predicate, StackTraceTrimmingStrategy, M_2, SummaryProvider, LoadErrorHandlingPolicy, ChunkIterator {
	public static CrashReportPolicy instance;
	public int priority;

	public CrashReportPolicy(int eag_type) {
		priority = eag_type;
	}

	private final void discard(Object ctx) {
	}

	@Override
	public void finish() {
	}

	/**
	 * Class.cast lets null through and throws ClassCastException for any object that is not an
	 * Artwork.
	 */
	@Override public Object apply(Object a0) {
		return (Artwork.class.cast(a0));
	}

	/**
	 * Ignores the requested class and builds a new LoaderViewModel on every call; k below
	 * delegates here, so its extras are ignored too.
	 */
	@Override
	public K_2 b(Class symbols) {
		return new LoaderViewModel();
	}

	@Override
	public long getChunkStartTimeUs() {
		// next() always returns false, so there is never a current chunk, and both time getters
		// throw instead of returning a value.
		throw new NoSuchElementException();
	}

	@Override
	public String getCurrent() {
		return (null);
	}

	@Override
	public long getRetryDelayMsFor(LoadErrorInfo info) {
		// The cast throws ClassCastException when info.exception is not an IOException, so callers
		// must pass only I/O failures.
		Throwable io_excep=(IOException)info.exception;
		// These four exception types skip retrying and fall through to the same sentinel that
		// reason 2008 returns.
		if (!(io_excep instanceof ParserException) && !(io_excep instanceof FileNotFoundException) && !(io_excep instanceof CleartextNotPermittedException)
				&& !(io_excep instanceof UnexpectedLoaderException)) {
			int reason_base=DataSourceException.reasonBase;
			// Walks the whole cause chain, so a DataSourceException with reason 2008 stops
			// retrying even when it is wrapped several levels deep.
			for (;io_excep!=null;io_excep=io_excep.getCause()) {
				if (io_excep instanceof DataSourceException && ((DataSourceException)io_excep).reason==2008) {
					return (-9223372036854775807L);
				}
			}
			// The delay grows by one second per failure and is capped: errorCount 1 gives 0, 3
			// gives 2000, and 7 gives 6000, capped to 5000.
			return (Math.min((info.errorCount-1)*1000, 5000));
		}
		return (-9223372036854775807L);
	}

	@Override
	public void f(com.bumptech.glide.manager.g_2 listener) {
		// Notifies the listener at once on registration, while n below ignores unregistration.
		listener.j();
	}

	@Override
	public CharSequence provideSummary(Preference preference) {
		ListPreference listPreference = (ListPreference) preference;
		// Reads the array X and the index that z returns for Z; a negative index or a null array
		// yields no entry.
		CharSequence[] sym_list = listPreference.X;
		int i = listPreference.z(listPreference.Z);
		CharSequence sym = (i < 0 || sym_list == null) ? null : sym_list[i];
		boolean isEmpty = TextUtils.isEmpty(sym);
		Context context = listPreference.a;
		// A missing or empty entry is shown as the library's not_set string rather than as blank
		// text.
		if (isEmpty) {
			return context.getString(R.string.not_set);
		}
		// Repeats the same lookup as above, so it returns the entry already known to be non-empty.
		int i2 = listPreference.z(listPreference.Z);
		return (i2 < 0 || sym_list == null) ? null : sym_list[i2];
	}

	@Override
	public FallbackSelection getFallbackSelectionFor(FallbackOptions options, LoadErrorInfo info) {
		IOException io_excep=(IOException)info.exception;
		if (io_excep instanceof ItemsFragment) {
			int http_errcode=((ItemsFragment)io_excep).responseCode;
			switch (http_errcode) {
				case 403:
				case 404:
				case 410:
				case 416:
				case 500:
				case 503:
					// Falls back only if at least two tracks stay usable: with 4 tracks and 3
					// excluded, j is 1 and null is returned.
					int j=options.trackCount-options.excludedTrackCount;
					if (j>1) {
						return (new FallbackSelection(2, 60 * 1000));
					}
					break;
			}
		}
		return (null);
	}

	@Override
	public long getChunkEndTimeUs() {
		throw new NoSuchElementException();
	}

	@Override
	public Settings buildFromJson(CurrentTimeProvider timeProvider, JSONObject json) throws JSONException {
		// These values are read and thrown away, but each getString throws JSONException when its
		// key is missing, so the keys are still required.
		json.optInt("settings_version", 0);
		int cache_duration=json.optInt("cache_duration", 3600);
		JSONObject app=json.getJSONObject("app");
		app.getString("status");
		app.getString("url");
		app.getString("reports_url");
		app.getString("ndk_reports_url");
		app.optBoolean("update_required", false);
		// Built from a fixed 0, not from the app fields read above.
		AppSettingsData app_data=new AppSettingsData(0);
		int max_events=json.getJSONObject("session").optInt("max_custom_exception_events", 8);
		SessionData session_data=new SessionData(max_events, 3, (byte) 0);
		JSONObject features=json.getJSONObject("features");
		boolean collect_reports=features.optBoolean("collect_reports", true);
		boolean collect_anrs=features.optBoolean("collect_anrs", false);
		FeatureFlagData flags=new FeatureFlagData(collect_reports, collect_anrs);
		// Without expires_at, the default cache_duration of 3600 gives now plus 3,600,000 ms; the
		// 1000L keeps the product in long arithmetic.
		long expires_at=json.has("expires_at") ? json.optLong("expires_at") : System.currentTimeMillis() + cache_duration * 1000L;
		return (new Settings(expires_at, app_data, session_data, flags));
	}

	@Override
	public K_2 k(Class modelClass, CreationExtras extras) {
		return b(modelClass);
	}

	@Override
	public void writeToLog(long session_duration_ms, String p1) {
	}

	// Collapses repeated frame sequences; after ten repetitions further copies are dropped.
	@Override
	public StackTraceElement[] filter(StackTraceElement[] trace) {
		// Map<StackTraceElement, Integer>
		HashMap s_trace=new HashMap();
		StackTraceElement[] trace_without_repetitive_sequences=new StackTraceElement[trace.length];
		int count=0;
		int level=1;
		for (int i=0;i<trace.length;i++) {
			StackTraceElement e=trace[i];
			Integer last_line_index = (Integer)s_trace.get(e);
			boolean use_map=true;
			int start=i;
			// A frame seen before marks a possible repeat, where q is the distance back to its
			// latest recorded position.
			if (last_line_index!=null) {
				/*
				Finds equal sequence (if its length < count of analyzed entries) and remove its copies.
				*/
				int p=last_line_index;
				int q=i-p;
				// This bound keeps trace[i+r] inside the array while the candidate block is
				// compared.
				if (i+q<=trace.length) {
					int r=0;
					while (r<q && trace[p+r].equals(trace[i+r])) {
						r++;
					}
					if (r==q) {
						// Found!
						if (level<10) {
							System.arraycopy(trace, i, trace_without_repetitive_sequences, count, q);
							count+=q;
							level++;
						}
						// Skips the rest of the matched block; the loop's i++ then moves to the
						// frame just after it.
						i+=q-1; // to ignore found sequence in the next step
						use_map=false;
					}
				}
			}
			// Adding element in trace_without_repetitive_sequences
			if (use_map) {
				trace_without_repetitive_sequences[count]=e;
				count++;
				// Any frame that is not a copy ends the run, so a later repeat starts again at one
				// copy.
				level=1;
			}
			// Stores where this frame last began, so the next match measures q from the newest
			// copy and q stays one block long.
			s_trace.put(e,start);
		}
		StackTraceElement[] trimmed=new StackTraceElement[count];
		System.arraycopy(trace_without_repetitive_sequences, 0, trimmed, 0, count);
		// For A B A B C the repeat is kept, count equals the length, and the original array is
		// returned rather than the copy.
		if (count<trace.length) {
			return (trimmed);
		}
		return (trace);
	}

	@Override
	public void n(com.bumptech.glide.manager.g_2 listener) {
	}

	@Override public boolean next() {
		return (false);
	}

	@Override
	public Task then(Object a0) {
		Void some_void=(Void)a0;
		return (DrawableLoader.forResult(true));
	}

	@Override
	public void render(Canvas c, RectF rect, float btn_rad_x, Paint paint) {
		// Uses the one radius for both corners' x and y, so the corners are circular.
		c.drawRoundRect(rect, btn_rad_x, btn_rad_x, paint);
	}

	public ProviderInfo getProviderInfo(ResolveInfo i) {
		throw new IllegalStateException("Unable to get provider info prior to API 19");
	}

	public Signature[] getSigningSignatures(PackageManager manager, String packageName) throws PackageManager.NameNotFoundException {
		// Returns the signatures field of the package info fetched with flag 64; an unknown
		// package makes getPackageInfo throw NameNotFoundException.
		return manager.getPackageInfo(packageName, 64).signatures;
	}

	public List queryIntentContentProviders(PackageManager manager, Intent intent) {
		return Collections.EMPTY_LIST;
	}

	@Override
	public boolean test(Object o) {
		return (true);
	}

	@Override
	public int getMinimumLoadableRetryCount(int eag_type) {
		// Type 7 gets six minimum retries and every other type gets three.
		if (eag_type==7) {
			return (6);
		}
		return (3);
	}

	public CrashReportPolicy() {
		// The no-argument constructor fixes priority at 24.
		priority = 24;
		priority = 24;
	}
}

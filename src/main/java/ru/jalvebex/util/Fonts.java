/*
 * Loads Roboto typefaces from the app assets and keeps each one in a static cache keyed by asset
 * path, shared by all callers. The named getters each pass one fixed path to the cached loader. A
 * helper applies a typeface to a SearchView's text field.
 */
package ru.jalvebex.util;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v4.util.SimpleArrayMap;
import android.widget.SearchView;
import android.widget.TextView;

import ru.jalvebex.R;

import timber.log.Timber;

public class Fonts {

	private static final String TAG = "Fonts";

	private Fonts() {

	}

	private static final SimpleArrayMap<String, Typeface> sTypefaceCache = new SimpleArrayMap<>();

	/**
	 * Lookup and load both run under the cache lock, so two threads cannot create the same
	 * typeface twice. A failed load is logged and returns null without being cached, so the next
	 * call for that path tries the asset again.
	 */
	private static Typeface getTypeface(Context context, String name) {
		synchronized (sTypefaceCache) {
			if (sTypefaceCache.containsKey(name)) {
				return sTypefaceCache.get(name);
			}
			try {
				Typeface typeface = Typeface.createFromAsset(context.getAssets(), name);
				sTypefaceCache.put(name, typeface);
				return typeface;
			} catch (Exception e) {
				Timber.e("Could not get typeface '%s' because: %s", name, e.getMessage());
				return null;
			}
		}
	}

	public static Typeface medium(Context context) {
		return getTypeface(context, "fonts/Roboto-Medium.ttf");
	}

	public static Typeface regular(Context context) {
		return getTypeface(context, "fonts/Roboto-Regular.ttf");
	}

	public static Typeface monoMedium(Context context) {
		return getTypeface(context, "fonts/RobotoMono-Medium.ttf");
	}

	public static Typeface condensedRegular(Context context) {
		return getTypeface(context, "fonts/RobotoCondensed-Regular.ttf");
	}

	public static Typeface condensedBold(Context context) {
		return getTypeface(context, "fonts/RobotoCondensed-Bold.ttf");
	}

	public static Typeface bold(Context context) {
		return getTypeface(context, "fonts/Roboto-Bold.ttf");
	}

	/**
	 * Does nothing when the view is null or has no child with the search text id.
	 */
	public static void set(SearchView searchView, Typeface typeface) {
		if (searchView != null) {
			TextView textView = searchView.findViewById(R.id.search_src_text);
			if (textView != null) {
				textView.setTypeface(typeface);
			}
		}
	}

}

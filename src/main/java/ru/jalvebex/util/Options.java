/*
 * Builds the user agent string from a fixed app prefix, the platform, an optional tv or auto mode
 * taken from Settings, and a fixed version.
 */
package ru.jalvebex.util;

import android.support.annotation.NonNull;

public final class Options {

	private Options() {

	}

	@NonNull
	public static String userAgent() {
		// Gives e.g. "jalvebex.android.tv.1.6.18101401". TV mode wins over auto mode.
		final StringBuilder builder = new StringBuilder("jalvebex");
		builder.append('.');
		builder.append("android");
		if (Settings.isSupportTvMode()) {
			builder.append('.');
			builder.append("tv");
		} else if (Settings.isAutoMode()) {
			builder.append('.');
			builder.append("auto");
		}
		builder.append('.');
		builder.append("1.6.18101401");
		return builder.toString();
	}

}

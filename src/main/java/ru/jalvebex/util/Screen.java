/*
 * Converts dp and sp to pixels using display metrics cached by initialize; before that call both
 * factors are 1.
 */
package ru.jalvebex.util;

import android.content.Context;
import android.support.annotation.NonNull;
import android.util.DisplayMetrics;

public final class Screen {

	private static float sDensity = 1;
	private static float sScaledDensity = 1;

	private Screen() {

	}

	public static void initialize(@NonNull Context context) {
		DisplayMetrics displayMetrics = context.getApplicationContext().getResources().getDisplayMetrics();
		sDensity = displayMetrics.density;
		sScaledDensity = displayMetrics.scaledDensity;
	}

	public static int dp(float dp) {
		// Adds 0.5 before truncating to round, e.g. 3 dp at density 1.5 gives 4.5 + 0.5 = 5 px.
		return (int) (dp * sDensity + 0.5f);
	}

	public static int sp(float sp) {
		return (int) (sp * sScaledDensity + 0.5f);
	}

}

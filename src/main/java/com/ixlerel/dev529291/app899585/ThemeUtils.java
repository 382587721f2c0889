/*
 * Static helpers that read theme attributes, colours and resources from a given context; each call
 * reads from the context's current theme and keeps no state.
 */
package com.ixlerel.dev529291.app899585;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

public final class ThemeUtils {
	private ThemeUtils() {
	}

	/**
	 * The resource a theme attribute names, 0 when the theme doesn't set it.
	 */
	public static int resolveResourceId(Context context, int attr) {
		TypedValue value = new TypedValue();
		// The final true resolves references, so an attribute that points at another attribute
		// yields the last resource id.
		return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
	}

	public static Context wrapTheme(Context context, int themeRes) {
		return new ContextThemeWrapper(context, themeRes);
	}

	public static int getPrimaryTextColor(Context context) {
		// Gives 0 when the theme sets no primary text colour, since resolveColor falls back to 0.
		return resolveColor(context, android.R.attr.textColorPrimary);
	}

	/**
	 * The theme's secondary text colour, or fallback when it has none.
	 */
	public static int getSecondaryTextColor(Context context, int fallback) {
		TypedArray colors = context.obtainStyledAttributes(new int[]{android.R.attr.textColorSecondary});
		try {
			return colors.getColor(0, fallback);
		} finally {
			// Recycled even when getColor throws; the array must not be used after this.
			colors.recycle();
		}
	}

	/**
	 * The colour a theme attribute gives (a colour or a colour list's default), 0 when it gives none.
	 */
	public static int resolveColor(Context context, int attr) {
		TypedArray colors = context.obtainStyledAttributes(new int[]{attr});
		try {
			return colors.getColor(0, 0);
		} finally {
			colors.recycle();
		}
	}

	/**
	 * Whether grids choose their column count from their width.
	 */
	public static boolean hasFlexibleColumns(Context context) {
		return context.getResources().getBoolean(R.bool.flexible_columns);
	}

	/**
	 * The width a grid's columns are designed for: the screen's shorter side, in pixels.
	 */
	public static int getReferenceWidth(Context context) {
		DisplayMetrics metrics = context.getResources().getDisplayMetrics();
		// The shorter side makes the result the same in portrait and landscape, for example 1080
		// on a 1080 by 1920 screen.
		return Math.min(metrics.widthPixels, metrics.heightPixels);
	}
}

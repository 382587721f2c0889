/*
 * Finds the app's display name, from a string resource when one is given and from the package
 * label otherwise.
 */
package com.ixlerel.dev529291.app899585;

import android.content.Context;

public final class AppInfo {
	private AppInfo() {
	}

	/**
	 * The app's name from its string resource, or from the app's label when the resource is 0 or -1.
	 */
	public static String getAppName(Context context, int appNameRes) {
		// Both 0 and -1 mean that no resource was given.
		if (appNameRes != 0 && appNameRes != -1) {
			return context.getString(appNameRes);
		}
		return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
	}

	/**
	 * The string resource of the app's name.
	 */
	public static int getAppNameRes(Context context) {
		// labelRes is 0 when the manifest label is a literal rather than a resource, and
		// getAppName then falls back to the label.
		return context.getApplicationInfo().labelRes;
	}
}

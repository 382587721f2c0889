/*
 * The base of the app's screens: onCreate sets the subclass's content view and then configures the
 * support action bar, showing Up only when isParentReachable says so, or hiding the bar when the
 * toolbar is off. onPostCreate hands the theme's primary colour to onToolbarSwatchReady and posts
 * onDelayedAdLoad to the window, so it runs after the first layout pass. Up only finishes the
 * screen, which returns to whatever is below it in the back stack. ActivityNavigator is a helper a
 * subclass can use to answer isParentReachable from getParentClassNamesArray.
 */
package com.ixlerel.dev529291.app899585;

import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * The base of the app's screens: sets the subclass's content view, shows the action bar with Up when a
 * parent screen can be reached, and hands the action bar's colour to the subclass once its views exist.
 */
public abstract class AndromoActivity extends AppCompatActivity {
	/**
	 * Finds whether a screen's parent exists in this app; the answer is kept, as the app's classes don't
	 * change.
	 */
	public static class ActivityNavigator {
		/**
		 * Boxed so that null means not yet computed; after the first call the answer is fixed for
		 * this navigator, even when a different activity is passed later.
		 */
		private Boolean reachable;

		/**
		 * True when a class named in the screen's parent list exists and is not the screen itself.
		 *
		 * @param style the navigation style; parents are reached the same way in every style.
		 */
		public boolean isParentReachable(AndromoActivity activity, String style) {
			if (reachable == null) {
				boolean found = false;
				for (String name : activity.getParentClassNamesArray()) {
					try {
						// With names {"a.Main", "a.Detail"} called from a.Detail, a.Main loads and
						// differs (true), a.Detail equals the screen's own class (false), and |=
						// keeps true. An empty array gives false.
						found |= !Class.forName(name).equals(activity.getClass());
					} catch (ClassNotFoundException e) {
						// not part of this app
					}
				}
				reachable = found;
			}
			return reachable;
		}
	}

	/**
	 * Sets the screen's content view.
	 */
	protected abstract void setContentView();

	protected abstract boolean isToolbarEnabled();

	protected abstract boolean isDetailActivity();

	protected abstract boolean isParentReachable();

	public abstract String[] getParentClassNamesArray();

	/**
	 * True when the screen colours the window itself.
	 */
	protected abstract boolean getHandleCustomWindowColor();

	protected abstract String getActivityTitleForAnalytics();

	protected abstract String getActivityTypeForAnalytics();

	/**
	 * Told the action bar's colour and its text colour (-1: the theme's) once the screen's views exist.
	 */
	protected void onToolbarSwatchReady(int swatchRgb, int textRgb) {
	}

	/**
	 * Called once the screen has been laid out, to fill its ad space.
	 */
	public void onDelayedAdLoad() {
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Runs before getSupportActionBar, so any action bar the subclass sets up along with its
		// views is the one configured below.
		setContentView();
		ActionBar actionBar = getSupportActionBar();
		// Null when the theme gives no action bar; then neither Up nor hiding applies.
		if (actionBar != null) {
			if (isToolbarEnabled()) {
				actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
			} else {
				actionBar.hide();
			}
		}
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		// onPostCreate runs after onCreate and onStart, so the subclass's views exist when it is
		// told the colour, which is resolved against this activity's theme.
		onToolbarSwatchReady(ThemeUtils.resolveColor(this, R.attr.colorPrimary), -1);
		// The posted runnable runs on the UI thread after work already queued, including the
		// pending layout, so the ad space has its size by then.
		getWindow().getDecorView().post(new Runnable() {
			@Override
			public void run() {
				onDelayedAdLoad();
			}
		});
	}

	/**
	 * When there is no action bar the activity's own title is set instead, so the title is never
	 * dropped.
	 */
	protected void setToolbarTitle(int titleRes) {
		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			actionBar.setTitle(titleRes);
		} else {
			setTitle(titleRes);
		}
	}

	/**
	 * Ends the creation of a menu the subclass has inflated; the base has no items of its own to add.
	 */
	protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean addBaseItems) {
		// True lets the menu the subclass inflated be shown.
		return true;
	}

	/**
	 * Up leaves the screen for its parent.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// android.R.id.home is the Up arrow; finishing does not start the parent screen, it pops
		// this one.
		if (item.getItemId() == android.R.id.home) {
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
}

/*
 * Checks that the column grid layout manager takes its span count from the list's laid-out width,
 * measured against the screen's shorter side as the reference width.
 */
package com.ixlerel.dev529291.app899585;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ColumnGridLayoutManagerTest {
	@Test
	public void aWiderListGetsTheColumnsClosestToTheReferenceCell() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		FrameLayout root = new FrameLayout(activity);
		activity.setContentView(root);
		RecyclerView list = new RecyclerView(activity);
		// Starts with two columns, the count the grid was built with.
		ColumnGridLayoutManager grid = new ColumnGridLayoutManager(activity, 2);
		list.setLayoutManager(grid);
		// half the reference width is the ideal cell of two columns; one and a half references hold three
		int reference = activity.getResources().getDisplayMetrics().widthPixels;
		// The same reference width that ThemeUtils.getReferenceWidth gives, computed here by hand.
		reference = Math.min(reference, activity.getResources().getDisplayMetrics().heightPixels);
		// For example, a 320-pixel reference makes the list 480 pixels wide, which with 160-pixel
		// ideal cells is three columns.
		root.addView(list, new FrameLayout.LayoutParams(reference * 3 / 2, 100));
		// the width is known only after the first layout
		assertEquals(2, grid.getSpanCount());
		// Idling the main looper runs the layout pass that supplies the width.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(3, grid.getSpanCount());
		// attached again, it counts from the columns it was given
		root.removeView(list);
		root.addView(list, new FrameLayout.LayoutParams(reference * 3 / 2, 100));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(3, grid.getSpanCount());
	}
}

/*
 * Lays out a PullToRefreshListView with two rows in a plain activity and sends it synthetic drags
 * to check when its refresh listener fires. pull is public and static and touches only the list it
 * is given.
 */
package com.quaridor.assamkart.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.quaridor.assamkart.host.AppTestRunner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

@RunWith(AppTestRunner.class)
public class PullToRefreshListViewTest {

	/**
	 * Counts listener calls; JUnit makes a new instance for each test, so it starts at 0.
	 */
	private int refreshes;

	@Test
	public void aPullFromARowAsksOnceUntilTheRefreshCompletes() {
		Activity screen = Robolectric.buildActivity(Activity.class).setup().get();
		PullToRefreshListView list = new PullToRefreshListView(screen, null);
		list.setAdapter(new ArrayAdapter<String>(screen, android.R.layout.simple_list_item_1, new String[] { "River Song", "Bihu Nights" }) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				View row = super.getView(position, convertView, parent);
				// Makes each row clickable, so each drag starts on a view that could claim the
				// touch itself; pull asserts this.
				row.setOnClickListener(v -> {
				});
				return row;
			}
		});
		list.setOnRefreshListener(() -> refreshes++);
		screen.setContentView(list);
		shadowOf(Looper.getMainLooper()).idle();

		// A 10-pixel drag is too short to refresh. Two 300-pixel drags give only one call, because
		// the refresh stays pending until onRefreshComplete, after which the next pull asks again.
		pull(list, 10);
		assertEquals(0, refreshes);
		pull(list, 300);
		pull(list, 300);
		assertEquals(1, refreshes);
		list.onRefreshComplete();
		pull(list, 300);
		assertEquals(2, refreshes);
	}

	/** A finger's pull, as the laid-out list receives it: down on the first row, moves, up. */
	public static void pull(ListView list, float distance) {
		View row = list.getChildAt(0);
		assertTrue(row.isClickable());
		// Centre of the first row, in the list's coordinates.
		float x = row.getWidth() / 2f, y = row.getTop() + row.getHeight() / 2f;
		long start = SystemClock.uptimeMillis();
		list.dispatchTouchEvent(MotionEvent.obtain(start, start, MotionEvent.ACTION_DOWN, x, y, 0));
		// Ten moves, 10 ms and a tenth of the distance apart (30 px steps for 300), then an up at
		// the full distance 110 ms after the down.
		for (int step = 1; step <= 10; step++)
			list.dispatchTouchEvent(MotionEvent.obtain(start, start + step * 10, MotionEvent.ACTION_MOVE, x, y + distance * step / 10, 0));
		list.dispatchTouchEvent(MotionEvent.obtain(start, start + 110, MotionEvent.ACTION_UP, x, y + distance, 0));
		// Runs whatever the list posted during the gesture before the caller checks the count.
		shadowOf(Looper.getMainLooper()).idle();
	}
}

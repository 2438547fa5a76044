package com.quaridor.assamkart.ui;

import static org.junit.Assert.assertEquals;

import android.view.MotionEvent;

import com.quaridor.assamkart.Catalogue;
import com.quaridor.assamkart.host.AppTestRunner;

import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(AppTestRunner.class)
public class PullToRefreshListViewTest {

	private int refreshes;

	@Test
	public void aPullFromTheTopAsksOnceUntilTheRefreshCompletes() {
		PullToRefreshListView list = new PullToRefreshListView(Catalogue.app(), null);
		list.setOnRefreshListener(new PullToRefreshListView.OnRefreshListener() {
			public void onRefresh() {
				refreshes++;
			}
		});

		pull(list, 10);
		assertEquals(0, refreshes);
		pull(list, 200);
		pull(list, 200);
		assertEquals(1, refreshes);
		list.onRefreshComplete();
		pull(list, 200);
		assertEquals(2, refreshes);
	}

	private static void pull(PullToRefreshListView list, float distance) {
		list.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 50, 10, 0));
		list.onTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, 50, 10 + distance, 0));
	}
}

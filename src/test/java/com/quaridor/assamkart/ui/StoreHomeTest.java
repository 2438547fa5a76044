package com.quaridor.assamkart.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.ActivityGroup;
import android.widget.ListAdapter;
import android.widget.TabHost;
import android.widget.TextView;

import com.quaridor.assamkart.Catalogue;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StoreHomeTest {

	@Before
	public void setUp() {
		Catalogue.cache();
	}

	@Test
	public void tabsShowTheCachedCatalogueInListAndGrid() {
		AKBookStore home = Robolectric.buildActivity(AKBookStore.class).setup().get();
		TabHost tabs = home.getTabHost();
		assertEquals(4, tabs.getTabWidget().getTabCount());
		AKBookShelfView shelf = shelf(home);
		PullToRefreshListView list = (PullToRefreshListView) shelf.findViewById(R.id.bookStoreListView);
		ListAdapter adapter = list.getAdapter();
		assertEquals(5, adapter.getCount());
	}

	static AKBookShelfView shelf(AKBookStore home) {
		ActivityGroup group = (ActivityGroup) home.getLocalActivityManager().getCurrentActivity();
		return (AKBookShelfView) group.getLocalActivityManager().getCurrentActivity();
	}
}

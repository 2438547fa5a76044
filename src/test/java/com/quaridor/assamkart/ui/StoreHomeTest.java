/*
 * Checks the store home's tab host against the cached catalogue: four tabs with a shelf list each,
 * list and grid modes, a book detail opened inside its tab, and a bestseller tab filled on resume.
 * Back first returns from the detail to the shelf, then closes the home. Each tab holds an
 * ActivityGroup whose local current activity is the shelf or the detail; group and shelf reach
 * them in two steps.
 */
package com.quaridor.assamkart.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.ActivityGroup;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import com.quaridor.assamkart.Catalogue;
import com.quaridor.assamkart.books.AKMainSection;
import com.quaridor.assamkart.host.AppTestRunner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

@RunWith(AppTestRunner.class)
public class StoreHomeTest {

	@Test
	public void fourTabsShowTheCachedCatalogueAsListOrGrid() {
		Catalogue.cache();
		AKBookStore home = Robolectric.buildActivity(AKBookStore.class).setup().get();
		TabHost tabs = home.getTabHost();
		assertEquals(4, tabs.getTabWidget().getTabCount());

		// Expected rows per tab in list mode. The application's tab id counts from 1, so tab index
		// 0 is id 1.
		int[] listRows = { 5, 2, 1, 1 };
		for (int tab = 0; tab < 4; tab++) {
			tabs.setCurrentTab(tab);
			assertEquals(tab + 1, Catalogue.app().getTabID());
			AKBookShelfView shelf = shelf(home);
			ListView list = (ListView) shelf.findViewById(R.id.bookStoreListView);
			assertEquals(listRows[tab], list.getAdapter().getCount());
		}

		tabs.setCurrentTab(0);
		AKBookShelfView shelf = shelf(home);
		ListView list = (ListView) shelf.findViewById(R.id.bookStoreListView);
		TextView title = (TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.listBookTitle);
		assertEquals("River Song", title.getText().toString());
		// Grid mode puts the five books into two rows, so at least three to a row; a second click
		// goes back to five rows.
		shelf.findViewById(R.id.tileorListviewSelectButton).performClick();
		assertTrue(Catalogue.app().isGridViewSelected());
		assertEquals(2, list.getAdapter().getCount());
		shelf.findViewById(R.id.tileorListviewSelectButton).performClick();
		assertEquals(5, list.getAdapter().getCount());
	}

	@Test
	public void aBookOpensInsideItsTabAndBackReturnsToTheShelfThenLeaves() {
		Catalogue.cache();
		AKBookStore home = Robolectric.buildActivity(AKBookStore.class).setup().get();
		AKBookShelfView shelf = shelf(home);
		ListView list = (ListView) shelf.findViewById(R.id.bookStoreListView);
		// Builds the second row directly and clicks it, which opens that book.
		list.getAdapter().getView(1, null, list).performClick();

		// The detail replaces the shelf as the group's current activity, inside the tab, instead
		// of starting a top-level screen.
		AKBookDetailView detail = (AKBookDetailView) group(home).getLocalActivityManager().getCurrentActivity();
		assertEquals("Tea Garden Days", ((TextView) detail.findViewById(R.id.titleinDetailTextView)).getText().toString());
		assertEquals("Rs.150", ((TextView) detail.findViewById(R.id.priceinDetailTextView)).getText().toString());
		assertEquals("Buy", ((TextView) detail.findViewById(R.id.detailBuyButton)).getText().toString());
		assertEquals("Preview", ((TextView) detail.findViewById(R.id.detailPreviewButton)).getText().toString());

		// Back finishes the detail, and the same shelf instance is current again; back on the
		// shelf then closes the whole home.
		detail.onBackPressed();
		assertTrue(detail.isFinishing());
		assertSame(shelf, group(home).getLocalActivityManager().getCurrentActivity());

		shelf.onBackPressed();
		assertTrue(home.isFinishing());
	}

	@Test
	public void anEmptyBestsellerTabShowsItsBooksOnceTheyArrive() {
		Catalogue.cache();
		// An empty bestseller section leaves tab 1's list with no adapter. After a non-empty
		// section is set, a pause and resume is enough for the list to get one holding that book.
		Catalogue.app().setBestSellers(new AKMainSection());
		ActivityController<AKBookStore> controller = Robolectric.buildActivity(AKBookStore.class).setup();
		AKBookStore home = controller.get();
		home.getTabHost().setCurrentTab(1);
		ListView list = (ListView) shelf(home).findViewById(R.id.bookStoreListView);
		assertNull(list.getAdapter());

		Catalogue.app().setBestSellers(Catalogue.section(Catalogue.book(2, null, null, null, null)));
		controller.pause().resume();
		assertEquals(1, list.getAdapter().getCount());
		TextView title = (TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.listBookTitle);
		assertEquals("Tea Garden Days", title.getText().toString());
	}

	/**
	 * Assumes the current tab's activity is an ActivityGroup; otherwise the cast fails the test.
	 */
	static ActivityGroup group(AKBookStore home) {
		return (ActivityGroup) home.getLocalActivityManager().getCurrentActivity();
	}

	static AKBookShelfView shelf(AKBookStore home) {
		return (AKBookShelfView) group(home).getLocalActivityManager().getCurrentActivity();
	}
}

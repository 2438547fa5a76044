/*
 * Checks the library shelf and detail screens that are opened with the mylibrary category flag.
 * These cover a pull-to-refresh that fetches a newly granted book, the activity being started and
 * resumed exactly once, the detail screen working when the flag is empty, and the header buttons
 * that stay visible offline. Each test signs in through Catalogue first and sets the flag before
 * building the activity.
 */
package com.quaridor.assamkart.category;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Bundle;
import android.widget.ListView;
import android.widget.TextView;

import com.quaridor.assamkart.Catalogue;
import com.quaridor.assamkart.host.AppTestRunner;
import com.quaridor.assamkart.store.Store;
import com.quaridor.assamkart.ui.AKApplication;
import com.quaridor.assamkart.ui.PullToRefreshListView;
import com.quaridor.assamkart.ui.PullToRefreshListViewTest;
import com.quaridor.assamkart.ui.R;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

@RunWith(AppTestRunner.class)
public class LibraryTest {

	@Test
	public void pullingTheLibraryDownAsksTheStoreForNewBooks() throws Exception {
		Store store = Catalogue.signedIn();
		AKApplication app = Catalogue.app();
		store.grantPurchase("reader", 1);
		store.grantPurchase("reader", 10);
		// The store grants books 1 and 10, but the local library holds only book 1, so the refresh
		// has exactly one book to add.
		app.setUserMetaData(Catalogue.section(Catalogue.book(1, null, null, null, null)));
		app.setCategoryFlag("mylibrary");

		AKSubBookShelfView library = Robolectric.buildActivity(AKSubBookShelfView.class).setup().get();
		assertEquals("My Library", ((TextView) library.findViewById(R.id.textInStoreGradient)).getText().toString());
		PullToRefreshListView list = (PullToRefreshListView) library.findViewById(R.id.secBookStoreListView);
		assertEquals(1, list.getAdapter().getCount());

		// Pulls the list down by 300 through the shared pull helper. The wait then ends when the
		// store's second book appears.
		PullToRefreshListViewTest.pull(list, 300);
		Catalogue.idleUntil(() -> list.getAdapter().getCount() == 2);

		assertEquals(2, list.getAdapter().getCount());
		// Adapter items are book ids, so position 1 holds the newly fetched book 10.
		assertEquals(10, ((ListView) list).getAdapter().getItem(1));
	}

	@Test
	public void theLibraryStartsAndResumesOnceEachTimeItOpens() throws Exception {
		Catalogue.signedIn();
		Catalogue.app().setCategoryFlag("mylibrary");
		// Index 0 counts starts and index 1 counts resumes. An array lets the anonymous callbacks
		// change them.
		int[] startedAndResumed = new int[2];
		Catalogue.app().registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
			public void onActivityStarted(Activity a) {
				startedAndResumed[0]++;
			}

			public void onActivityResumed(Activity a) {
				startedAndResumed[1]++;
			}

			public void onActivityCreated(Activity a, Bundle b) {
			}

			public void onActivityPaused(Activity a) {
			}

			public void onActivityStopped(Activity a) {
			}

			public void onActivitySaveInstanceState(Activity a, Bundle b) {
			}

			public void onActivityDestroyed(Activity a) {
			}
		});
		// setup drives create, start and resume once each, so any count above 1 means the screen
		// started or resumed itself again.
		Robolectric.buildActivity(AKSubBookShelfView.class).setup();
		assertArrayEquals(new int[] { 1, 1 }, startedAndResumed);
	}

	@Test
	public void aFreeBookOpenedWithNoShelfFlagShowsItsDetails() throws Exception {
		Catalogue.signedIn();
		// An empty flag must still let the detail screen load book 10 by its id.
		Catalogue.app().setCategoryFlag("");
		Intent intent = new Intent(Catalogue.app(), AKSubBookDetailView.class).putExtra("bookid", 10);
		AKSubBookDetailView detail = Robolectric.buildActivity(AKSubBookDetailView.class, intent).setup().get();
		assertEquals("Folk Tales", ((TextView) detail.findViewById(R.id.secTitleinDetailTextView)).getText().toString());
	}

	@Test
	public void offlineTheHeadersShowNoWordsOfTheirHiddenButtons() throws Exception {
		Catalogue.signedIn();
		Catalogue.app().getUserMetadata().addBook(Catalogue.owned(1, "P"));
		Catalogue.app().setCategoryFlag("mylibrary");
		AKSubBookShelfView online = Robolectric.buildActivity(AKSubBookShelfView.class).setup().get();
		// Online, the shelf header shows three labelled buttons.
		assertEquals(Arrays.asList("Menu", "Library", "Categories"), Catalogue.texts(online.findViewById(R.id.secHeaderContainer)));
		Catalogue.offline();

		AKSubBookShelfView library = Robolectric.buildActivity(AKSubBookShelfView.class).setup().get();
		// Offline, only Menu may show text, because the hidden buttons' labels must not appear
		// either.
		assertEquals(Arrays.asList("Menu"), Catalogue.texts(library.findViewById(R.id.secHeaderContainer)));
		AKSubBookDetailView detail = DownloadTest.library(1);
		assertEquals(Arrays.asList("Menu"), Catalogue.texts(detail.findViewById(R.id.secDetHeaderContainer)));
	}
}

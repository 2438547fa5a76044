/*
 * Checks the store's book detail screen, which runs inside a tab's ActivityGroup. The tests cover
 * the recommendations list, the Buy link, opening a recommended book in place, going back to the
 * shelf, and a downloaded book shown as removable while the library is unloaded. The open helper,
 * which other test classes also use, picks a tab and row and returns the group's current activity.
 */
package com.quaridor.assamkart.ui;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Environment;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import com.quaridor.assamkart.Catalogue;
import com.quaridor.assamkart.host.AppTestRunner;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

@RunWith(AppTestRunner.class)
public class BookDetailTest {

	@Test
	public void recommendedBooksOpenInPlaceAndBuyOpensTheBooksPage() throws Exception {
		Catalogue.signedIn();
		AKBookStore home = Robolectric.buildActivity(AKBookStore.class).setup().get();
		AKBookDetailView detail = open(home, 0, 1);
		AdapterView<?> recommended = (AdapterView<?>) detail.findViewById(R.id.recommendedBooksList);
		TextView buy = (TextView) detail.findViewById(R.id.detailBuyButton);
		// Recommendations and the Buy button are ready only after loading finishes, so both are
		// awaited before any checks.
		Catalogue.idleUntil(() -> recommended.getAdapter() != null && buy.isEnabled());

		// Tea Garden Days is in English and Assamese: four more paid books and both free ones share one
		assertEquals(6, recommended.getAdapter().getCount());
		buy.performClick();
		Intent page = shadowOf((Activity) home).getNextStartedActivity();
		// Buy starts a VIEW intent for the book's web page instead of an in-app purchase.
		assertEquals(Intent.ACTION_VIEW, page.getAction());
		assertEquals("https://bookstore.example/book/2", page.getDataString());

		// A recommended book opens as the group's current activity, inside the same tab.
		recommended.performItemClick(null, 0, 0);
		AKBookDetailView next = (AKBookDetailView) StoreHomeTest.group(home).getLocalActivityManager().getCurrentActivity();
		assertEquals("River Song", ((TextView) next.findViewById(R.id.titleinDetailTextView)).getText().toString());
		// Going back must return the group to its shelf, not leave the tab.
		next.onBackPressed();
		assertEquals(AKBookShelfView.class, StoreHomeTest.group(home).getLocalActivityManager().getCurrentActivity().getClass());
	}

	@Test
	public void aDownloadedBookOpensWhenTheLibraryIsNotLoaded() throws Exception {
		Catalogue.signedIn();
		// An empty file is enough to make book 10 count as downloaded while the metadata is null.
		new File(Environment.getExternalStorageDirectory(), "Assamkart/reader_10.akr").createNewFile();
		Catalogue.app().setUserMetaData(null);
		AKBookDetailView detail = open(Robolectric.buildActivity(AKBookStore.class).setup().get(), 3, 0);
		assertEquals("Folk Tales", ((TextView) detail.findViewById(R.id.titleinDetailTextView)).getText().toString());
		// With the file present, the second button offers removal instead of Preview.
		assertEquals("Remove Book", ((TextView) detail.findViewById(R.id.detailPreviewButton)).getText().toString());
	}

	/** Opens the book at the given row of the given tab, inside the tab. */
	public static AKBookDetailView open(AKBookStore home, int tab, int row) {
		TabHost tabs = home.getTabHost();
		// Switching tabs first means the shelf lookup below finds this tab's list.
		tabs.setCurrentTab(tab);
		ListView list = (ListView) StoreHomeTest.shelf(home).findViewById(R.id.bookStoreListView);
		// getView builds the row and performClick stands for the tap. The detail screen then
		// becomes the group's current activity.
		list.getAdapter().getView(row, null, list).performClick();
		return (AKBookDetailView) StoreHomeTest.group(home).getLocalActivityManager().getCurrentActivity();
	}
}

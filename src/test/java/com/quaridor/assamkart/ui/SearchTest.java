/*
 * Opens the search box on the store home and checks three outcomes: an empty keyword, a keyword
 * with no matches, and one that starts a results shelf, which is built from the captured intent to
 * check its header and list.
 */
package com.quaridor.assamkart.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.quaridor.assamkart.Catalogue;
import com.quaridor.assamkart.category.AKSubBookShelfView;
import com.quaridor.assamkart.host.AppTestRunner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

@RunWith(AppTestRunner.class)
public class SearchTest {

	@Test
	public void searchShowsMatchesOrSaysWhyNot() {
		Catalogue.cache();
		AKBookStore home = Robolectric.buildActivity(AKBookStore.class).setup().get();
		EditText keyword = (EditText) home.findViewById(R.id.searchText);

		home.findViewById(R.id.searchRequestButton).performClick();
		keyword.setText("");
		home.findViewById(R.id.goSearchButton).performClick();
		assertEquals("Please enter any search keyword.", ShadowToast.getTextOfLatestToast());

		keyword.setText("zanzibar");
		// The keyboard's search action is sent here instead of the go button, so both triggers are
		// covered.
		keyword.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		assertEquals("No books found!", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf((Activity) home).getNextStartedActivity());

		// Uppercase MIRA is expected to match, giving a two-row results list whose second item is
		// the value 4.
		keyword.setText("MIRA");
		home.findViewById(R.id.goSearchButton).performClick();
		Intent results = shadowOf((Activity) home).getNextStartedActivity();
		AKSubBookShelfView shelf = Robolectric.buildActivity(AKSubBookShelfView.class, results).setup().get();
		assertEquals("Search Results", ((TextView) shelf.findViewById(R.id.textInStoreGradient)).getText().toString());
		ListView list = (ListView) shelf.findViewById(R.id.secBookStoreListView);
		assertEquals(2, list.getAdapter().getCount());
		assertEquals(4, list.getAdapter().getItem(1));
	}
}

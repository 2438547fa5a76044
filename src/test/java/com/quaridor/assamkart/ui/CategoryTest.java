/*
 * Checks the category popups. On the home screen an empty category gives a toast and starts
 * nothing, while a category with books starts a shelf. The shelf's own popup then reloads that
 * shelf in place. choose opens a popup and picks an entry; assertShelf checks the header and the
 * book count.
 */
package com.quaridor.assamkart.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.ListView;
import android.widget.TextView;

import com.quaridor.assamkart.Catalogue;
import com.quaridor.assamkart.category.AKSubBookShelfView;
import com.quaridor.assamkart.host.AppTestRunner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

@RunWith(AppTestRunner.class)
public class CategoryTest {

	@Test
	public void theCategoryMenuOpensACategorysBooks() {
		// Only the cache is set up here, not a sign-in, so the categories come from it.
		Catalogue.cache();
		AKBookStore home = Robolectric.buildActivity(AKBookStore.class).setup().get();

		choose(home, R.id.categoryButton, Catalogue.POETRY);
		assertEquals("No books available in this category", ShadowToast.getTextOfLatestToast());
		// No activity may start for an empty category.
		assertNull(shadowOf((Activity) home).getNextStartedActivity());

		choose(home, R.id.categoryButton, Catalogue.ASSAMESE);
		AKSubBookShelfView shelf = Robolectric.buildActivity(AKSubBookShelfView.class,
				shadowOf((Activity) home).getNextStartedActivity()).setup().get();
		assertShelf(shelf, "Assamese", 3);

		// the shelf's own category menu changes the shelf in place
		choose(shelf, R.id.secCategoryButton, Catalogue.ENGLISH);
		assertShelf(shelf, "English", 3);
		// Adapter items are book ids, so the third English book is id 4.
		assertEquals(4, ((ListView) shelf.findViewById(R.id.secBookStoreListView)).getAdapter().getItem(2));
	}

	private static void choose(Activity screen, int button, int categoryId) {
		screen.findViewById(button).performClick();
		// Picks the menu entry by its id, as a tap on that item would.
		ShadowPopupMenu.getLatestPopupMenu().getMenu().performIdentifierAction(categoryId, 0);
	}

	private static void assertShelf(AKSubBookShelfView shelf, String header, int books) {
		assertEquals(header, ((TextView) shelf.findViewById(R.id.textInStoreGradient)).getText().toString());
		assertEquals(books, ((ListView) shelf.findViewById(R.id.secBookStoreListView)).getAdapter().getCount());
	}
}

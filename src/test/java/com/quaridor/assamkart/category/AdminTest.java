/*
 * Logs in an account the store marks as admin and follows it to the store's home screen and the
 * library, which shows the unpublished book 20 only. Rating that book is refused, while
 * downloading and reading it works. A second test saves a login with its last flag set to true,
 * cuts the network and expects login to refuse offline use.
 */
package com.quaridor.assamkart.category;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.quaridor.assamkart.Catalogue;
import com.quaridor.assamkart.host.AppTestRunner;
import com.quaridor.assamkart.store.Store;
import com.quaridor.assamkart.ui.AKApplication;
import com.quaridor.assamkart.ui.AKBookStore;
import com.quaridor.assamkart.ui.AKLoginScreen;
import com.quaridor.assamkart.ui.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(AppTestRunner.class)
public class AdminTest {

	@Test
	public void anAdminSeesTheUnpublishedBooksAndReadsOne() throws Exception {
		Store store = Catalogue.store();
		Catalogue.cache();
		AKApplication app = Catalogue.app();
		store.addAccount("editor", "proof", "editor@example.org", "desk-tablet");
		store.makeAdmin("editor");
		AKLoginScreen login = login("editor", "proof");
		// Waits both for the login screen to close and for book 20 to reach the user's metadata,
		// as the library check below needs it.
		Catalogue.idleUntil(() -> login.isFinishing() && app.getUserMetadata().getPosition(20) >= 0);
		assertTrue(app.isAdmin());
		assertEquals(AKBookStore.class.getName(), Catalogue.nextStarted().getComponent().getClassName());

		app.setCategoryFlag("mylibrary");
		AKSubBookShelfView library = Robolectric.buildActivity(AKSubBookShelfView.class).setup().get();
		ListView list = (ListView) library.findViewById(R.id.secBookStoreListView);
		assertEquals(1, list.getAdapter().getCount());
		// The adapter's item is the book id, so 20 names the unpublished book.
		assertEquals(20, list.getAdapter().getItem(0));

		AKSubBookDetailView detail = DownloadTest.library(20);
		RatingTest.touch(detail.findViewById(R.id.secRatingBarinDetail));
		assertEquals("You can't rate an unpublished book!", ShadowToast.getTextOfLatestToast());
		TextView buy = (TextView) detail.findViewById(R.id.secDetailBuyButton);
		// The first click downloads; the second opens the reader whose text is checked below.
		DownloadTest.downloadToRead(buy::performClick, buy);
		buy.performClick();
		String text = DownloadTest.read(detail);
		assertTrue(text, text.contains("An unpublished novel about the river islands of Majuli."));
	}

	@Test
	public void anAdminCannotUseTheAppOffline() {
		Catalogue.cache();
		// Saved with true where the signed-in reader elsewhere is saved with false; with no
		// network, login answers with the alert.
		Catalogue.app().saveUserLoginData("editor", "proof", true);
		Catalogue.offline();
		login("editor", "proof");
		assertEquals("Offline access not available in admin mode!", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
	}

	/**
	 * Fills both fields and clicks login without waiting; callers wait or check dialogs
	 * themselves.
	 */
	private static AKLoginScreen login(String user, String password) {
		AKLoginScreen login = Robolectric.buildActivity(AKLoginScreen.class).setup().get();
		((EditText) login.findViewById(R.id.usernameEditText)).setText(user);
		((EditText) login.findViewById(R.id.passwordEditText)).setText(password);
		login.findViewById(R.id.loginButton).performClick();
		return login;
	}
}

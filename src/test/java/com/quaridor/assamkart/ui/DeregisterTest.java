/*
 * Drives deregistration from the store home's settings popup, through a chooser dialog and a
 * confirmation, then checks which files on disk are gone, which remain, and what the saved user
 * now holds.
 */
package com.quaridor.assamkart.ui;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.os.Environment;
import android.os.Looper;

import com.quaridor.assamkart.Catalogue;
import com.quaridor.assamkart.host.AppTestRunner;
import com.quaridor.assamkart.parser.AKUserData;
import com.quaridor.assamkart.store.Store;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPopupMenu;

@RunWith(AppTestRunner.class)
public class DeregisterTest {

	@Test
	public void deregisteringErasesTheUsersBooksAndLogsOut() throws Exception {
		Catalogue.signedIn();
		AKApplication app = Catalogue.app();
		File folder = new File(Environment.getExternalStorageDirectory(), "Assamkart");
		folder.mkdirs();
		// Two files named for reader, one of them a preview, and one named for other, so the
		// asserts below can tell erasing this user's books apart from emptying the whole folder.
		File book = new File(folder, "reader_1.akr"), preview = new File(folder, "reader_3_preview.akr"), other = new File(folder, "other_1.akr");
		for (File f : new File[] { book, preview, other })
			f.createNewFile();
		AKBookStore home = Robolectric.buildActivity(AKBookStore.class).setup().get();

		home.findViewById(R.id.optionsButton).performClick();
		// Menu id 100, then list item 0, then the positive button of the newest dialog: the click
		// path this test takes to deregistration and its confirmation.
		ShadowPopupMenu.getLatestPopupMenu().getMenu().performIdentifierAction(100, 0);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Idling runs the work posted by the confirmation; idleUntil then waits for the home
		// screen to finish, since the asserts need that work done first.
		shadowOf(Looper.getMainLooper()).idle();
		Catalogue.idleUntil(() -> home.isFinishing());

		assertFalse(book.exists());
		assertFalse(preview.exists());
		assertTrue(other.exists());
		assertTrue(((AKUserData) app.ReadSettings("userdata")).isLogout());
		assertTrue(home.isFinishing());
	}
}

/*
 * Checks that the user's library moves between device and store. Leaving the library offline sends
 * it to the store, and a later fetch puts the stored key and salt back into books that lack them.
 * When the store holds nothing, the fetch takes them from the copy saved on the device.
 * Downloading covers writes one file per book and points each book's cover address at it.
 */
package com.quaridor.assamkart.books;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.os.Looper;

import com.quaridor.assamkart.Catalogue;
import com.quaridor.assamkart.category.AKSubBookShelfView;
import com.quaridor.assamkart.host.AppTestRunner;
import com.quaridor.assamkart.store.Store;
import com.quaridor.assamkart.ui.AKApplication;
import com.quaridor.assamkart.ui.AKBookStore;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(AppTestRunner.class)
public class LibrarySyncTest {

	@Test
	public void exitingOfflineSendsTheLibraryWhichTheNextFetchReturns() throws Exception {
		Catalogue.signedIn();
		AKApplication app = Catalogue.app();
		AKBookItem owned = Catalogue.book(1, null, null, null, null);
		// Key and salt exist only in memory here; the second half expects them back from the
		// store.
		owned.setEncryptedKey("0a1b2c");
		owned.setSalt("salt-of-book-one");
		app.setUserMetaData(Catalogue.section(owned));
		app.setCategoryFlag("mylibrary");
		AKBookStore home = Robolectric.buildActivity(AKBookStore.class).setup().get();
		// The network goes away only after the home screen is up.
		Catalogue.offline();
		AKSubBookShelfView library = Robolectric.buildActivity(AKSubBookShelfView.class).setup().get();

		library.onBackPressed();
		// Confirms the dialog that back raises, which closes both screens.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Shadows.shadowOf(Looper.getMainLooper()).idle();
		assertTrue(library.isFinishing());
		assertTrue(home.isFinishing());
		AKUserLibraryFunc func = new AKUserLibraryFunc(app);
		// Waits up to 20 s for the background upload to leave text in the store.
		Catalogue.idleUntil(() -> func.readFromFile().length() > 0);
		assertTrue("the store holds the library as Base64 text", func.readFromFile().matches("[A-Za-z0-9+/=]+"));

		// A fresh book with an empty key and salt, so the fetch has values to fill.
		app.setUserMetaData(Catalogue.section(Catalogue.book(1, null, null, null, null)));
		func.fetchMetadataFromServer();
		Catalogue.idleUntil(() -> "salt-of-book-one".equals(app.getUserMetadata().getBook(0).getSalt()));
		assertEquals("0a1b2c", app.getUserMetadata().getBook(0).getEncryptedKey());
	}

	@Test
	public void aLibraryTheStoreDoesNotHoldIsTakenFromTheDevice() throws Exception {
		Catalogue.signedIn();
		AKApplication app = Catalogue.app();
		AKBookItem saved = Catalogue.book(1, null, null, null, null);
		saved.setSalt("salt-of-book-one");
		// The only place the salt exists is the library saved on the device.
		app.WriteSettings("mylibrary", Catalogue.section(saved));
		app.setUserMetaData(Catalogue.section(Catalogue.book(1, null, null, null, null)));

		new AKUserLibraryFunc(app).fetchMetadataFromServer();
		Catalogue.idleUntil(() -> "salt-of-book-one".equals(app.getUserMetadata().getBook(0).getSalt()));
		assertEquals("salt-of-book-one", app.getUserMetadata().getBook(0).getSalt());
	}

	@Test
	public void libraryCoversAreSavedAsFilesForOfflineUse() throws Exception {
		Catalogue.store();
		Catalogue.cache();
		AKApplication app = Catalogue.app();
		app.setUserMetaData(Catalogue.section(Catalogue.book(2, null, null, null, null), Catalogue.book(10, null, null, null, null)));
		// Covers start with no address, so any address checked later comes from the download.
		app.getUserMetadata().getBook(0).setImg_url(null);
		app.getUserMetadata().getBook(1).setImg_url(null);

		new AKUserLibraryFunc(app).downloadImagesFromServer();
		// Covers are named lib_ plus the book id, in the app's files folder.
		File cover = new File(app.getFilesDir(), "lib_2.jpg");
		Catalogue.idleUntil(() -> app.ReadSettings("mylibrary") != null);

		assertEquals(cover.getPath(), ((AKMainSection) app.ReadSettings("mylibrary")).getBook(0).getImg_url());
		// Over 1 KB shows real image data was written, not an empty file.
		assertTrue(cover.length() > 1024);
		assertEquals(new File(app.getFilesDir(), "lib_10.jpg").getPath(), app.getUserMetadata().getBook(1).getImg_url());

		app.getUserMetadata().getBook(0).setImg_url(null);
		// updateImages sets the path from the saved file at once, since the check follows with no
		// wait.
		new AKUserLibraryFunc(app).updateImages();
		assertEquals(cover.getPath(), app.getUserMetadata().getBook(0).getImg_url());
	}
}

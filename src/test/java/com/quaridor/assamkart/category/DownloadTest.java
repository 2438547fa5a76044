/*
 * Drives the store's download flow end to end under Robolectric, as a user would: it taps
 * Download, waits for the button to turn to Read, then checks the kept file, the stored key and
 * what the reader shows. Other tests cover a failed download, a book downloaded before the library
 * loads, a download from the library followed by removal, a book the store did not sell, and a
 * preview. Each test first calls Catalogue.signedIn, then builds the screens it needs. The static
 * helpers downloadToRead, library and read are shared with the lending, library, rating and update
 * tests in this package.
 */
package com.quaridor.assamkart.category;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.widget.Button;
import android.widget.TextView;

import com.quaridor.assamkart.Catalogue;
import com.quaridor.assamkart.books.AKBookItem;
import com.quaridor.assamkart.host.AppTestRunner;
import com.quaridor.assamkart.security.DecryptUtility;
import com.quaridor.assamkart.store.Store;
import com.quaridor.assamkart.ui.AKApplication;
import com.quaridor.assamkart.ui.AKBookDetailView;
import com.quaridor.assamkart.ui.AKBookStore;
import com.quaridor.assamkart.ui.BookDetailTest;
import com.quaridor.assamkart.ui.CoolReader;
import com.quaridor.assamkart.ui.R;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(AppTestRunner.class)
public class DownloadTest {

	@Test
	public void aFreeBookDownloadsWithItsKeyAndReadsInTheReader() throws Exception {
		Catalogue.signedIn();
		AKApplication app = Catalogue.app();
		AKBookStore home = Robolectric.buildActivity(AKBookStore.class).setup().get();
		AKBookDetailView detail = BookDetailTest.open(home, 3, 0);
		Button buy = (Button) detail.findViewById(R.id.detailBuyButton);
		assertEquals("Download", buy.getText().toString());

		// Passing the click as a Runnable lets other tests start the same wait from a dialog
		// button instead of the Buy button.
		downloadToRead(buy::performClick, buy);

		// The kept file's name ends in the book id, 10 here, as reader_1 and reader_4 do in the
		// other tests.
		assertTrue(new File(Environment.getExternalStorageDirectory(), "Assamkart/reader_10.akr").exists());
		// getPosition maps a book id to its index in the user's metadata; the lending test shows
		// that it gives -1 for a book that is not there.
		AKBookItem kept = app.getUserMetadata().getBook(app.getUserMetadata().getPosition(10));
		// Both the encrypted key and its salt must be stored, or the reader could not decrypt the
		// file on the next click.
		assertFalse(kept.getEncryptedKey().isEmpty() || kept.getSalt().isEmpty());

		// The button now reads Read, so this click opens the reader instead of starting another
		// download.
		buy.performClick();
		String text = read(home);
		assertTrue(text, text.contains("Folk Tales of the Valley"));
		assertTrue(text, text.contains("Old stories told by grandmothers on winter evenings."));

		// Points the decrypter at a file name that no test writes, so the reader must show its
		// fallback message instead of book text.
		new DecryptUtility(home).decryptBook(10, new File(Environment.getExternalStorageDirectory(), "Assamkart/gone.akr").getPath());
		assertTrue(read(home).startsWith("This book cannot be read."));
	}

	@Test
	public void aServerErrorPageIsNotKeptAsTheBook() throws Exception {
		Store store = Catalogue.signedIn();
		store.grantPurchase("reader", 1);
		Catalogue.app().getUserMetadata().addBook(Catalogue.owned(1, "P"));
		// The repeated 20-character line makes the error body about 2000 characters long, so the
		// test does not depend on the body being short or empty.
		store.failDownloads("<html><body><h1>500 Internal Server Error</h1><pre>" + "at store.Books.send\n".repeat(100) + "</pre></body></html>");
		AKBookStore home = Robolectric.buildActivity(AKBookStore.class).setup().get();
		// Covers both entry points: the store detail for tab 3, row 0 (book 10, as in the first
		// test) and the library detail for book 1.
		TextView[] buttons = { (TextView) BookDetailTest.open(home, 3, 0).findViewById(R.id.detailBuyButton),
				(TextView) library(1).findViewById(R.id.secDetailBuyButton) };

		for (TextView buy : buttons) {
			// The count is taken before the click, so the wait ends only when this click's own
			// toast appears, not an earlier one.
			int toasts = ShadowToast.shownToastCount();
			buy.performClick();
			Catalogue.idleUntil(() -> ShadowToast.shownToastCount() > toasts);
			assertEquals("Download failed...Please try again later!", ShadowToast.getTextOfLatestToast());
			// After a failure the button must go back to Download and not stay on Read.
			assertEquals("Download", buy.getText().toString());
		}
		assertFalse(new File(Environment.getExternalStorageDirectory(), "Assamkart/reader_10.akr").exists());
		assertFalse(new File(Environment.getExternalStorageDirectory(), "Assamkart/reader_1.akr").exists());
	}

	@Test
	public void aFreeBookDownloadedBeforeTheLibraryLoadsIsKeptWithItsKey() throws Exception {
		Catalogue.signedIn();
		// With no user metadata loaded, the download must still store the book's key somewhere, or
		// the read below would fail.
		Catalogue.app().setUserMetaData(null);
		AKBookStore home = Robolectric.buildActivity(AKBookStore.class).setup().get();
		Button buy = (Button) BookDetailTest.open(home, 3, 0).findViewById(R.id.detailBuyButton);

		downloadToRead(buy::performClick, buy);
		buy.performClick();
		String text = read(home);
		assertTrue(text, text.contains("Folk Tales of the Valley"));
	}

	@Test
	public void aBoughtBookDownloadsFromTheLibraryAndCanBeRemoved() throws Exception {
		Store store = Catalogue.signedIn();
		AKApplication app = Catalogue.app();
		store.grantPurchase("reader", 1);
		app.getUserMetadata().addBook(Catalogue.owned(1, "P"));
		// Book 1 is both granted by the store and listed in the user's metadata, so the library
		// screen treats it as bought.
		AKSubBookDetailView detail = library(1);
		Button buy = (Button) detail.findViewById(R.id.secDetailBuyButton);
		Button second = (Button) detail.findViewById(R.id.secDetailPreviewButton);

		downloadToRead(buy::performClick, buy);
		File book = new File(Environment.getExternalStorageDirectory(), "Assamkart/reader_1.akr");
		assertTrue(book.exists());
		// Once the file exists, the second button changes from Preview to Remove Book.
		assertEquals("Remove Book", second.getText().toString());

		second.performClick();
		// Confirms the removal prompt. The main looper is then idled so that the deletion and the
		// follow-up alert run before the checks.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(book.exists());
		// The latest alert is now the success message, which replaced the confirmation dialog.
		assertEquals("This book is successfully removed from your device",
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		assertEquals("Download", buy.getText().toString());
		assertEquals("Preview", second.getText().toString());
	}

	@Test
	public void aBookTheStoreDidNotSellIsRefused() throws Exception {
		Catalogue.signedIn();
		// The metadata claims book 3, but the store was never told to grant it, so the download
		// request must be refused.
		Catalogue.app().getUserMetadata().addBook(Catalogue.owned(3, "P"));
		AKSubBookDetailView detail = library(3);
		detail.findViewById(R.id.secDetailBuyButton).performClick();
		// The wait matches on the text, because no toast count was taken beforehand.
		Catalogue.idleUntil(() -> "Download failed...Please try again later!".equals(ShadowToast.getTextOfLatestToast()));

		assertEquals("Download failed...Please try again later!", ShadowToast.getTextOfLatestToast());
		assertFalse(new File(Environment.getExternalStorageDirectory(), "Assamkart/reader_3.akr").exists());
	}

	@Test
	public void aPreviewOpensTheStartOfTheBook() throws Exception {
		Catalogue.signedIn();
		AKBookStore home = Robolectric.buildActivity(AKBookStore.class).setup().get();
		// Tab 0, row 4 is an unbought book, so Preview opens only the start of its text.
		AKBookDetailView detail = BookDetailTest.open(home, 0, 4);

		detail.findViewById(R.id.detailPreviewButton).performClick();
		String text = read(home);

		assertTrue(text, text.contains("Silk Road Market"));
		// The shown excerpt ends in an ellipsis, and the check below proves that text past the cut
		// is left out.
		assertTrue(text, text.contains("The weavers and traders of…"));
		assertFalse(text, text.contains("muga silk"));
	}

	/** Taps to download, as a user does, and waits for the Read button; a cancelable bar showed the progress. */
	static void downloadToRead(Runnable tap, TextView buy) {
		// tap.run() stands for the tap. Completion is judged only by the button text turning to
		// Read.
		tap.run();
		Catalogue.idleUntil(() -> "Read".equals(buy.getText().toString()));
		assertEquals("Read", buy.getText().toString());
		// Searches every dialog shown during the test, because the progress dialog may already be
		// dismissed. It must be determinate and cancelable, and titled Downloading.
		assertTrue(ShadowDialog.getShownDialogs().stream().anyMatch(d -> d instanceof ProgressDialog
				&& "Downloading".equals(shadowOf((ProgressDialog) d).getTitle().toString())
				&& !((ProgressDialog) d).isIndeterminate() && shadowOf(d).isCancelable()));
	}

	/** The library's detail screen for a book. */
	static AKSubBookDetailView library(int bid) {
		// Sets the app's category flag to mylibrary before the activity is built, as LibraryTest
		// does before it opens the library shelf.
		Catalogue.app().setCategoryFlag("mylibrary");
		Intent intent = new Intent(Catalogue.app(), AKSubBookDetailView.class).putExtra("bookid", bid);
		return Robolectric.buildActivity(AKSubBookDetailView.class, intent).setup().get();
	}

	/** Waits for the reader the app opens and returns what it shows, after closing it. */
	static String read(Activity screen) {
		// A one-element array lets the lambda below store the intent it finds.
		Intent[] started = new Intent[1];
		// getNextStartedActivity consumes the intent, so the short-circuit keeps the first one
		// found and does not poll again after that.
		Catalogue.idleUntil(() -> started[0] != null || (started[0] = shadowOf(screen).getNextStartedActivity()) != null);
		assertEquals(CoolReader.class.getName(), started[0].getComponent().getClassName());
		// The reader is built from the exact intent the screen started, so any extras it carries
		// reach the reader.
		ActivityController<CoolReader> reader = Robolectric.buildActivity(CoolReader.class, started[0]).setup();
		String text = String.join("\n", Catalogue.texts(reader.get()));
		// The reader is torn down, so a later read in the same test builds a new one.
		reader.pause().stop().destroy();
		return text;
	}
}

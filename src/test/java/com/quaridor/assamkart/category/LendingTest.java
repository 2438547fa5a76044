/*
 * Exercises lending for elite members. A non-elite tap on Lend gets an enrol alert; after
 * Store.setElite the same tap lends book 4, and its detail screen closes once the user confirms.
 * The rebuilt screen then offers Download and Return Book and shows the ribbon. The download
 * reuses DownloadTest.downloadToRead, and returning the book deletes its file and drops it from
 * the user's metadata. A second test lends through AKLendBookFunc directly and downloads the book
 * from the store home. awaitAlert and message poll the latest alert dialog's text.
 */
package com.quaridor.assamkart.category;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.quaridor.assamkart.Catalogue;
import com.quaridor.assamkart.books.AKLendBookFunc;
import com.quaridor.assamkart.host.AppTestRunner;
import com.quaridor.assamkart.store.Store;
import com.quaridor.assamkart.ui.AKApplication;
import com.quaridor.assamkart.ui.AKBookDetailView;
import com.quaridor.assamkart.ui.AKBookStore;
import com.quaridor.assamkart.ui.BookDetailTest;
import com.quaridor.assamkart.ui.R;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPopupMenu;

@RunWith(AppTestRunner.class)
public class LendingTest {

	/**
	 * Thirty days in milliseconds is 2,592,000,000, which is more than an int can hold, so the 30L
	 * literal keeps the product a long.
	 */
	private static final long MONTH = 30L * 24 * 60 * 60 * 1000;

	@Test
	public void anEliteMemberLendsABookReadsItAndReturnsIt() throws Exception {
		Store store = Catalogue.signedIn();
		AKApplication app = Catalogue.app();
		AKBookStore home = Robolectric.buildActivity(AKBookStore.class).setup().get();
		home.findViewById(R.id.categoryButton).performClick();
		// Picks the Elite entry from the category popup. Home then starts the shelf activity,
		// whose intent is used to build it on the next line.
		ShadowPopupMenu.getLatestPopupMenu().getMenu().performIdentifierAction(Catalogue.ELITE, 0);
		AKSubBookShelfView elite = Robolectric.buildActivity(AKSubBookShelfView.class, shadowOf((Activity) home).getNextStartedActivity()).setup().get();
		ListView list = (ListView) elite.findViewById(R.id.secBookStoreListView);
		// Row 0 of the elite shelf opens book 4, judging by the lend checks on id 4 below.
		list.getAdapter().getView(0, null, list).performClick();
		Intent monsoonLetters = shadowOf(elite).getNextStartedActivity();
		AKSubBookDetailView detail = Robolectric.buildActivity(AKSubBookDetailView.class, monsoonLetters).setup().get();
		TextView first = (TextView) detail.findViewById(R.id.secDetailBuyButton);
		assertEquals("Lend", first.getText().toString());

		// The member is not elite yet, so the first tap must be refused with an enrolment prompt.
		first.performClick();
		awaitAlert("Please Enroll to Assamkart Elite to Lend a Book");

		// Membership runs until a month from now, so the second tap must succeed.
		store.setElite("reader", System.currentTimeMillis() + MONTH);
		first.performClick();
		awaitAlert("Your request is accepted. Book is Added to your Library");
		assertTrue(app.checkIfBookisLended(4));
		// Confirming the acceptance alert closes the detail screen.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(detail.isFinishing());

		// The screen is rebuilt from the same intent, so it reads the now-lent state afresh.
		detail = Robolectric.buildActivity(AKSubBookDetailView.class, monsoonLetters).setup().get();
		TextView buy = (TextView) detail.findViewById(R.id.secDetailBuyButton), second = (TextView) detail.findViewById(R.id.secDetailPreviewButton);
		assertEquals("Download", buy.getText().toString());
		assertEquals("Return Book", second.getText().toString());
		assertEquals(R.drawable.ribbon, shadowOf(((ImageView) detail.findViewById(R.id.secHighlightImageinDetail)).getDrawable()).getCreatedFromResId());
		DownloadTest.downloadToRead(buy::performClick, buy);
		File book = new File(Environment.getExternalStorageDirectory(), "Assamkart/reader_4.akr");
		assertTrue(book.exists());

		// after the download the second button offers removal; a lent book's screen offers its return
		detail = Robolectric.buildActivity(AKSubBookDetailView.class, monsoonLetters).setup().get();
		second = (TextView) detail.findViewById(R.id.secDetailPreviewButton);
		assertEquals("Return Book", second.getText().toString());
		// Returning deletes the downloaded file, and getPosition then gives -1 because the book
		// has left the user's metadata.
		second.performClick();
		awaitAlert("The book you have lent is successfully returned.");
		assertFalse(book.exists());
		assertEquals(-1, app.getUserMetadata().getPosition(4));
	}

	@Test
	public void aLentBookDownloadsFromTheStoreHomeToRead() throws Exception {
		Store store = Catalogue.signedIn();
		AKApplication app = Catalogue.app();
		store.setElite("reader", System.currentTimeMillis() + MONTH);
		AKBookStore home = Robolectric.buildActivity(AKBookStore.class).setup().get();
		// Lends directly, without going through the UI, then waits until the app reports book 4 as
		// lent.
		new AKLendBookFunc(home).LendaBook(4);
		Catalogue.idleUntil(() -> app.checkIfBookisLended(4));

		// Tab 0, row 3 is the same book 4 in the store home's list.
		AKBookDetailView detail = BookDetailTest.open(home, 0, 3);
		TextView buy = (TextView) detail.findViewById(R.id.detailBuyButton);
		assertEquals("Download", buy.getText().toString());
		assertEquals("Return Book", ((TextView) detail.findViewById(R.id.detailPreviewButton)).getText().toString());
		DownloadTest.downloadToRead(buy::performClick, buy);

		assertTrue(new File(Environment.getExternalStorageDirectory(), "Assamkart/reader_4.akr").exists());
	}

	/**
	 * Polls until the latest alert shows the expected text, then asserts it so that a mismatch
	 * names both texts.
	 */
	private static void awaitAlert(String expected) {
		Catalogue.idleUntil(() -> expected.equals(message()));
		assertEquals(expected, message());
	}

	/**
	 * Returns null when no alert exists yet or it has no message, so polling before any dialog
	 * appears does not throw.
	 */
	private static String message() {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		CharSequence message = dialog == null ? null : shadowOf(dialog).getMessage();
		return message == null ? null : message.toString();
	}
}

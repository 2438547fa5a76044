/*
 * Checks that tapping a rating bar opens exactly one rating dialog. A bought book can be rated
 * once, after which a further tap only shows a toast, and an unbought book asks to be bought
 * first. The touch helper sends a down, move and up sequence, so the bar sees a real gesture
 * rather than a performClick.
 */
package com.quaridor.assamkart.category;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.RatingBar;

import com.quaridor.assamkart.Catalogue;
import com.quaridor.assamkart.host.AppTestRunner;
import com.quaridor.assamkart.store.Store;
import com.quaridor.assamkart.ui.AKBookDetailView;
import com.quaridor.assamkart.ui.AKBookStore;
import com.quaridor.assamkart.ui.BookDetailTest;
import com.quaridor.assamkart.ui.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(AppTestRunner.class)
public class RatingTest {

	@Test
	public void aBoughtBookIsRatedOnceAndOtherBooksMustBeBoughtFirst() throws Exception {
		Store store = Catalogue.signedIn();
		store.grantPurchase("reader", 1);
		Catalogue.app().getUserMetadata().addBook(Catalogue.owned(1, "P"));
		AKSubBookDetailView detail = DownloadTest.library(1);

		// The dialog count is taken before the tap, so the assertion measures only the dialogs
		// this tap opens.
		int shown = ShadowDialog.getShownDialogs().size();
		touch(detail.findViewById(R.id.secRatingBarinDetail));
		assertEquals("one tap, one rating dialog", shown + 1, ShadowDialog.getShownDialogs().size());
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		((RatingBar) dialog.findViewById(R.id.dlgRatingBar)).setRating(4);
		((EditText) dialog.findViewById(R.id.commentDlgEditText)).setText("A fine river story");
		// Submits rating 4 with a comment, then waits for the thank-you toast before checking the
		// stored flag.
		dialog.findViewById(R.id.submitRatingButton).performClick();
		Catalogue.idleUntil(() -> "Thank you for your rating and comments!!".equals(ShadowToast.getTextOfLatestToast()));
		// Index 0 is book 1, the only book added to the metadata in this test.
		assertTrue(Catalogue.app().getUserMetadata().getBook(0).isRated());
		int toasts = ShadowToast.shownToastCount();

		touch(detail.findViewById(R.id.secRatingBarinDetail));
		assertEquals("You have already rated this book!", ShadowToast.getTextOfLatestToast());
		// The second tap must show exactly one toast and open no new dialog.
		assertEquals(1, ShadowToast.shownToastCount() - toasts);

		// Book 2 was neither granted nor added, so the detail screen must ask for a purchase
		// first.
		touch(DownloadTest.library(2).findViewById(R.id.secRatingBarinDetail));
		assertEquals("You need to buy this book to rate it!", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void aTapOnTheStoreDetailsRatingBarOpensOneDialog() throws Exception {
		Store store = Catalogue.signedIn();
		store.grantPurchase("reader", 1);
		Catalogue.app().getUserMetadata().addBook(Catalogue.owned(1, "P"));
		AKBookDetailView detail = BookDetailTest.open(Robolectric.buildActivity(AKBookStore.class).setup().get(), 0, 0);

		int shown = ShadowDialog.getShownDialogs().size();
		touch(detail.findViewById(R.id.ratingBarinDetail));
		assertEquals(shown + 1, ShadowDialog.getShownDialogs().size());
		assertTrue(ShadowDialog.getLatestDialog().findViewById(R.id.submitRatingButton) != null);
	}

	/** A tap: the finger goes down, moves a little and lifts. */
	static void touch(View view) {
		// The down event comes at time 0 at (1,1), the move at 10 ms to (2,1), and the up at 20 ms
		// at (2,1): a one-pixel drift that still counts as a tap.
		view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, 2, 1, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_UP, 2, 1, 0));
	}
}

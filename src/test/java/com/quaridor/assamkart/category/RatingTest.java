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
import com.quaridor.assamkart.ui.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(AppTestRunner.class)
public class RatingTest {

	@Test
	public void aBoughtBookIsRatedOnceAndOtherBooksMustBeBoughtFirst() throws Exception {
		Store store = Catalogue.signedIn();
		store.grantPurchase("reader", 1);
		Catalogue.app().getUserMetadata().addBook(Catalogue.owned(1, "P"));
		AKSubBookDetailView detail = DownloadTest.library(1);

		touch(detail.findViewById(R.id.secRatingBarinDetail));
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		((RatingBar) dialog.findViewById(R.id.dlgRatingBar)).setRating(4);
		((EditText) dialog.findViewById(R.id.commentDlgEditText)).setText("A fine river story");
		dialog.findViewById(R.id.submitRatingButton).performClick();
		Catalogue.idleUntil(() -> "Thank you for your rating and comments!!".equals(ShadowToast.getTextOfLatestToast()));
		assertTrue(Catalogue.app().getUserMetadata().getBook(0).isRated());

		touch(detail.findViewById(R.id.secRatingBarinDetail));
		assertEquals("You have already rated this book!", ShadowToast.getTextOfLatestToast());

		touch(DownloadTest.library(2).findViewById(R.id.secRatingBarinDetail));
		assertEquals("You need to buy this book to rate it!", ShadowToast.getTextOfLatestToast());
	}

	static void touch(View view) {
		view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
	}
}

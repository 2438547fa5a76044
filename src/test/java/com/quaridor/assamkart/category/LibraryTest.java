package com.quaridor.assamkart.category;

import static org.junit.Assert.assertEquals;

import android.view.MotionEvent;
import android.widget.ListView;
import android.widget.TextView;

import com.quaridor.assamkart.Catalogue;
import com.quaridor.assamkart.host.AppTestRunner;
import com.quaridor.assamkart.store.Store;
import com.quaridor.assamkart.ui.AKApplication;
import com.quaridor.assamkart.ui.PullToRefreshListView;
import com.quaridor.assamkart.ui.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

@RunWith(AppTestRunner.class)
public class LibraryTest {

	@Test
	public void pullingTheLibraryDownAsksTheStoreForNewBooks() throws Exception {
		Store store = Catalogue.signedIn();
		AKApplication app = Catalogue.app();
		store.grantPurchase("reader", 1);
		store.grantPurchase("reader", 10);
		app.setUserMetaData(Catalogue.section(Catalogue.book(1, null, null, null, null)));
		app.setCategoryFlag("mylibrary");

		AKSubBookShelfView library = Robolectric.buildActivity(AKSubBookShelfView.class).setup().get();
		assertEquals("My Library", ((TextView) library.findViewById(R.id.textInStoreGradient)).getText().toString());
		PullToRefreshListView list = (PullToRefreshListView) library.findViewById(R.id.secBookStoreListView);
		assertEquals(1, list.getAdapter().getCount());

		list.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 50, 10, 0));
		list.onTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, 50, 400, 0));
		Catalogue.idleUntil(() -> list.getAdapter().getCount() == 2);

		assertEquals(2, list.getAdapter().getCount());
		assertEquals(10, ((ListView) list).getAdapter().getItem(1));
	}
}

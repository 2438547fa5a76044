/*
 * Checks that each info entry starts a details screen with the right header and the right bundled
 * HTML page, whether it is reached from the store home's options menu or from the Info dialog in
 * its settings popup. The started intent is captured and replayed into a freshly built
 * AKAbtDetails by assertPage.
 */
package com.quaridor.assamkart.ui;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.webkit.WebView;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.quaridor.assamkart.Catalogue;
import com.quaridor.assamkart.host.AppTestRunner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPopupMenu;

@RunWith(AppTestRunner.class)
public class InfoPagesTest {

	@Test
	public void eachInfoEntryOpensItsPageUnderItsHeader() {
		Catalogue.cache();
		AKBookStore home = Robolectric.buildActivity(AKBookStore.class).setup().get();
		// The three arrays are parallel: index i pairs a menu item with the header and the asset
		// page it must open.
		int[] items = { R.id.userguide, R.id.credits, R.id.eula, R.id.aboutus };
		String[] headers = { "User Guide", "Credits & CopyRights", "EULA", "About Us" };
		String[] pages = { "Guide.htm", "Credits.htm", "EULA.htm", "AboutUs.htm" };
		for (int i = 0; i < items.length; i++) {
			shadowOf((Activity) home).clickMenuItem(items[i]);
			assertPage(shadowOf((Activity) home).getNextStartedActivity(), headers[i], pages[i]);
		}

		// the same pages from Info in the store's settings menu
		home.findViewById(R.id.optionsButton).performClick();
		PopupMenu settings = ShadowPopupMenu.getLatestPopupMenu();
		settings.getMenu().performIdentifierAction(120, 0);
		AlertDialog info = ShadowAlertDialog.getLatestAlertDialog();
		// Item 2 of the Info dialog is expected to be the EULA, the same page the third menu entry
		// opens.
		shadowOf(info).clickOnItem(2);
		assertPage(shadowOf((Activity) home).getNextStartedActivity(), "EULA", "EULA.htm");
	}

	/**
	 * Builds the details screen from the captured intent, so only what the intent carries decides
	 * the result, then compares the header text and the last URL the WebView loaded, an
	 * android_asset file URL.
	 */
	private static void assertPage(Intent intent, String header, String page) {
		AKAbtDetails details = Robolectric.buildActivity(AKAbtDetails.class, intent).setup().get();
		assertEquals(header, ((TextView) details.findViewById(R.id.infoNotifyText)).getText().toString());
		assertEquals("file:///android_asset/" + page, shadowOf((WebView) details.findViewById(R.id.infoWebView)).getLastLoadedUrl());
	}
}

/*
 * Covers two paths to the rate prompt. From the store's settings popup, accepting opens the market
 * page and the store stays open. At exit, AppRate.init finds no prompt due and the screens close.
 * Both cases read the shared preferences named in PrefsContract to see what was recorded.
 */
package com.quaridor.assamkart.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;

import com.quaridor.assamkart.Catalogue;
import com.quaridor.assamkart.host.AppTestRunner;
import com.quaridor.assamkart.security.AppRate;
import com.quaridor.assamkart.security.PrefsContract;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPopupMenu;

@RunWith(AppTestRunner.class)
public class RateAppTest {

	@Test
	public void rateFromSettingsOpensTheMarketPageAndKeepsTheStoreOpen() {
		Catalogue.cache();
		AKBookStore home = Robolectric.buildActivity(AKBookStore.class).setup().get();

		home.findViewById(R.id.optionsButton).performClick();
		// Menu id 130 in the settings popup is the item whose dialog is titled Rate the App, as
		// the assert checks.
		ShadowPopupMenu.getLatestPopupMenu().getMenu().performIdentifierAction(130, 0);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Rate the App", shadowOf(dialog).getTitle().toString());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();

		Intent market = shadowOf((Activity) home).getNextStartedActivity();
		// The market link carries the app's package id. Accepting is also expected to clear the
		// rate-from-settings flag and set the don't-show-again preference.
		assertEquals("market://details?id=com.quaridor.assamkart.ui", market.getDataString());
		assertFalse(Catalogue.app().isRateFromSettings());
		assertFalse(home.isFinishing());
		assertTrue(home.getSharedPreferences(PrefsContract.SHARED_PREFS_NAME, 0).getBoolean(PrefsContract.PREF_DONT_SHOW_AGAIN, false));
	}

	@Test
	public void atExitTheAppClosesWhenNoPromptIsDue() {
		Catalogue.cache();
		AKBookStore home = Robolectric.buildActivity(AKBookStore.class).setup().get();
		// A plain activity hosts AppRate, so its finishing shows what init did separately from the
		// store home.
		Activity shelf = Robolectric.buildActivity(Activity.class).setup().get();

		// With three days required and a launch count of 1 afterwards, no dialog appears, and both
		// the host activity and the store home finish.
		new AppRate(shelf).setMinDaysUntilPrompt(3L).init();

		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		assertTrue(shelf.isFinishing());
		assertTrue(home.isFinishing());
		assertEquals(1L, shelf.getSharedPreferences(PrefsContract.SHARED_PREFS_NAME, 0).getLong(PrefsContract.PREF_LAUNCH_COUNT, 0));
	}
}

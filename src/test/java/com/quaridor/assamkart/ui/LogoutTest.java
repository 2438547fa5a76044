/*
 * Saves a signed-in user, opens the store home, and checks that the logout menu item sets the
 * saved user's logout flag and finishes the home screen.
 */
package com.quaridor.assamkart.ui;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import com.quaridor.assamkart.Catalogue;
import com.quaridor.assamkart.host.AppTestRunner;
import com.quaridor.assamkart.parser.AKUserData;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

@RunWith(AppTestRunner.class)
public class LogoutTest {

	@Test
	public void logoutMarksTheSavedUserAndClosesTheStore() {
		Catalogue.cache();
		// Saved with the flag false, as the first assert confirms, so a true after the click can
		// only come from logout.
		Catalogue.app().saveUserLoginData("reader", "secret", false);
		AKBookStore home = Robolectric.buildActivity(AKBookStore.class).setup().get();
		assertFalse(((AKUserData) Catalogue.app().ReadSettings("userdata")).isLogout());

		shadowOf((Activity) home).clickMenuItem(R.id.logout);

		assertTrue(((AKUserData) Catalogue.app().ReadSettings("userdata")).isLogout());
		assertTrue(home.isFinishing());
	}
}

/*
 * Drives the login screen by filling its two fields and clicking login, then checks the toast, the
 * started screen and what the application saved. The offline case is checked against credentials
 * saved earlier. The online cases go through the Store stub, whose login replies (false, a device
 * owner, the three-device limit, a block, or the library) the screen turns into toasts or a move
 * to the store home. Those replies come back later, so answer waits for a new toast before reading
 * it.
 */
package com.quaridor.assamkart.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;

import com.quaridor.assamkart.Catalogue;
import com.quaridor.assamkart.host.AppTestRunner;
import com.quaridor.assamkart.parser.AKUserData;
import com.quaridor.assamkart.store.Store;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

@RunWith(AppTestRunner.class)
public class LoginScreenTest {

	@Test
	public void emptyFieldsAreRefused() {
		Catalogue.reset();
		AKLoginScreen screen = Robolectric.buildActivity(AKLoginScreen.class).setup().get();
		// An empty password alone is enough for the mandatory-fields toast, and no screen is
		// started.
		login(screen, "reader", "");
		assertEquals("All fields are mandatory", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(screen).getNextStartedActivity());
	}

	@Test
	public void offlineLoginChecksTheSavedCredentialsAndGoesHome() {
		Catalogue.cache();
		AKApplication app = Catalogue.app();
		app.saveUserLoginData("reader", "secret", false);
		AKUserData saved = (AKUserData) app.ReadSettings("userdata");
		// Saved with logout set, so the isLogout assert at the end shows that the offline login
		// cleared it.
		saved.setLogout(true);
		app.saveuserLoginDatainFile(saved);
		Catalogue.offline();
		AKLoginScreen screen = Robolectric.buildActivity(AKLoginScreen.class).setup().get();

		// A wrong password against the saved one gives the invalid-credentials toast, and the
		// screen stays open.
		login(screen, "reader", "wrong");
		assertEquals("You have provided invalid credentials", ShadowToast.getTextOfLatestToast());
		assertFalse(screen.isFinishing());

		login(screen, "reader", "secret");
		Intent home = shadowOf(app).getNextStartedActivity();
		assertEquals(AKBookStore.class.getName(), home.getComponent().getClassName());
		assertTrue(screen.isFinishing());
		assertFalse(((AKUserData) app.ReadSettings("userdata")).isLogout());
	}

	@Test
	public void theStoresLibraryAnswerLandsOnTheStoreHome() throws Exception {
		Store store = Catalogue.store();
		Catalogue.cache();
		// The account is tied to a different device, so the stub finds no owner for this one and
		// adds it on login; the grant puts book 3 in the library it returns as a type P entry.
		store.addAccount("reader", "secret", "reader@example.org", "another-phone");
		store.grantPurchase("reader", 3);
		AKApplication app = Catalogue.app();
		AKLoginScreen screen = Robolectric.buildActivity(AKLoginScreen.class).setup().get();

		login(screen, "reader", "secret");
		Catalogue.idleUntil(() -> screen.isFinishing());

		assertEquals(AKBookStore.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
		// The library reply holds one entry, book 3, and the login status file records success.
		assertEquals(1, app.getUserMetadata().getBookCount());
		assertEquals(3, app.getUserMetadata().getBook(0).getBook_id());
		assertEquals("success", app.readLoginStatusFromFile("loginstatus.txt"));
		assertEquals("reader", ((AKUserData) app.ReadSettings("userdata")).getUserName());
	}

	@Test
	public void theStoreRefusesWithTheReasonTheScreenShows() throws Exception {
		Store store = Catalogue.store();
		Catalogue.cache();
		store.addAccount("reader", "secret", "reader@example.org", "another-phone");
		store.addAccount("owner", "pw", "owner@example.org", Catalogue.DEVICE);
		AKLoginScreen screen = Robolectric.buildActivity(AKLoginScreen.class).setup().get();

		// A wrong password makes the stub answer false.
		assertEquals("You have provided invalid credentials", answer(screen, "reader", "wrong"));

		// reader's password is right, but the screen logs in from owner's device, so the stub
		// answers device_error with owner's name.
		assertEquals("This device is already registered for user - owner", answer(screen, "reader", "secret"));

		// After switching to a device nobody owns, traveller already has three devices, and the
		// stub refuses any account holding three.
		Catalogue.app().setDeviceID("new-phone");
		store.addAccount("traveller", "pw", "traveller@example.org", "phone", "tablet", "reader-device");
		assertEquals("You have already reached your quota of 3 devices", answer(screen, "traveller", "pw"));
		store.block("reader");
		// The block is checked before any device rule, so reader is told to contact the
		// administrator even though the new device is free.
		assertEquals("Please contact Assamkart administrator", answer(screen, "reader", "secret"));
		assertFalse(screen.isFinishing());
	}

	/** The toast that answers a login through the store. */
	private static String answer(AKLoginScreen screen, String user, String password) {
		// Toasts are counted before the click, so the wait ends on a new toast and not on an
		// earlier answer that may carry the same text.
		int shown = ShadowToast.shownToastCount();
		login(screen, user, password);
		Catalogue.idleUntil(() -> ShadowToast.shownToastCount() > shown);
		return ShadowToast.getTextOfLatestToast();
	}

	/**
	 * The screen reads both fields when the button is clicked, so they are set first.
	 */
	private static void login(AKLoginScreen screen, String user, String password) {
		((EditText) screen.findViewById(R.id.usernameEditText)).setText(user);
		((EditText) screen.findViewById(R.id.passwordEditText)).setText(password);
		screen.findViewById(R.id.loginButton).performClick();
	}
}

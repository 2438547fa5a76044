package com.quaridor.assamkart.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;

import com.quaridor.assamkart.Catalogue;
import com.quaridor.assamkart.parser.AKUserData;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LoginScreenTest {

	@Test
	public void emptyFieldsAreRefused() {
		Catalogue.reset();
		AKLoginScreen screen = Robolectric.buildActivity(AKLoginScreen.class).setup().get();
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
		saved.setLogout(true);
		app.saveuserLoginDatainFile(saved);
		Catalogue.offline();
		AKLoginScreen screen = Robolectric.buildActivity(AKLoginScreen.class).setup().get();

		login(screen, "reader", "wrong");
		assertEquals("You have provided invalid credentials", ShadowToast.getTextOfLatestToast());
		assertFalse(screen.isFinishing());

		login(screen, "reader", "secret");
		Intent home = shadowOf(app).getNextStartedActivity();
		assertEquals(AKBookStore.class.getName(), home.getComponent().getClassName());
		assertTrue(screen.isFinishing());
		assertFalse(((AKUserData) app.ReadSettings("userdata")).isLogout());
	}

	private static void login(AKLoginScreen screen, String user, String password) {
		((EditText) screen.findViewById(R.id.usernameEditText)).setText(user);
		((EditText) screen.findViewById(R.id.passwordEditText)).setText(password);
		screen.findViewById(R.id.loginButton).performClick();
	}
}

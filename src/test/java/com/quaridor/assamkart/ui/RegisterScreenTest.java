/*
 * Fills the register form and reads the toast after each click. The first test runs the screen's
 * own checks, each input breaking one rule. The second has the Store stub make an account and then
 * refuse a second one with the same user name. submit returns the latest toast at once, so the
 * online cases wait for the dialog or toast that arrives later.
 */
package com.quaridor.assamkart.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.EditText;

import com.quaridor.assamkart.Catalogue;
import com.quaridor.assamkart.host.AppTestRunner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(AppTestRunner.class)
public class RegisterScreenTest {

	@Test
	public void eachFieldCheckShowsItsToast() {
		Catalogue.reset();
		AKRegisterScreen screen = Robolectric.buildActivity(AKRegisterScreen.class).setup().get();

		// Each call breaks one rule with the other fields valid: an empty email, a name of only
		// spaces, two passwords differing only in case, and an email with no @.
		assertEquals("All fields are mandatory!!", submit(screen, "Reader", "reader", "pw", "pw", ""));
		assertEquals("Some fields have only blank spaces!!", submit(screen, "   ", "reader", "pw", "pw", "reader@example.org"));
		assertEquals("Password not matching!!", submit(screen, "Reader", "reader", "pw", "PW", "reader@example.org"));
		assertEquals("You have entered incorrect e-mail Id!!", submit(screen, "Reader", "reader", "pw", "pw", "reader.example.org"));

		// Valid input while offline stops at the connection check.
		Catalogue.offline();
		assertEquals("Internet access is not available. Please connect to the internet",
				submit(screen, "Reader", "reader", "pw", "pw", "reader@example.org"));
	}

	@Test
	public void theStoreMakesTheAccountOnceAndRefusesTheSameNameAgain() throws Exception {
		Catalogue.store();
		Catalogue.reset();
		AKRegisterScreen screen = Robolectric.buildActivity(AKRegisterScreen.class).setup().get();

		// The stub answers success for a user name it does not yet have, and the screen
		// acknowledges this with a dialog rather than a toast.
		submit(screen, "Reader", "reader", "secret", "secret", "reader@example.org");
		Catalogue.idleUntil(() -> acknowledged());
		assertTrue(acknowledged());

		// The same user name with a new email and password: the stub checks the name before the
		// email, so it answers uname_error, shown as the toast below.
		submit(screen, "Other reader", "reader", "secret2", "secret2", "other@example.org");
		Catalogue.idleUntil(() -> "User name already exists..!!".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals("User name already exists..!!", ShadowToast.getTextOfLatestToast());
	}

	/**
	 * The latest dialog's message is null before the success dialog shows, so the check tolerates
	 * that.
	 */
	private static boolean acknowledged() {
		CharSequence message = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage();
		return message != null && message.toString().startsWith("You have registered successfully");
	}

	private static String submit(AKRegisterScreen screen, String name, String uname, String pass1, String pass2, String email) {
		((EditText) screen.findViewById(R.id.regNameEditText)).setText(name);
		((EditText) screen.findViewById(R.id.regUnameEditText)).setText(uname);
		((EditText) screen.findViewById(R.id.regPasswordEditText1)).setText(pass1);
		((EditText) screen.findViewById(R.id.regPasswordEditText2)).setText(pass2);
		((EditText) screen.findViewById(R.id.regEmailEditText)).setText(email);
		screen.findViewById(R.id.goRegisterButton).performClick();
		// Read straight after the click, so it holds only a toast from the screen's own checks;
		// answers from the store come later.
		return ShadowToast.getTextOfLatestToast();
	}
}

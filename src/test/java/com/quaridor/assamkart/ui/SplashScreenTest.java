/*
 * Runs the splash screen in three states. On a fresh install it fetches the catalogue from the
 * Store stub and then opens login. With a saved successful login it opens the store home at once
 * and merges the library later. For an offline saved user who presses back during the wait,
 * nothing may start. Each case waits with Catalogue.idleUntil on a condition, because the splash
 * work finishes after setup returns.
 */
package com.quaridor.assamkart.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;

import com.quaridor.assamkart.Catalogue;
import com.quaridor.assamkart.books.AKMainSection;
import com.quaridor.assamkart.category.BookCategory;
import com.quaridor.assamkart.host.AppTestRunner;
import com.quaridor.assamkart.store.Store;

import java.io.File;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;

@RunWith(AppTestRunner.class)
public class SplashScreenTest {

	@Test
	public void aFirstRunCachesTheCatalogueAndItsCategoriesThenAsksToLogIn() throws Exception {
		Catalogue.store();
		Catalogue.reset();
		AKApplication app = Catalogue.app();
		AKSplashScreen splash = Robolectric.buildActivity(AKSplashScreen.class).setup().get();
		// Both the finish and the saved file are waited for, because the asserts need the cached
		// catalogue as well as the move to login.
		Catalogue.idleUntil(() -> splash.isFinishing() && new File(app.getFilesDir(), "200.gmm").exists());

		assertEquals(AKLoginScreen.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
		// Counts as the cached sections are expected to hold them: four categories and five books
		// in all, with the free, best and recent sections, and each category saved under its id as
		// a string.
		assertEquals(4, ((BookCategory) app.ReadSettings("categories")).getCount());
		assertEquals(5, ((AKMainSection) app.ReadSettings("allbooks")).getBookCount());
		assertEquals(2, ((AKMainSection) app.ReadSettings("freebooks")).getBookCount());
		assertEquals(3, ((AKMainSection) app.ReadSettings("bestbooks")).getBookCount());
		assertEquals(2, ((AKMainSection) app.ReadSettings("recentbooks")).getBookCount());
		assertEquals(3, ((AKMainSection) app.ReadSettings(String.valueOf(Catalogue.ENGLISH))).getBookCount());
		// A category with no books is still saved, as an empty section.
		assertEquals(0, ((AKMainSection) app.ReadSettings(String.valueOf(Catalogue.POETRY))).getBookCount());
		AKMainSection elite = (AKMainSection) app.ReadSettings(String.valueOf(Catalogue.ELITE));
		assertEquals(2, elite.getBookCount());
		assertEquals("Monsoon Letters", elite.getBook(1).getBook_title_and());
	}

	@Test
	public void aReturningUserGoesHomeAtOnceAndTheLibraryIsMergedInTheBackground() throws Exception {
		Store store = Catalogue.store();
		Catalogue.cache();
		AKApplication app = Catalogue.app();
		// The account's device is elsewhere, so this device is added on login. The stub's library
		// then lists book 2, while the saved library holds only book 10.
		store.addAccount("reader", "secret", "reader@example.org", "another-phone");
		store.grantPurchase("reader", 2);
		app.saveUserLoginData("reader", "secret", false);
		app.writeLoginStatusToFile("success", "loginstatus.txt");
		app.WriteSettings("mylibrary", Catalogue.section(Catalogue.book(10, null, null, null, null)));

		AKSplashScreen splash = Robolectric.buildActivity(AKSplashScreen.class).setup().get();
		Catalogue.idleUntil(() -> splash.isFinishing());
		Intent home = shadowOf(app).getNextStartedActivity();
		assertEquals(AKBookStore.class.getName(), home.getComponent().getClassName());

		// Waiting on book 2 shows the merge reached the store. Book 10 still having a position
		// shows the saved entry was kept, and the saved library ends with both, a count of 2.
		Catalogue.idleUntil(() -> app.getUserMetadata().getPosition(2) >= 0);
		assertTrue(app.getUserMetadata().getPosition(10) >= 0);
		assertEquals("success", app.readLoginStatusFromFile("loginstatus.txt"));
		assertEquals(2, ((AKMainSection) app.ReadSettings("mylibrary")).getBookCount());
	}

	@Test
	public void backDuringTheWaitLeavesTheAppWithNoScreenStartedAfter() throws Exception {
		Catalogue.cache();
		Catalogue.app().saveUserLoginData("reader", "secret", false);
		// Offline with a saved user, the splash schedules its next screen. The wait ends once that
		// task is more than a second away, so back is pressed while it is still pending.
		Catalogue.offline();
		AKSplashScreen splash = Robolectric.buildActivity(AKSplashScreen.class).setup().get();
		ShadowLooper main = shadowOf(Looper.getMainLooper());
		Catalogue.idleUntil(() -> main.getNextScheduledTaskTime().toMillis() > SystemClock.uptimeMillis() + 1000);

		splash.onBackPressed();
		// Advancing six seconds runs what was scheduled in that span, so a null next start shows
		// that back stopped it.
		main.idleFor(Duration.ofSeconds(6));
		assertNull(Catalogue.nextStarted());
	}
}

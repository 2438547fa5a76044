package com.quaridor.assamkart;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.quaridor.assamkart.books.AKBookDate;
import com.quaridor.assamkart.books.AKBookItem;
import com.quaridor.assamkart.books.AKMainSection;
import com.quaridor.assamkart.category.BookCategory;
import com.quaridor.assamkart.category.CategoryItem;
import com.quaridor.assamkart.store.Store;
import com.quaridor.assamkart.ui.AKApplication;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.RuntimeEnvironment;

/** A small cached catalogue, as the splash screen leaves it, and the waits the tests share. */
public final class Catalogue {

	public static final int ENGLISH = 1, ASSAMESE = 2, POETRY = 3, ELITE = 200;
	public static final String DEVICE = "android-id/02:00:00:00:00:00";

	private Catalogue() {
	}

	public static AKApplication app() {
		return (AKApplication) RuntimeEnvironment.getApplication();
	}

	/** Clears what AKApplication keeps in static fields between tests. */
	public static void reset() {
		AKApplication app = app();
		app.setAllBooks(null);
		app.setFreeBooks(null);
		app.setBestSellers(null);
		app.setRecentBooks(null);
		app.setLendableBooks(null);
		app.setBookCategory(null);
		app.setUserMetaData(null);
		app.setUserLoginData(null);
		app.setCategorizedBookInfo(null);
		app.setScreenDimensions(480, 800);
		// the device's identity and the books' folder, as the splash screen sets them
		new File(Environment.getExternalStorageDirectory(), "Assamkart").mkdirs();
		app.setDeviceID(DEVICE);
		app.setDeviceName("Robolectric");
		app.setDevOSVersion("15");
	}

	public static AKBookItem book(int id, String title, String author, String desc, String price, String... categories) {
		AKBookItem b = new AKBookItem();
		b.setBook_id(id);
		b.setBook_title(title);
		b.setBook_title_and(title);
		b.setAuthor_name(author);
		b.setAuthor_and(author);
		b.setBook_desc(desc);
		b.setBook_desc_and(desc);
		b.setBook_price(price);
		b.setBook_rating(4);
		b.setImg_url("http://shop.example/images/covers/" + id + ".png");
		b.setCatList(new ArrayList<String>(Arrays.asList(categories)));
		return b;
	}

	public static AKMainSection section(AKBookItem... books) {
		AKMainSection s = new AKMainSection();
		for (AKBookItem b : books)
			s.addBook(b);
		return s;
	}

	/** Writes and loads the catalogue: five paid books, one free book, three categories and the Elite shelf. */
	public static void cache() {
		reset();
		AKApplication app = app();
		BookCategory categories = new BookCategory();
		categories.addCategoryintoList(category(ELITE, "Assamkart Elite*"));
		categories.addCategoryintoList(category(ENGLISH, "English"));
		categories.addCategoryintoList(category(ASSAMESE, "Assamese"));
		categories.addCategoryintoList(category(POETRY, "Poetry"));
		app.WriteSettings("categories", categories);
		app.WriteSettings("allbooks", section(
				book(1, "River Song", "Mira Das", "A tale of the Brahmaputra", "120", "1"),
				book(2, "Tea Garden Days", "Arup Bora", "Memories of the hills", "150", "1", "2"),
				book(3, "Bihu Nights", "Nilima Saikia", "Songs and dances of spring", "90", "2"),
				book(4, "Monsoon Letters", "Mira Das", "Letters from the rains", "110", "1"),
				book(5, "Silk Road Market", "Dipen Kalita", "Traders of Sualkuchi", "95", "2")));
		app.WriteSettings("freebooks", section(book(10, "Folk Tales", "Hema Gogoi", "Old stories of Assam", "0")));
		app.WriteSettings("bestbooks", section(book(2, null, null, null, null), book(1, null, null, null, null)));
		app.WriteSettings("recentbooks", section(book(5, null, null, null, null)));
		app.WriteSettings("lendableBooks", section(book(4, null, null, null, null)));
		app.readSavedObjects(app);
		app.setLendableBooks((AKMainSection) app.ReadSettings("lendableBooks"));
		app.seperateCategories();
	}

	private static CategoryItem category(int id, String name) {
		CategoryItem c = new CategoryItem();
		c.setCategoryID(id);
		c.setCategoryName(name);
		return c;
	}

	/** The store's stand-in, running, with no accounts. */
	public static Store store() throws Exception {
		Store store = Store.start();
		store.clearAccounts();
		return store;
	}

	/** The store running with the account "reader", who is signed in on this device with an empty library. */
	public static Store signedIn() throws Exception {
		Store store = store();
		cache();
		store.addAccount("reader", "secret", "reader@example.org", DEVICE);
		app().saveUserLoginData("reader", "secret", false);
		app().setUserMetaData(new AKMainSection());
		app().WriteSettings("bookdate", new AKBookDate());
		return store;
	}

	/** A library entry as the login answer gives it. */
	public static AKBookItem owned(int bid, String type) {
		AKBookItem b = new AKBookItem();
		b.setBook_id(bid);
		b.setBookType(type);
		b.setPublishDate("2026-01-01 00:00:00");
		return b;
	}

	/** The next activity the app started, from any of its screens. */
	public static Intent nextStarted() {
		return shadowOf(app()).getNextStartedActivity();
	}

	/** The visible texts of a screen in order, a field's hint where it holds no text. */
	public static List<String> texts(Activity screen) {
		return texts(screen.getWindow().getDecorView());
	}

	/** The visible texts of a view and its children; a view laid out with no room shows none. */
	public static List<String> texts(View root) {
		List<String> texts = new ArrayList<String>();
		collect(root, texts);
		return texts;
	}

	private static void collect(View view, List<String> texts) {
		if (view.getVisibility() != View.VISIBLE || view.isLaidOut() && (view.getWidth() == 0 || view.getHeight() == 0))
			return;
		if (view instanceof TextView) {
			TextView t = (TextView) view;
			CharSequence text = t.getText().length() > 0 ? t.getText() : t.getHint();
			if (text != null && text.length() > 0)
				texts.add(text.toString());
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				collect(((ViewGroup) view).getChildAt(i), texts);
		}
	}

	public static void offline() {
		ConnectivityManager cm = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setActiveNetworkInfo(null);
	}

	/** Runs the main looper, its clock and the app's background work until the condition holds (at most 20 s). */
	public static void idleUntil(BooleanSupplier done) {
		for (int i = 0; i < 400 && !done.getAsBoolean(); i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			if (!done.getAsBoolean()) {
				try {
					Thread.sleep(50);
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
				}
			}
		}
		shadowOf(Looper.getMainLooper()).idle();
	}
}

package com.quaridor.assamkart;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import com.quaridor.assamkart.host.AppTestRunner;
import com.quaridor.assamkart.store.Store;
import com.quaridor.assamkart.ui.AKSplashScreen;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the app as a phone's launcher would, under Robolectric as its host, with the store's
 * stand-in running: the splash screen with the app's own AKApplication, the main looper run past the splash's five seconds, then each screen
 * the app starts by itself. Each screen is saved as target/screen-N-Name.png and its visible texts
 * are printed. It taps nothing. Run it with the README's start command.
 */
@RunWith(AppTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartApp {

	@Test
	public void start() throws Exception {
		Store.start();
		Activity screen = Robolectric.buildActivity(AKSplashScreen.class).setup().get();
		for (int n = 1; screen != null && n <= 5; n++) {
			shadowOf(Looper.getMainLooper()).idle();
			save(screen, n);
			screen = next(screen);
		}
	}

	/** Lets the looper and the app's background work run until the screen starts another one. */
	private static Activity next(Activity screen) throws Exception {
		for (int i = 0; i < 120; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
			Intent intent = shadowOf(screen).getNextStartedActivity();
			if (intent != null && intent.getComponent() != null) {
				Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
				return Robolectric.buildActivity(type, intent).setup().get();
			}
			Thread.sleep(50);
		}
		return null;
	}

	private static void save(Activity screen, int n) throws Exception {
		View root = screen.getWindow().getDecorView();
		int w = screen.getResources().getDisplayMetrics().widthPixels;
		int h = screen.getResources().getDisplayMetrics().heightPixels;
		root.measure(View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(h, View.MeasureSpec.EXACTLY));
		root.layout(0, 0, w, h);
		Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		File file = new File("target", "screen-" + n + "-" + screen.getClass().getSimpleName() + ".png");
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		List<String> texts = Catalogue.texts(screen);
		if (texts.isEmpty())
			texts.add("(no text)");
		System.out.println("Screen " + n + ": " + screen.getClass().getSimpleName() + " -> " + file + "\n  " + String.join("\n  ", texts));
	}
}

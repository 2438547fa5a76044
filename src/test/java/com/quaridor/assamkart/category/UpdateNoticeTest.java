/*
 * Checks that a newer edition of a downloaded book is announced at the next sign-in, and that
 * Update Now downloads it again. The test records an older download time under the bookdate
 * setting and publishes book 1 with a later time. It signs in through the login screen and opens
 * the library detail, which shows the notice. Pressing the notice's positive button goes through
 * DownloadTest.downloadToRead, and afterwards the recorded time must be later than the publish
 * time.
 */
package com.quaridor.assamkart.category;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Environment;
import android.widget.EditText;
import android.widget.TextView;

import com.quaridor.assamkart.Catalogue;
import com.quaridor.assamkart.books.AKBookDate;
import com.quaridor.assamkart.host.AppTestRunner;
import com.quaridor.assamkart.store.Store;
import com.quaridor.assamkart.ui.AKApplication;
import com.quaridor.assamkart.ui.AKLoginScreen;
import com.quaridor.assamkart.ui.R;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(AppTestRunner.class)
public class UpdateNoticeTest {

	@Test
	public void aNewerEditionIsAnnouncedAndUpdateNowDownloadsIt() throws Exception {
		Store store = Catalogue.signedIn();
		AKApplication app = Catalogue.app();
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		store.grantPurchase("reader", 1);
		// Gives the store's copy of book 1 a publish time later than the download time recorded
		// below.
		store.publish(1, "2020-06-01 08:00:00");
		// An empty file is enough to make book 1 count as downloaded.
		new File(Environment.getExternalStorageDirectory(), "Assamkart/reader_1.akr").createNewFile();
		AKBookDate downloaded = new AKBookDate();
		downloaded.getBookDateMap().put(1, format.parse("2020-05-01 08:00:00"));
		app.WriteSettings("bookdate", downloaded);

		AKLoginScreen login = Robolectric.buildActivity(AKLoginScreen.class).setup().get();
		((EditText) login.findViewById(R.id.usernameEditText)).setText("reader");
		((EditText) login.findViewById(R.id.passwordEditText)).setText("secret");
		login.findViewById(R.id.loginButton).performClick();
		// The wait ends when the login screen finishes, so the update check has run before the
		// library opens.
		Catalogue.idleUntil(() -> login.isFinishing());

		AKSubBookDetailView detail = DownloadTest.library(1);
		AlertDialog notice = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("This book has been updated recently....Please update it to get the latest one!",
				shadowOf(notice).getMessage().toString());
		// The notice's Update Now button acts as the tap, and the library's Buy button is the one
		// watched for Read.
		DownloadTest.downloadToRead(notice.getButton(DialogInterface.BUTTON_POSITIVE)::performClick, (TextView) detail.findViewById(R.id.secDetailBuyButton));

		Date recorded = ((AKBookDate) app.ReadSettings("bookdate")).getBookDateMap().get(1);
		// The download must overwrite the recorded time with a time later than the publish time.
		assertTrue(recorded.after(format.parse("2020-06-01 08:00:00")));
	}
}

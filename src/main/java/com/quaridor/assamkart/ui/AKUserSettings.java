/*
 * A device deregistration runs as a background task: a progress dialog while the username and
 * device id are posted form-encoded to the store, then the answer is handled on the main thread.
 * Only the exact answer "true" erases and logs out; no answer and any other answer each show their
 * own toast.
 */
package com.quaridor.assamkart.ui;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Environment;
import android.widget.Toast;

import com.quaridor.assamkart.parser.AKJSONRequest;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * Frees this device from the user's account on the store; on success the user's downloaded books
 * are erased and the user is logged out.
 */
public class AKUserSettings {

	private Context context;
	private AKApplication myApp;

	public AKUserSettings(Context context) {
		this.context = context;
		this.myApp = (AKApplication) context.getApplicationContext();
	}

	public void executeDeviceDereg() {
		new AsyncDeviceDereg().execute();
	}

	private class AsyncDeviceDereg extends AsyncTask<Void, Void, String> {

		private ProgressDialog pDialog;
		/**
		 * Read once when the task is built, so the same name is sent and used to match files even
		 * if the login changes meanwhile.
		 */
		private String userName = myApp.getUserLoginData().getUserName();

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			pDialog = ProgressDialog.show(context, "ASSAMKART", "Deregistering your device...");
		}

		@Override
		protected String doInBackground(Void... params) {
			String param = null;
			try {
				param = "username=" + URLEncoder.encode(userName, "UTF-8")
						+ "&deviceid=" + URLEncoder.encode(myApp.getDeviceID(), "UTF-8");
			} catch (UnsupportedEncodingException e) {
			}
			return new AKJSONRequest(context).RequestWithHttpUrlConn("https://bookstore.example/deregister-device", param);
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			pDialog.dismiss();
			if (result == null) {
				Toast.makeText(context, "Server not responding...Please try again later!!", Toast.LENGTH_SHORT).show();
			} else if (result.equals("true")) {
				File[] books = new File(Environment.getExternalStorageDirectory() + "/Assamkart").listFiles();
				// listFiles gives null when the folder is missing, and then nothing is deleted.
				if (books != null) {
					for (File book : books) {
						// Only this user's files go: for user "reader", "reader_12.akr" is deleted
						// while "other_12.akr" and "reader_12.txt" stay.
						if (book.getName().startsWith(userName + "_") && book.getName().endsWith(".akr"))
							book.delete();
					}
				}
				// Logout comes after the erasing, so it runs only on the "true" answer.
				myApp.logoutUser(context);
			} else {
				Toast.makeText(context, "Device deregistration failed...Please try again later!", Toast.LENGTH_SHORT).show();
			}
		}
	}
}

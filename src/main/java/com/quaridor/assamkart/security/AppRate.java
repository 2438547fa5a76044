/*
 * Each init counts the launch and stamps the first launch time once in shared preferences, then
 * either shows the rating dialog or calls finishActivePages at once. Every way out of the dialog
 * (either button, Later or a cancel) dismisses it, so finishActivePages runs exactly once on
 * either path. Call setMinDaysUntilPrompt before init, since init reads the delay.
 */
package com.quaridor.assamkart.security;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

import com.quaridor.assamkart.ui.AKApplication;

/**
 * Asks the user to rate the app on its market page: from the settings menu at once, otherwise
 * once the given days have passed since the first launch and the user has not declined. However
 * it ends, AKApplication.finishActivePages decides what closes next.
 */
public class AppRate {

	/**
	 * 24 × 60 × 60 × 1000 = 86,400,000 ms.
	 */
	private static final long DAY_IN_MILLIS = 24L * 60 * 60 * 1000;

	private Activity activity;
	private SharedPreferences prefs;
	/**
	 * With the default of 0 the prompt is due on the very first launch unless the user has
	 * declined.
	 */
	private long minDaysUntilPrompt = 0;

	public AppRate(Activity activity) {
		this.activity = activity;
		this.prefs = activity.getSharedPreferences(PrefsContract.SHARED_PREFS_NAME, 0);
	}

	public AppRate setMinDaysUntilPrompt(long minDaysUntilPrompt) {
		this.minDaysUntilPrompt = minDaysUntilPrompt;
		return this;
	}

	public void init() {
		SharedPreferences.Editor editor = prefs.edit();
		editor.putLong(PrefsContract.PREF_LAUNCH_COUNT, prefs.getLong(PrefsContract.PREF_LAUNCH_COUNT, 0) + 1);
		long firstLaunch = prefs.getLong(PrefsContract.PREF_DATE_FIRST_LAUNCH, 0);
		// A stored 0 means no first launch was recorded, so this launch becomes the first and
		// later launches keep it.
		if (firstLaunch == 0) {
			firstLaunch = System.currentTimeMillis();
			editor.putLong(PrefsContract.PREF_DATE_FIRST_LAUNCH, firstLaunch);
		}
		// Committed before the check below, which reads the flag back from prefs.
		editor.commit();

		AKApplication app = (AKApplication) activity.getApplication();
		// Example: with 3 days and a first launch at T, the prompt is due once the clock reaches T
		// + 259,200,000 ms.
		boolean due = !prefs.getBoolean(PrefsContract.PREF_DONT_SHOW_AGAIN, false)
				&& System.currentTimeMillis() >= firstLaunch + minDaysUntilPrompt * DAY_IN_MILLIS;
		// A request from settings shows the dialog even after "No thanks" or before the delay has
		// passed.
		if (app.isRateFromSettings() || due) {
			showRateDialog(app);
		} else {
			app.finishActivePages(activity);
		}
	}

	private void showRateDialog(final AKApplication app) {
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setTitle("Rate the App");
		builder.setMessage("If you enjoy this app, please take a moment to rate it. Thank you for your support!");
		builder.setPositiveButton("Rate now", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				activity.startActivity(new Intent(Intent.ACTION_VIEW,
						Uri.parse("market://details?id=" + activity.getPackageName())));
				stopAsking();
			}
		});
		// Later stores nothing, so the next init asks again.
		builder.setNeutralButton("Later", null);
		builder.setNegativeButton("No thanks", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				stopAsking();
			}
		});
		builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
			public void onDismiss(DialogInterface dialog) {
				app.finishActivePages(activity);
			}
		});
		builder.create().show();
	}

	private void stopAsking() {
		prefs.edit().putBoolean(PrefsContract.PREF_DONT_SHOW_AGAIN, true).commit();
	}
}

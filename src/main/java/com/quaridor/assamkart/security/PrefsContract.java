/*
 * Defines the SharedPreferences file name and the keys stored in it: a launch counter, the first
 * launch date, a do-not-show-again flag and two crash-related flags.
 */
package com.quaridor.assamkart.security;

public class PrefsContract
{

	
	public final static String SHARED_PREFS_NAME="apprate_prefs";
	
	/**
	 * Number of app launches
	 */
	
	public final static String PREF_LAUNCH_COUNT="launch_count";
	
	/**
	 * First time date of launch
	 */
	public static final String PREF_DATE_FIRST_LAUNCH = "date_firstlaunch";
	
	
	public static final String PREF_DONT_SHOW_AGAIN="dont_show_again";
	
	public static final String PREF_APP_HAS_CRASHED="pref_app_has_crashed";
	public static final String PREF_DONT_SHOW_IF_CRASHED="pref_dont_show_if_crashed";

}

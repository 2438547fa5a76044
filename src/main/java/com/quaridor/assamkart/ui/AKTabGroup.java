/*
 * Tab host activity that stores the TAB_ID extra, when present, in the application and opens the
 * shelf view as its first child, keyed "shelfview".
 */
package com.quaridor.assamkart.ui;

import android.app.Application;
import android.content.Intent;
import android.os.Bundle;


public class AKTabGroup extends TabGroupActivity
{
	Application myApp;
	int tabID;

	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		myApp = getApplication();
		
		Intent i = new Intent(this, AKBookShelfView.class);
		Bundle extras = getIntent().getExtras();
		
		if(extras != null)
		{
			tabID = extras.getInt("TAB_ID");
			((AKApplication)getApplication()).setTabID(tabID);
		}
		startChildActivity("shelfview", i);
	}
}

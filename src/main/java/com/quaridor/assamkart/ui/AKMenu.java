/*
 * Activity that supplies an options menu. It inflates menu_main and maps each item to an action:
 * logout through the application, opening AKAbtDetails with a tag string naming the page, or
 * device deregistration behind a network check and a confirmation dialog. infoDialog offers the
 * same four pages as a list.
 */
package com.quaridor.assamkart.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;

public class AKMenu extends Activity {
	
	/**
	 * Order matters: infoDialog maps list positions 0 to 3 to tags in this same order, and the
	 * strings equal the tags sent to AKAbtDetails.
	 */
	String[] info={"User Guide","Credits & CopyRights","EULA","About Us"};
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.menu_main, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		Intent optionIntent;
		// Handle item selection
		switch (item.getItemId()) {
		case R.id.info:
			
			break;
		// Logout is delegated to the application, which receives this activity.
		case R.id.logout:
			((AKApplication) getApplication()).logoutUser(this);
			break;
		case R.id.userguide:
			 optionIntent=new Intent(AKMenu.this, AKAbtDetails.class);
			 optionIntent.putExtra("tag", "User Guide");
			 startActivity(optionIntent);
			
			break;
		case R.id.credits:
			optionIntent=new Intent(AKMenu.this, AKAbtDetails.class);
			optionIntent.putExtra("tag", "Credits & CopyRights");
			 startActivity(optionIntent);
			
			break;
		case R.id.aboutus:
			optionIntent=new Intent(AKMenu.this, AKAbtDetails.class);
			optionIntent.putExtra("tag", "About Us");
			 startActivity(optionIntent);
			
			break;
		case R.id.eula:
			optionIntent=new Intent(AKMenu.this, AKAbtDetails.class);
			optionIntent.putExtra("tag", "EULA");
			 startActivity(optionIntent);
			
			break;
		case R.id.settings:
			break;
		// Without a network only a toast is shown and no confirmation dialog appears.
		case R.id.deregister:
			if(((AKApplication) getApplication()).isNetworkAvailable())
				userConfirmationDialog();
			else
				Toast.makeText(AKMenu.this, "Internet connectivity not available!", Toast.LENGTH_SHORT).show();
			break;
		}
		// Returns true for every item, including ids no case matches, so the selection is always
		// reported as handled.
		return true;
	}
	
	/**
	 * The dialog cannot be dismissed by tapping outside it; only "Yes" goes on to deregistration.
	 */
	public void userConfirmationDialog()
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(AKMenu.this);
		builder.setCancelable(false);
		builder.setMessage("This will erase all your downloaded books. Do you wish to continue?");
		builder.setTitle("ASSAMKART");
		builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {

			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				deRegisterDevice();
			}
		});
		builder.setNegativeButton("No", new DialogInterface.OnClickListener() 
		{

			public void onClick(DialogInterface dialog, int which) 
			{
				dialog.dismiss();
			}
		});
		AlertDialog alert = builder.create();
		alert.show();
	}

	public void deRegisterDevice()
	{
		// A new AKUserSettings bound to this activity is created on each call.
		AKUserSettings userset = new AKUserSettings(AKMenu.this);
		userset.executeDeviceDereg();
	}
	
	public void infoDialog()
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(AKMenu.this);
		builder.setCancelable(true);
		builder.setTitle("Info");
		builder.setItems(info, new DialogInterface.OnClickListener() {
			
			public void onClick(DialogInterface dialog, int item) {
				dialog.dismiss();
				Intent optionIntent;
				// Positions follow the info array, so item 2 opens the "EULA" page.
				switch (item) {
				case 0:
					 optionIntent=new Intent(AKMenu.this, AKAbtDetails.class);
					 optionIntent.putExtra("tag", "User Guide");
					 startActivity(optionIntent);
					break;
				case 1:
					optionIntent=new Intent(AKMenu.this, AKAbtDetails.class);
					optionIntent.putExtra("tag", "Credits & CopyRights");
					 startActivity(optionIntent);
					break;
				case 2:
					optionIntent=new Intent(AKMenu.this, AKAbtDetails.class);
					optionIntent.putExtra("tag", "EULA");
					 startActivity(optionIntent);
					break;
				case 3:
					optionIntent=new Intent(AKMenu.this, AKAbtDetails.class);
					optionIntent.putExtra("tag", "About Us");
					 startActivity(optionIntent);
					break;
				}
			}
		});
		AlertDialog alert = builder.create();
		alert.show();
	}
}

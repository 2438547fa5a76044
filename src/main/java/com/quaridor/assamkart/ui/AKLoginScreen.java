/*
 * Logs a user in either against the server or, when offline, against credentials saved by an
 * earlier login, and then opens the home screen. The login click handler stores both fields in
 * userName and passWord, rejects empty input, and takes the online path when the application
 * reports a network. Offline it falls back to the saved user data, but only when category data is
 * already cached. The online path shows a progress dialog and runs AsyncLoginTask: onPreExecute
 * encrypts the credentials on the UI thread, doInBackground posts them with retries, and
 * onPostExecute acts on the exact reply string.
 */
package com.quaridor.assamkart.ui;

import android.app.Activity;
import android.app.Application;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.quaridor.assamkart.books.AKBookDate;
import com.quaridor.assamkart.books.AKMainSection;
import com.quaridor.assamkart.books.AKUserLibraryFunc;
import com.quaridor.assamkart.parser.AKJSONRequest;
import com.quaridor.assamkart.parser.AKUserData;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class AKLoginScreen extends Activity {

	private RelativeLayout loginContainer;
	private EditText usernameEditText;
	private EditText passwordEditText;
	private Button loginButton;
	private Button registerButton;
	private Button fbConnectButton;
	private TextView loginNotifyText;
	private ProgressDialog progressdialog;
	private String userName;
	private String passWord;
	private Application myApp;
	/**
	 * Built when the activity is constructed, with the activity passed in; only doInBackground
	 * uses it, for the login request.
	 */
	private AKJSONRequest request = new AKJSONRequest(this);
	/**
	 * Used only after a successful online login, to fetch metadata for normal users or unpublished
	 * books for admins.
	 */
	private AKUserLibraryFunc metaFunc;

	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.login);

		// Every use casts this to AKApplication, so the application class declared for the app
		// must be that type or a ClassCastException follows.
		myApp = getApplication();
		metaFunc = new AKUserLibraryFunc(this.getApplicationContext());
		
		usernameEditText = (EditText)findViewById(R.id.usernameEditText);
		passwordEditText = (EditText)findViewById(R.id.passwordEditText);
		loginButton = (Button)findViewById(R.id.loginButton);
		loginContainer=(RelativeLayout)findViewById(R.id.loginContainer);

		registerButton=(Button)findViewById(R.id.registerButton);

		// Bottom margins are 4% of the screen width, truncated to int; on a 1080 px wide screen,
		// 1080 * 0.04 = 43.2 gives 43 px.
		RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) usernameEditText.getLayoutParams();
		layoutParams.setMargins(0, 0, 0, (int)(((AKApplication)getApplication()).getScreenWidth()*0.04));
		RelativeLayout.LayoutParams layoutParams1 = (RelativeLayout.LayoutParams) passwordEditText.getLayoutParams();
		layoutParams1.setMargins(0, 0, 0, (int)(((AKApplication)getApplication()).getScreenWidth()*0.04));
		RelativeLayout.LayoutParams layoutParams2 = (RelativeLayout.LayoutParams) loginButton.getLayoutParams();
		layoutParams2.setMargins(0, 0, 0, (int)(((AKApplication)getApplication()).getScreenWidth()*0.04));

		// Widths are 70% of the screen width and the two button heights are 6% of the screen
		// height; a 1920 px tall screen gives 115 px.
		usernameEditText.getLayoutParams().width = (int)(((AKApplication)getApplication()).getScreenWidth()*0.7);
		passwordEditText.getLayoutParams().width = (int)(((AKApplication)getApplication()).getScreenWidth()*0.7);
		loginButton.getLayoutParams().width = (int)(((AKApplication)getApplication()).getScreenWidth()*0.7);
		loginButton.getLayoutParams().height = (int)(((AKApplication)getApplication()).getScreenHeight()*0.06);
		registerButton.getLayoutParams().width = (int)(((AKApplication)getApplication()).getScreenWidth()*0.7);
		registerButton.getLayoutParams().height = (int)(((AKApplication)getApplication()).getScreenHeight()*0.06);

		loginButton.setOnClickListener(new Button.OnClickListener() 
		{
			public void onClick(View v) 
			{
				// Kept in fields rather than locals because the offline check and the async task
				// both read these same values later.
				userName=usernameEditText.getText().toString();
				passWord=passwordEditText.getText().toString();

				if(!userName.equals("")&&!passWord.equals(""))
				{					
					if(((AKApplication) myApp).isNetworkAvailable() == true)
					{
						authenticateUser();
					}
					else
					{
						// A null category list means nothing has been cached yet, so the user sees
						// the same message as for no connection.
						if(((AKApplication)myApp).getAllCategories() == null)
						{
							Toast.makeText(AKLoginScreen.this, "Internet access is not available. Please connect to the internet", Toast.LENGTH_SHORT).show();
						}
						else
						{
							offlineUserAuthentication();
						}
					}
				}
				else
				{
					Toast.makeText(AKLoginScreen.this, "All fields are mandatory", Toast.LENGTH_SHORT).show();
				}
			}
		});

		registerButton.setOnClickListener(new Button.OnClickListener() 
		{
			public void onClick(View v) 
			{
				goToRegisterPage();
			}
		});	
	}

	/**
	 * The dialog cannot be cancelled, so the screen stays blocked until onPostExecute dismisses it
	 * or the activity is destroyed.
	 */
	public void authenticateUser()
	{
		progressdialog=ProgressDialog.show(this, "AssamKart", "Authenticating user...");
		progressdialog.setCancelable(false);
		new AsyncLoginTask().execute();
	}
	
	public void offlineUserAuthentication()
	{
		// Reads the user data saved under "userdata"; a null result means no earlier login was
		// stored.
		AKUserData offlineUserData = (AKUserData) ((AKApplication)myApp).ReadSettings("userdata");
		
		if(offlineUserData == null)
		{
			Toast.makeText(AKLoginScreen.this, "Internet access is not available. Please connect to the internet", Toast.LENGTH_SHORT).show();
		}
		else
		{
			// Plain string equality against the stored username and password.
			if( userName.equals( offlineUserData.getUserName() ) && passWord.equals( offlineUserData.getPassWord() ) )
			{
				// Clears the logout flag and writes the record back under the same key, then hands
				// it to the application as the current user.
				offlineUserData.setLogout(false);
				((AKApplication) myApp).setUserLoginData(offlineUserData);
				((AKApplication)myApp).WriteSettings("userdata", offlineUserData);
				((AKApplication) myApp).goToHome(AKLoginScreen.this);
			}
			else
			{
				Toast.makeText(AKLoginScreen.this, "You have provided invalid credentials", Toast.LENGTH_SHORT).show();
			}
		}
	}

	public void goToRegisterPage()
	{
		Intent registerIntent = new Intent(AKLoginScreen.this, AKRegisterScreen.class);
		startActivity(registerIntent);
	}

	@Override
	protected void onDestroy() 
	{
		super.onDestroy();
		// Dismissing here keeps the dialog from outliving the activity's window.
		if (progressdialog != null) 
		{
			progressdialog.dismiss();
		} 
	}

	/**
	 * Returns the raw server reply as a string, or null or empty when no attempt got an answer.
	 */
	private class AsyncLoginTask extends AsyncTask<Void, Void, String> 
	{
		String encUserName;
		String encPassword;
		String secKey;

		protected void onPreExecute() 
		{
			super.onPreExecute();

			// A new 24-character key is made for each login attempt; both credentials are
			// encrypted with it and the same key is also sent as the skey parameter.
			secKey = ((AKApplication)getApplication()).randomString(24);

			encUserName = ((AKApplication)myApp).encryptData(userName, secKey);
			encPassword = ((AKApplication)myApp).encryptData(passWord, secKey);
			
			// Replaces any user metadata the application holds with a new AKMainSection before the
			// server is asked.
			AKMainSection metadata = new AKMainSection();
			((AKApplication)myApp).setUserMetaData(metadata);			

			AKBookDate bookdate = new AKBookDate();

			// Writes a default bookdate setting only when bookdate.gmm is absent from the files
			// directory, so an existing one is left alone.
			File file = new File(getFilesDir().toString() + "/" + "bookdate.gmm");
			if(!file.exists())
				((AKApplication) myApp).WriteSettings("bookdate", bookdate);
		}

		protected String doInBackground(Void... params)
		{
			int i = 0;
			String reply = null;
			String input = null;
			try 
			{
				// Builds a form-encoded body. Each value is URL-encoded as UTF-8, and version is
				// always the constant 2.
				input = "username="+URLEncoder.encode(encUserName, "UTF-8")
						+ "&password="+URLEncoder.encode(encPassword, "UTF-8")
						+ "&deviceid="+URLEncoder.encode(((AKApplication) myApp).getDeviceID(), "UTF-8")
						+ "&dname="+URLEncoder.encode(((AKApplication) myApp).getDeviceName(), "UTF-8")
						+ "&dversion="+URLEncoder.encode(((AKApplication) myApp).getDevOSVersion(), "UTF-8")
						+ "&skey="+URLEncoder.encode(secKey, "UTF-8")
						+ "&version="+URLEncoder.encode(String.valueOf(2), "UTF-8");
			} 
			catch (UnsupportedEncodingException e1) 
			{
			}

			// up to five attempts until the server gives a non-empty reply
			for (i = 0; i < 5; i++)
			{
				// The attempt number runs from 1 to 5. A null or empty reply triggers the next
				// attempt, and after the fifth such reply it is returned as is.
				reply = request.authenticateUserWithHttpUrlConn("https://ebookshop.example/login2", input, i+1);

				if(reply!=null && !reply.equals(""))
				{
					break;
				}
			}

			return reply;
		}

		protected void onPostExecute(String result) 
		{
			super.onPostExecute(result);

			try
			{
				// A null or empty result, meaning every attempt failed, falls to the "Server not
				// responding" branch below.
				if(result !=null && !result.equals("")) 
				{
					// Replies are matched by exact text except device_error, which is a prefix
					// match; any reply matching none of them is treated as user metadata in the
					// final branch.
					if(result.equals("false")) 
					{
						progressdialog.dismiss();
						Toast.makeText(AKLoginScreen.this , "You have provided invalid credentials", Toast.LENGTH_SHORT).show();
					}			
					else if(result.equals("login"))
					{
						// The literal reply "login" is stored as the status, and the credentials
						// are saved with the admin flag false.
						progressdialog.dismiss();

						((AKApplication) myApp).writeLoginStatusToFile(result, "loginstatus.txt");
						((AKApplication) myApp).saveUserLoginData(userName, passWord, false);
						metaFunc.fetchMetadataFromServer();
						((AKApplication) myApp).goToHome(AKLoginScreen.this);
					}
					else if(result.startsWith("device_error"))
					{
						// The user name follows the first colon: "device_error:reader1" gives
						// "reader1", while "device_error" or "device_error:" gives one part and so
						// an empty name.
						String[] parts = result.split(":");
						String username = parts.length > 1 ? parts[1] : null;
						
						if(username != null && username.length() > 0)
						{}
						else
						{
							username = "";
						}
						progressdialog.dismiss();
						Toast.makeText(AKLoginScreen.this, "This device is already registered for user - "+username, Toast.LENGTH_SHORT).show();
					}
					else if(result.equals("admin"))
					{
						((AKApplication) myApp).writeLoginStatusToFile(result, "loginstatus.txt");
						((AKApplication) myApp).saveUserLoginData(userName, passWord, true);
						((AKApplication) myApp).setAdmin(true);
						// Admins get unpublished books rather than the regular metadata; their
						// credentials were saved above with the admin flag true.
						metaFunc.fetchUnpublishedBooks();
						((AKApplication) myApp).goToHome(AKLoginScreen.this);
					}
					else if(result.equals("3_devices_exceeded"))
					{
						progressdialog.dismiss();
						Toast.makeText(AKLoginScreen.this , "You have already reached your quota of 3 devices", Toast.LENGTH_SHORT).show();
					}
					else if(result.equals("upgrade"))
					{
						progressdialog.dismiss();
						Toast.makeText(AKLoginScreen.this , "Please upgrade Assamkart application", Toast.LENGTH_SHORT).show();
					}
					else if(result.equals("contact_admin"))
					{
						progressdialog.dismiss();
						Toast.makeText(AKLoginScreen.this , "Please contact Assamkart administrator", Toast.LENGTH_SHORT).show();
					}
					else															// any other reply carries the user's metadata
					{
						// Stores the status "success" instead of the reply text, and passes the
						// reply itself to retrieveUserMetaData to parse.
						progressdialog.dismiss();

						((AKApplication) myApp).writeLoginStatusToFile("success", "loginstatus.txt");
						((AKApplication) myApp).saveUserLoginData(userName, passWord, false);
						((AKApplication) myApp).retrieveUserMetaData(result);
						metaFunc.fetchMetadataFromServer();
						((AKApplication) myApp).goToHome(AKLoginScreen.this);						
					}
				}
				else
				{
					progressdialog.dismiss();
					Toast.makeText(AKLoginScreen.this , "Server not responding...Please try again later!!", Toast.LENGTH_SHORT).show();
				}
			}
			catch(Exception ex)
			{
				((AKApplication) myApp).showCloseAlert(AKLoginScreen.this, "Error in connection. Please try again!", "Connection Error");
			}
		}
	}
}

/*
 * Splash activity that stores screen size and device identity in the application object, loads the
 * book lists from cached files or the server, and after a five-second pause sends the user to the
 * login screen or the home screen. Startup runs onCreate, then AsyncLoadBooks in the background;
 * its onPostExecute starts a worker thread for the remaining lists and schedules the delayed
 * routing message. goToLogin then picks the login screen, a blocking login task that opens home
 * when it ends, or home at once while a login thread posts its outcome to loginActivityHandler.
 * The threads, the task and both handlers share data, loginResponse and threads, and a back press
 * stops the task, the threads and the pending routing message.
 */
package com.quaridor.assamkart.ui;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.view.Window;

import com.quaridor.assamkart.books.AKMainSection;
import com.quaridor.assamkart.books.AKUserLibraryFunc;
import com.quaridor.assamkart.category.BookCategory;
import com.quaridor.assamkart.parser.AKJSONRequest;
import com.quaridor.assamkart.parser.AKUserData;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Calendar;

public class AKSplashScreen extends Activity
{
	/**
	 * Saved login record read from the "userdata" setting; it can be null, and the routing code
	 * checks for that before using it.
	 */
	private AKUserData data;
	/**
	 * Set when categories.gmm is missing from the internal files directory; it forces the login
	 * screen and, when offline, stops startup.
	 */
	private boolean firstInstallation = false;
	/**
	 * Scratch path that AsyncLoadBooks overwrites four times, so after loading it holds the
	 * freebooks.gmm path.
	 */
	private String filename = null;											
	private File fileHome = null;
	private AKUserLibraryFunc metaFunc;
	private Application myApp;
	/**
	 * Written by the login thread before it posts its message, so loginActivityHandler reads the
	 * value that goes with that message.
	 */
	private String loginResponse = null;
	private AsyncLoadBooks loadBooks;
	AKJSONRequest request;
	/**
	 * Every worker thread started here is added so onBackPressed can interrupt it.
	 */
	private ArrayList<Thread> threads = new ArrayList<Thread>();
	// Holds the delayed move to the login or home screen, which back cancels.
	private Handler handler;
	/**
	 * Codes that doThreadedBackgroundLogin posts to loginActivityHandler; they only need to differ
	 * from one another.
	 */
	public final static int MESSAGE_LOGIN_SUCCESS = 1000, MESSAGE_LOGIN_FAILED = 2000, MESSAGE_LOGIN_ADMIN = 3000, MESSAGE_LOGIN_NOBOOKS = 4000;

	/* Called when the activity is first created. */

	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		// Android requires requestFeature before setContentView and throws if the order is
		// reversed.
		getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.welcome);
		
		request = new AKJSONRequest(this);
		loadBooks = new AsyncLoadBooks();
		myApp = getApplication();
		
		DisplayMetrics displaymetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
        ((AKApplication)myApp).setScreenDimensions(displaymetrics.widthPixels, displaymetrics.heightPixels);

        // Creates a single-level app folder on external storage if it is not there yet.
        File appDir = new File(Environment.getExternalStorageDirectory() + "/Assamkart");
        if(!appDir.exists())
			appDir.mkdir();

		// The presence of the cached categories file is taken to mean the app has run before.
		filename = getFilesDir().toString() + "/categories.gmm";
		fileHome = new File(filename);
		if(!fileHome.exists())
			firstInstallation = true;
		metaFunc = new AKUserLibraryFunc(getApplicationContext());
		
		data = (AKUserData) ((AKApplication) myApp).ReadSettings("userdata");
		
		((AKApplication)myApp).setUserLoginData(data);

		// The device ID stored in the application is ANDROID_ID and the Wi-Fi MAC address joined
		// by "/", as in "id/mac".
		WifiManager wm = (WifiManager)this.getSystemService(Context.WIFI_SERVICE);
		String wlanMacAddress = wm.getConnectionInfo().getMacAddress();
		String devID = Settings.Secure.getString(getBaseContext().getContentResolver(), Settings.Secure.ANDROID_ID);
		String devIdString = devID + "/" + wlanMacAddress;
		((AKApplication) myApp).setDeviceID(devIdString);
		((AKApplication) myApp).setDeviceName(Build.MODEL);
		((AKApplication) myApp).setDevOSVersion(Build.VERSION.RELEASE);
		
		
		// Without network on a first install only an alert is shown and loading never starts; with
		// the cache present the load task runs even offline and reads the files.
		if(!((AKApplication) myApp).isNetworkAvailable() && firstInstallation)
			((AKApplication) myApp).showAlert("No internet Connection!!", this);
		else
			loadBooks.execute();
	}
	
	/**
	 * For categories, all books, lendable books and free books in turn, a non-empty cached copy
	 * wins; otherwise the list is fetched and cached only when non-empty, so an empty fetch leaves
	 * nothing stored and the next start fetches again.
	 */
	public void getDetailsFromServer1()
	{
		BookCategory bookCategory = (BookCategory)((AKApplication) myApp).ReadSettings("categories");
		if(bookCategory != null && bookCategory.getCount()>0)
			((AKApplication) myApp).setBookCategory(bookCategory);
		else
		{
			((AKApplication) myApp).retrieveBookCategories();
			if(((AKApplication) myApp).getAllCategories() != null && ((AKApplication) myApp).getAllCategories().getCount() > 0)
				((AKApplication) myApp).WriteSettings("categories", ((AKApplication) myApp).getAllCategories());
		}
		
		AKMainSection allBooks = (AKMainSection)((AKApplication) myApp).ReadSettings("allbooks");
		if(allBooks != null && allBooks.getBookCount()>0)
			((AKApplication) myApp).setAllBooks(allBooks);
		else
		{
			((AKApplication) myApp).retrieveAllBooks();
			if(((AKApplication) myApp).getAllBooks() != null && ((AKApplication) myApp).getAllBooks().getBookCount()>0)
				((AKApplication) myApp).WriteSettings("allbooks", ((AKApplication) myApp).getAllBooks());
		}
		
		AKMainSection lendableBooks = (AKMainSection)((AKApplication) myApp).ReadSettings("lendableBooks");
		if(lendableBooks != null && lendableBooks.getBookCount()>0)
			((AKApplication) myApp).setLendableBooks(lendableBooks);
		else
		{
			((AKApplication) myApp).retrieveLendableBooks();
			if(((AKApplication) myApp).getLendableBooks() != null && ((AKApplication) myApp).getLendableBooks().getBookCount()>0)
				((AKApplication) myApp).WriteSettings("lendableBooks", ((AKApplication) myApp).getLendableBooks());
		}
		
		AKMainSection freeBooks = (AKMainSection)((AKApplication) myApp).ReadSettings("freebooks");
		if(freeBooks != null && freeBooks.getBookCount()>0)
			((AKApplication) myApp).setFreeBooks(freeBooks);
		else
		{
			((AKApplication) myApp).retrieveFreeBooks();
			if(((AKApplication) myApp).getfreeBooks() != null && ((AKApplication) myApp).getfreeBooks().getBookCount()>0)
				((AKApplication) myApp).WriteSettings("freebooks", ((AKApplication) myApp).getfreeBooks());
		}
	}
	
	/**
	 * Best and recent lists are always fetched, never read from the cache first, and written only
	 * when non-empty.
	 */
	public void getDetailsFromServer2()
	{
		((AKApplication) myApp).retrieveBestBooks();
		if(((AKApplication) myApp).getBestBooks() != null && ((AKApplication) myApp).getBestBooks().getBookCount()>0)
			((AKApplication) myApp).WriteSettings("bestbooks", ((AKApplication) myApp).getBestBooks());
		
		((AKApplication) myApp).retrieveRecentBooks();
		if(((AKApplication) myApp).getRecentBooks() != null && ((AKApplication) myApp).getRecentBooks().getBookCount()>0)
			((AKApplication) myApp).WriteSettings("recentbooks", ((AKApplication) myApp).getRecentBooks());
	}
	
	/**
	 * Runs on its own thread after AsyncLoadBooks has finished, so the category and book lists
	 * that seperateCategories needs are already set when it runs.
	 */
	public void doThreadedretrieveFiles()
	{
		Thread retFileThread = new Thread(new Runnable() 
		{   
			public void run() 
			{
				getDetailsFromServer2();
				if(((AKApplication) myApp).getAllCategories() != null && ((AKApplication) myApp).getAllBooks() != null)
					seperateCategories();
				((AKApplication) myApp).retrieveBookCategories2();
				((AKApplication) myApp).retrieveAllBooks2();
				((AKApplication) myApp).retrieveLendableBooks2();
				((AKApplication) myApp).retrieveFreeBooks2();
				
				if(Thread.interrupted());
			}
		});
		threads.add(retFileThread);
		retFileThread.start();  
	}
	
	public void goToLogin()
	{
		Intent intent;
		
		
		// Short-circuit order matters: checkOfflineDuration, which also updates the last
		// connection time, runs only when this is not a first install.
		if(firstInstallation || !checkOfflineDuration() || data == null || data.isLogout())
		{
			intent = new Intent(this, AKLoginScreen.class);
			startActivity(intent);
			finish();
		}
		else if(firstInstallation && !((AKApplication) myApp).isDetailsReceived())
		{
			((AKApplication) myApp).showAlert("Server not responding...Please try again later!!", this);
		}
		else
		{
			// The status file holds the last background login outcome ("login", "admin", "success"
			// or "false"); null or "false" sends the user to the login screen.
			String fileRes = ((AKApplication)myApp).readLoginStatusFromFile("loginstatus.txt");
			if(fileRes == null || fileRes.equals("false"))
			{
				intent = new Intent(this, AKLoginScreen.class);
				startActivity(intent);
				finish();
			}
			else
			{
				AKMainSection localMeta = (AKMainSection)(((AKApplication)myApp).ReadSettings("mylibrary"));
				// Admins, or users without a cached library, wait for AsyncBackgroundLogin before
				// home opens; other users see home at once from the cache while login runs on a
				// thread.
				if(data.isAdmin() || localMeta == null)
				{
					AsyncBackgroundLogin asyncLogin = new AsyncBackgroundLogin();
					asyncLogin.execute();
				}
				else
				{
					((AKApplication)myApp).setUserMetaData(localMeta);
					((AKApplication) myApp).goToHome(this);
					doThreadedBackgroundLogin();
				}
			}
		}
	}
	
	/**
	 * Returns true only when the last online date is at most 10 days back and the clock is not
	 * earlier than the last recorded connection; integer division truncates, so 10 days 23 hours
	 * counts as 10 and passes.
	 */
	private boolean checkOfflineDuration()
	{
		boolean result = false;
		if(data != null)
		{
			java.util.Calendar lastOnlineDate = data.getLastOnlineDate();
			java.util.Calendar currDate = Calendar.getInstance();
			java.util.Calendar lastConnDate = data.getLastConnDate();
			currDate.setTime(new java.util.Date());
			long diffInDays = (currDate.getTimeInMillis()-lastOnlineDate.getTimeInMillis())/(1000*60*60*24);
			boolean isFraud = false;
			// A current time earlier than the last connection is treated as the clock set back and
			// refuses offline access.
			if(currDate.getTimeInMillis()<lastConnDate.getTimeInMillis())
				isFraud = true;
			if(diffInDays<=10 && !isFraud)
			{
				// Moves the last connection time forward so the next check compares against this
				// moment.
				data.setLastConnDate(currDate);
				result = true;
			}
		}
		return result;
	}

	
	
	/**
	 * Writes each category's books under its ID as the settings key, so category 7 is stored under
	 * "7".
	 */
	public void seperateCategories()
	{
		BookCategory categoryList = ((AKApplication) myApp).getAllCategories();
		for(int i=0;i<categoryList.getCount();i++)
		{
			AKMainSection categoryBooks = getBooksinCategory(categoryList.getCategoryfromList(i).getCategoryID());
			saveBooksinCategory(categoryBooks, String.valueOf(categoryList.getCategoryfromList(i).getCategoryID()));
		}
	}
	public AKMainSection getBooksinCategory(int cID)
	{
		AKMainSection allbooks;
		AKMainSection categoryBooks;
		// Category ID 200 is not filtered from all books; its list comes from populateLendObject,
		// and a non-empty result also replaces the lendable books.
		if(cID != 200)
		{
			categoryBooks = new AKMainSection();
			allbooks = ((AKApplication) myApp).getAllBooks();
			for(int i=0;i<allbooks.getBookCount();i++)
			{
				for(int j=0; j<allbooks.getBook(i).getCatList().size();j++)
				{
					// Category IDs are stored as strings and parsed here; a book listing the same
					// category twice is added twice.
					if(cID == Integer.parseInt(allbooks.getBook(i).getCatList().get(j)))
						categoryBooks.addBook(allbooks.getBook(i));
				}
			}
		}
		else
		{
			categoryBooks = ((AKApplication) myApp).populateLendObject();
			if(categoryBooks.getBookCount()>0)
				((AKApplication) myApp).setLendableBooks(categoryBooks);
		}
		return categoryBooks;
	}

	public void saveBooksinCategory(AKMainSection bookCatg, String cid)
	{
		((AKApplication) myApp).WriteSettings(cid, bookCatg);
	}
	
	private String getPrevLoginStatus()
	{
		String prevStatus = ((AKApplication)myApp).readLoginStatusFromFile("loginstatus.txt");
		// Null or an empty status both become "false".
		if(prevStatus == null || prevStatus.equals(""))
			prevStatus = "false";
		return prevStatus;
	}
	
	
	/**
	 * Maps the server reply to a status file entry and a message: "login" posts NOBOOKS, "admin"
	 * posts ADMIN, any other non-empty reply except "false" is written as "success" and posts
	 * SUCCESS, and null, empty or "false" posts FAILED.
	 */
	public void doThreadedBackgroundLogin()
	{
		Thread loginThread = new Thread(new Runnable() 
		{   
			public void run() 
			{
				loginResponse = loginBackground();
				if(loginResponse != null && !loginResponse.equals("") && !loginResponse.equals("false"))
				{
					if(loginResponse.equals("login"))
					{
						((AKApplication)myApp).writeLoginStatusToFile(loginResponse, "loginstatus.txt");
						Message msg = Message.obtain(loginActivityHandler, MESSAGE_LOGIN_NOBOOKS);
						loginActivityHandler.sendMessage(msg);
					}
					else if(loginResponse.equals("admin"))
					{
						((AKApplication)myApp).writeLoginStatusToFile(loginResponse, "loginstatus.txt");
						Message msg = Message.obtain(loginActivityHandler, MESSAGE_LOGIN_ADMIN);
						loginActivityHandler.sendMessage(msg);
					}
					else
					{	
						((AKApplication)myApp).writeLoginStatusToFile("success", "loginstatus.txt");
						Message msg = Message.obtain(loginActivityHandler, MESSAGE_LOGIN_SUCCESS);
						loginActivityHandler.sendMessage(msg);
					}
					
				}
				else
				{
					((AKApplication)myApp).writeLoginStatusToFile("false", "loginstatus.txt");
					Message msg = Message.obtain(loginActivityHandler, MESSAGE_LOGIN_FAILED);
					loginActivityHandler.sendMessage(msg);
				}
			}
		});
		threads.add(loginThread);
		loginThread.start();  
	}
	/**
	 * Encrypts username and password with a fresh 24-character random key, sends them URL-encoded
	 * with device ID, name, OS version and the key, and retries up to five times, passing attempt
	 * numbers 1 to 5, until a reply is non-null and non-empty.
	 */
	private String loginBackground()
	{
		String encUserName = null;
		String encPassword = null;
		String secKey = null;
		
		if(data != null && data.getUserName().length() != 0 && data.getPassWord().length() != 0)
		{
			secKey = ((AKApplication)getApplication()).randomString(24);
			encUserName = ((AKApplication)myApp).encryptData(data.getUserName(), secKey);
			encPassword = ((AKApplication)myApp).encryptData(data.getPassWord(), secKey);
		}
		// Gives the login flow an empty metadata object when none is loaded yet.
		if(((AKApplication) myApp).getUserMetadata() == null)
		{
			AKMainSection emptyMeta = new AKMainSection();
			((AKApplication)myApp).setUserMetaData(emptyMeta);
		}
		
		// Stays "false" when credentials are missing; after five empty replies the last null or
		// empty reply is returned instead.
		String res = "false";
		if(data != null && data.getUserName().length() != 0 && data.getPassWord().length() != 0)
		{
			String param = null;
			
			try {
				param = "username="+URLEncoder.encode(encUserName , "UTF-8") + "&password="+ URLEncoder.encode(encPassword, "UTF-8")+
						"&deviceid="+URLEncoder.encode(((AKApplication)myApp).getDeviceID(), "UTF-8")+
						"&dname="+URLEncoder.encode(((AKApplication)myApp).getDeviceName(), "UTF-8")+
						"&dversion="+URLEncoder.encode(((AKApplication)myApp).getDevOSVersion(), "UTF-8")+
						"&skey="+ URLEncoder.encode(secKey, "UTF-8");
			} catch (UnsupportedEncodingException e) {
			}
			
			
			for(int i=0;i<5;i++)
			{
				res = request.authenticateUserWithHttpUrlConn("https://bookstore.example/login2", param, i+1);
				if(res == null || res.equals(""))
					continue;
			
				else
					break;
			}
		}
		return res;
	}

	private class AsyncLoadBooks extends AsyncTask<Void, Void, Void>
	{
		@Override
		protected Void doInBackground(Void... params) 
		{
			// All four cache files must exist to load from the cache; otherwise the server is used
			// when online, and with neither the lists stay unset.
			filename = getFilesDir().toString() + "/categories.gmm";
			File categoriesFile = new File(filename);
			
			filename = getFilesDir().toString() + "/allbooks.gmm";
			File allBooksFile = new File(filename);
			
			filename = getFilesDir().toString() + "/lendableBooks.gmm";
			File lendableBooksFile = new File(filename);
			
			filename = getFilesDir().toString() + "/freebooks.gmm";
			File freeBooksFile = new File(filename);
			
			boolean isNetworkAvailable = ((AKApplication) myApp).isNetworkAvailable();
			
			if(categoriesFile.exists() && allBooksFile.exists() && lendableBooksFile.exists() && freeBooksFile.exists())
			{
				((AKApplication) myApp).setBookCategory((BookCategory)((AKApplication) myApp).ReadSettings("categories"));
				((AKApplication) myApp).setAllBooks((AKMainSection)((AKApplication) myApp).ReadSettings("allbooks"));
				AKMainSection lendableBooks = (AKMainSection)((AKApplication) myApp).ReadSettings("lendableBooks");
				((AKApplication) myApp).setLendableBooks(lendableBooks);
				((AKApplication) myApp).setFreeBooks((AKMainSection)((AKApplication) myApp).ReadSettings("freebooks"));
			}
			else if(isNetworkAvailable)
				getDetailsFromServer1();
			
			return null;
		}
		
		@Override
		protected void onPostExecute(Void result) 
		{
			super.onPostExecute(result);
			doThreadedretrieveFiles();
			

			// Created in onPostExecute, so routing runs on the UI thread after the delay.
			handler = new Handler()
			{
				public void handleMessage(Message message)
				{
					// Offline users who have not logged out go straight home, skipping every login
					// check.
					if(!((AKApplication) myApp).isNetworkAvailable() && data != null && !data.isLogout())
						((AKApplication) myApp).goToHome(AKSplashScreen.this);
					else 
						goToLogin();
				}
			};
			
			// The message carries no data; only its arrival after five seconds matters.
			handler.sendMessageDelayed(new Message(), 5000); //5 seconds
		}
	}
	
	/**
	 * Same request as loginBackground, but the key and encryption are made in onPreExecute on the
	 * UI thread, and user metadata is always reset to empty first.
	 */
	public class AsyncBackgroundLogin extends AsyncTask<Void, Void, String>
	{
		String encUserName;
		String encPassword;
		String secKey;
		protected void onPreExecute() 
		{
			super.onPreExecute();
			
			if(data != null && data.getUserName().length() != 0 && data.getPassWord().length() != 0)
			{
				secKey = ((AKApplication)getApplication()).randomString(24);
				encUserName = ((AKApplication)myApp).encryptData(data.getUserName(), secKey);
				encPassword = ((AKApplication)myApp).encryptData(data.getPassWord(), secKey);
			}
			
			AKMainSection emptyMeta = new AKMainSection();
			((AKApplication)myApp).setUserMetaData(emptyMeta);
			
		}
		
		protected String doInBackground(Void... args) 
		{
			if(data != null && data.getUserName().length() != 0 && data.getPassWord().length() != 0)
			{
				String param = null;
				
				try {
					param = "username="+URLEncoder.encode(encUserName , "UTF-8") + "&password="+ URLEncoder.encode(encPassword, "UTF-8")+
							"&deviceid="+URLEncoder.encode(((AKApplication)myApp).getDeviceID(), "UTF-8")+
							"&dname="+URLEncoder.encode(((AKApplication)myApp).getDeviceName(), "UTF-8")+
							"&dversion="+URLEncoder.encode(((AKApplication)myApp).getDevOSVersion(), "UTF-8")+
							"&skey="+ URLEncoder.encode(secKey, "UTF-8");
				} catch (UnsupportedEncodingException e) {
				}
				
				// accept a response only once two consecutive attempts agree
				String res = null;
				String prevRes = null;
				// For replies "x","x" the loop stops at the second attempt, for "x","y","y" at the
				// third; if no two consecutive non-empty replies match, the fifth reply is
				// returned.
				for(int i=0;i<5;i++)
				{
					res = request.authenticateUserWithHttpUrlConn("https://bookstore.example/login2", param, i+1);
					if(res == null || res.equals("") || !res.equals(prevRes))
					{
						prevRes = res;
						continue;
					}
					else
						break;
				}
					
				return res;
			}
			return "false";
		}
		
		protected void onPostExecute(String result) 
		{
			super.onPostExecute(result);
			try
			{
				// A null result opens home, "false" the login screen, "login" and "admin" save the
				// login with the matching admin flag, and any other reply is parsed as user
				// metadata before home opens.
				if(result != null)
				{
					if(result.equals("false"))
					{
						Intent intent = new Intent(AKSplashScreen.this, AKLoginScreen.class);
						startActivity(intent);
						finish();
					}
					else if(result.equals("login"))
					{
						((AKApplication) myApp).saveUserLoginData(data.getUserName(), data.getPassWord(), false);
						metaFunc.fetchMetadataFromServer();
						((AKApplication) myApp).goToHome(AKSplashScreen.this);
					}
					else if(result.equals("admin"))
					{
						((AKApplication) myApp).saveUserLoginData(data.getUserName(), data.getPassWord(), true);
						((AKApplication)myApp).setAdmin(true);
						metaFunc.fetchUnpublishedBooks();
						((AKApplication) myApp).goToHome(AKSplashScreen.this);
					}
					else
					{
						((AKApplication) myApp).saveUserLoginData(data.getUserName(), data.getPassWord(), false);
						((AKApplication) myApp).retrieveUserMetaData(result);
						metaFunc.fetchMetadataFromServer();
						((AKApplication) myApp).goToHome(AKSplashScreen.this);
					}
				}
				else
					((AKApplication) myApp).goToHome(AKSplashScreen.this);
			}
			catch(Exception e)
			{
				((AKApplication)myApp).showCloseAlert(AKSplashScreen.this, "Error in connection. Please try again!", "Connection Error");
			}
		}
	}
	
	/**
	 * Created during field initialisation on the main thread, so messages from the login thread
	 * are handled on the main thread.
	 */
	public Handler loginActivityHandler = new Handler() 
	{
		@Override
		public void handleMessage(Message msg)
		{
			switch (msg.what) 
			{
				case MESSAGE_LOGIN_SUCCESS:
					((AKApplication)myApp).saveUserLoginData(data.getUserName(), data.getPassWord(), false);
					((AKApplication)myApp).retrieveTempMetaData(loginResponse);
					metaFunc.updateOriginalMetadata2();
					metaFunc.fetchMetadataFromServer();
					break;

				case MESSAGE_LOGIN_ADMIN:
					((AKApplication)myApp).saveUserLoginData(data.getUserName(), data.getPassWord(), true);
					((AKApplication)myApp).setAdmin(true);
					metaFunc.fetchUnpublishedBooks();
					break;

				// Nothing to do: home is already open from the cached library.
				case MESSAGE_LOGIN_FAILED:				
					break;

				case MESSAGE_LOGIN_NOBOOKS:
					((AKApplication)myApp).saveUserLoginData(data.getUserName(), data.getPassWord(), false);
					metaFunc.fetchMetadataFromServer();
					break;
			}
		}
	};
	
	@Override
	public void onBackPressed() 
	{
		super.onBackPressed();
		finish();
		// Cancels loading, interrupts workers and drops the pending routing message so no screen
		// starts after this activity finishes.
		if(!loadBooks.isCancelled())
			loadBooks.cancel(true);
		for(Thread thread : threads)
			thread.interrupt();
		if(handler != null)
			handler.removeCallbacksAndMessages(null);
	}
	
	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		System.gc();
	}
}

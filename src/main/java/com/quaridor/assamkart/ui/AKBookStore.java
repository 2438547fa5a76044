/*
 * Runs the store's home screen: a tab host with four tabs, each running AKTabGroup with a TAB_ID
 * extra, under a header that a ViewSwitcher flips between a button bar and a search field.
 * Handlers pass their results through the shared AKApplication object, such as the search result,
 * the categorized books, a category flag string and the current tab id, and then start
 * AKSubBookShelfView. Most actions first check isNetworkAvailable and call showOffline instead
 * when there is no connection. onCreate must look up every view before sizing the header, and
 * create each QuickAction before filling it.
 */
package com.quaridor.assamkart.ui;

import android.app.AlertDialog;
import android.app.TabActivity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TabHost;
import android.widget.TabHost.OnTabChangeListener;
import android.widget.TabHost.TabSpec;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;
import android.widget.Toast;
import android.widget.ViewSwitcher;

import com.quaridor.assamkart.books.AKMainSection;
import com.quaridor.assamkart.category.AKSubBookShelfView;
import com.quaridor.assamkart.category.ActionItem;
import com.quaridor.assamkart.category.BookCategory;
import com.quaridor.assamkart.category.QuickAction;
import com.quaridor.assamkart.security.AppRate;

/**
 * Home screen of AssamKart. 
 *
 */

public class AKBookStore extends TabActivity {
	private ImageButton searchButton;
	private ImageButton optionsButton;
	private ImageButton myLibraryButton;
	private ImageView assamKartImageView;
	private ImageButton categoriesButton;
	private ImageButton goSearchButton;
	private ImageButton cancelButton;
	private TabHost tabHost;
	private RelativeLayout headerContainer;
	private RelativeLayout headerContainer2;
	private EditText searchText;
	/**
	 * Holds the normal header and the search bar; searchModeOn and searchModeOff flip it with
	 * showNext and showPrevious.
	 */
	private ViewSwitcher topBarSwitcher;
	/**
	 * Starts false and tracks which header is showing, so repeated on or off calls flip the
	 * switcher at most once.
	 */
	private boolean isSearchMode;
	/**
	 * Tab ids passed to AKTabGroup as the TAB_ID extra and stored through setTabID when the user
	 * changes tab.
	 */
	private final static int ALL_ID = 1;
	private final static int BEST_ID = 2;
	private final static int RECENT_ID = 3;
	private final static int FREE_ID = 4;
	
	/**
	 * Popup menus created in onCreate; settingsMenu uses the action ids below and categoryMenu
	 * uses category ids.
	 */
	QuickAction settingsMenu;
	QuickAction categoryMenu;
	
	/**
	 * Declared final with constant initializers, which lets them serve as case labels in the
	 * settings switch. Each popup has its own listener, so these only need to differ from each
	 * other.
	 */
	private final int userSettingsID = 100;
	private final int LogoutID = 110;
	private final int infoID = 120;
	private final int rateID = 130;

	// optionslist menu items
	private String[] userSettingsMenu = { "Deregister your device",};

	//Info menu items
	String[] info ={"User Guide", "Credits & CopyRights", "EULA", "About Us"};
	
	/**
	 * Lays out the screen, builds the popups and tabs, and wires every listener before registering
	 * this activity as the home context.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Must run before setContentView, because the window rejects feature requests once content
		// has been added.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.bookstore2);

		headerContainer = (RelativeLayout) findViewById(R.id.headerContainer);
		headerContainer2 = (RelativeLayout) findViewById(R.id.headerContainer2);
		categoriesButton = (ImageButton) findViewById(R.id.categoryButton);
		searchButton = (ImageButton) findViewById(R.id.searchRequestButton);
		myLibraryButton = (ImageButton) findViewById(R.id.myLibraryButton);
		optionsButton = (ImageButton) findViewById(R.id.optionsButton);
		assamKartImageView = (ImageView) findViewById(R.id.assamkartImageView);
		topBarSwitcher = (ViewSwitcher) findViewById(R.id.topBarSwitcher);
		searchText = (EditText) findViewById(R.id.searchText);
		goSearchButton = (ImageButton) findViewById(R.id.goSearchButton);
		cancelButton = (ImageButton) findViewById(R.id.cancelButton);
		tabHost = getTabHost();

		
		
		// Reads the header, the buttons and the tab widget, so it has to come after the
		// findViewById calls and getTabHost.
		applyWidgetDimensions();
		
		//Creates Category Menu and populates all categories
		categoryMenu = new QuickAction(this, 1);
		// categoryMenu must already exist, because populateCategories adds items to it.
		populateCategories();
		//Creates Settings menu and populates items
		settingsMenu = new QuickAction(this, 1);
		populateSettingsMenu();

		// setting up tabs for bookstore
		TabSpec allspec = tabHost.newTabSpec("All Books");
		// The first argument to newTabSpec is the tag that onTabChanged compares. The indicator
		// text is only the visible label.
		allspec.setIndicator(prepareTabView(this, "All Books"));
		Intent allIntent = new Intent(this, AKTabGroup.class);
		allIntent.putExtra("TAB_ID", ALL_ID);
		allspec.setContent(allIntent);

		TabSpec bestspec = tabHost.newTabSpec("Best Sellers");
		bestspec.setIndicator(prepareTabView(this, "Best Sellers"));
		Intent bestIntent = new Intent(this, AKTabGroup.class);
		bestIntent.putExtra("TAB_ID", BEST_ID);
		bestspec.setContent(bestIntent);

		TabSpec recentspec = tabHost.newTabSpec("Recent");
		// The tag here is "Recent" while the label reads "Recent Books". The listener matches
		// "Recent".
		recentspec.setIndicator(prepareTabView(this, "Recent Books"));
		Intent recentIntent = new Intent(this, AKTabGroup.class);
		recentIntent.putExtra("TAB_ID", RECENT_ID);
		recentspec.setContent(recentIntent);

		TabSpec freespec = tabHost.newTabSpec("Free Books");
		freespec.setIndicator(prepareTabView(this, "Free Books"));
		Intent freeIntent = new Intent(this, AKTabGroup.class);
		freeIntent.putExtra("TAB_ID", FREE_ID);
		freespec.setContent(freeIntent);

		

		// adding tabs to the tabhost.
		tabHost.addTab(allspec);
		// Tabs are added in the order All, Best, Recent, Free, which sets their on-screen order.
		tabHost.addTab(bestspec);
		tabHost.addTab(recentspec);
		tabHost.addTab(freespec);

		// Registered after the tabs are added, so selecting the first tab during setup does not
		// reach this listener. When offline it returns before setTabID, so the stored tab id keeps
		// its previous value even though the visible tab has changed.
		tabHost.setOnTabChangedListener(new OnTabChangeListener() {
			public void onTabChanged(String tabId) {
				if(!(((AKApplication) getApplication()).isNetworkAvailable())){
					((AKApplication) getApplication()).showOffline(AKBookStore.this);
					return;
				}
				if (tabId.equals("All Books")) {
					((AKApplication) getApplication()).setTabID(ALL_ID);
					return;
				} else if (tabId.equals("Best Sellers")) {
					((AKApplication) getApplication()).setTabID(BEST_ID);
					return;
				} else if (tabId.equals("Recent")) {
					((AKApplication) getApplication()).setTabID(RECENT_ID);
					return;
				} else if (tabId.equals("Free Books")) {
					((AKApplication) getApplication()).setTabID(FREE_ID);
					return;
				}
			}
		});

		// Search mode opens only when online. Otherwise the offline notice is shown and the header
		// is left as it is.
		searchButton.setOnClickListener(new Button.OnClickListener() {
			public void onClick(View v) {
				if(!(((AKApplication) getApplication()).isNetworkAvailable())){
					((AKApplication) getApplication()).showOffline(AKBookStore.this);
					return;
				}
				searchModeOn();
			}
		});
		
		// Leaves search mode first, which hides the keyboard and restores the header, then reads
		// the field; switching views does not clear the typed text. Only an exactly empty string
		// is rejected, so a keyword of spaces is still searched.
		goSearchButton.setOnClickListener(new Button.OnClickListener() {

			@Override
			public void onClick(View v) {
				searchModeOff();
				String key = searchText.getText().toString();
				if(key.equals("")){
					Toast.makeText(AKBookStore.this, "Please enter any search keyword.", Toast.LENGTH_SHORT).show();
				}else{
					searchBooks(key);
				}
			}
		}); 
		
		// Handles the keyboard's search key. Unlike the go button, this stays in search mode and
		// only hides the keyboard. It returns true only for IME_ACTION_SEARCH, so other editor
		// actions keep their default handling.
		searchText.setOnEditorActionListener(new OnEditorActionListener() {
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean handled=false;   
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {   
                    hideKeyboard();                     
                    handled=true;
                    String key = searchText.getText().toString();
    				if(key.equals("")){
    					Toast.makeText(AKBookStore.this, "Please enter any search keyword.", Toast.LENGTH_SHORT).show();
    				}else{
    					searchBooks(key);
    				}
                }
                return handled;   
            }
        });
		
		cancelButton.setOnClickListener(new Button.OnClickListener() {
			public void onClick(View v) {
				searchModeOff();
			}
		});

		// No network check here; displayCategorizedBooks checks the network once a category is
		// picked.
		categoriesButton.setOnClickListener(new Button.OnClickListener() {
			public void onClick(View v) {
				categoryMenu.show(v);
			}
		});

		optionsButton.setOnClickListener(new Button.OnClickListener() {
			public void onClick(View v) {
				if(!(((AKApplication) getApplication()).isNetworkAvailable())){
					((AKApplication) getApplication()).showOffline(AKBookStore.this);
					return;
				}
				settingsMenu.show(v);
			}
		});
		
		myLibraryButton.setOnClickListener(new Button.OnClickListener() {
			public void onClick(View v) {
				if(!(((AKApplication) getApplication()).isNetworkAvailable())){
					((AKApplication) getApplication()).showOffline(AKBookStore.this);
					return;
				}
				// Opens the library only when user metadata exists and its book count is above
				// zero. Setting the "mylibrary" flag before starting the shelf view matches how
				// search and categories set theirs.
				if (((AKApplication) getApplication()).getUserMetadata() != null && ((AKApplication) getApplication()).getUserMetadata().getBookCount() > 0 ) {
					((AKApplication) getApplication()).setCategoryFlag("mylibrary"); //Mylibrary flag
					Intent catgIntent = new Intent(AKBookStore.this, AKSubBookShelfView.class);
					startActivity(catgIntent);
				} else {
					Toast.makeText(AKBookStore.this, "No books available in your library", Toast.LENGTH_SHORT).show();
				}
			}
		});

		//Categorymenu item click listener
		categoryMenu.setOnActionItemClickListener(new QuickAction.OnActionItemClickListener() {			
			@Override
			public void onItemClick(QuickAction source, int pos, int actionId) {
				displayCategorizedBooks(actionId);
			}

		});
		
		//Settings menu item click listener
		settingsMenu.setOnActionItemClickListener(new QuickAction.OnActionItemClickListener() {			
			@Override
			public void onItemClick(QuickAction source, int pos, int actionId) {
				// Switches on the ActionItem id, so the position of an item in the popup does not
				// matter.
				switch(actionId){
				case userSettingsID :
					userSettingsDialog();
					break;
				case LogoutID :
					((AKApplication) getApplication()).logoutUser(AKBookStore.this);
					break;
				case infoID :
					infoDialog();
					break;
				case rateID :
					// Marks the rating as started from settings, then starts AppRate with a
					// minimum of 3 days before it prompts.
					if(((AKApplication) getApplication()).isNetworkAvailable()){
						((AKApplication) getApplication()).setRateFromSettings(true);
						AppRate appr = new AppRate(AKBookStore.this);
						appr.setMinDaysUntilPrompt(3).init();
					}else{
						Toast.makeText(AKBookStore.this, "Internet connectivity not available!",Toast.LENGTH_SHORT).show();
					}
					break;
				}
			}
		});

		((AKApplication) getApplication()).setHomeContext(this);
		
		// Checked last, after every listener is in place, so the screen is fully built even when
		// it starts offline.
		if(!(((AKApplication) getApplication()).isNetworkAvailable())){
			((AKApplication) getApplication()).showOffline(AKBookStore.this);
			return;
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		// Items come from the menu_main resource; onOptionsItemSelected matches them by resource
		// id.
		inflater.inflate(R.menu.menu_main, menu);
		return true;
	}

	/**
	 * Returns true for every item, including ids that no case matches. The info items pass the
	 * same "tag" strings as infoDialog.
	 */
	public boolean onOptionsItemSelected(MenuItem item) {
		Intent optionIntent;
		int selectedItem = item.getItemId();
		switch (selectedItem) {
		case R.id.userguide:
			optionIntent = new Intent(AKBookStore.this, AKAbtDetails.class);
			optionIntent.putExtra("tag", "User Guide");
			startActivity(optionIntent);
			break;
		case R.id.credits:
			optionIntent = new Intent(AKBookStore.this, AKAbtDetails.class);
			optionIntent.putExtra("tag", "Credits & CopyRights");
			startActivity(optionIntent);
			break;
		case R.id.eula:
			optionIntent = new Intent(AKBookStore.this,AKAbtDetails.class);
			optionIntent.putExtra("tag", "EULA");
			startActivity(optionIntent);
			break;
		case R.id.aboutus:
			optionIntent = new Intent(AKBookStore.this, AKAbtDetails.class);
			optionIntent.putExtra("tag", "About Us");
			startActivity(optionIntent);
			break;
		// Deregistering needs a connection, so the confirmation dialog appears only when online.
		case R.id.deregister:
			if(((AKApplication) getApplication()).isNetworkAvailable())
				userConfirmationDialog();
			else
				Toast.makeText(this, "Internet connectivity not available!",Toast.LENGTH_SHORT).show();
			break;
		case R.id.logout:
			((AKApplication)getApplication()).logoutUser(AKBookStore.this);
			break;
		}
		return true;
	}
	
	////for searching
	public void searchBooks(String keyword){
		// Case-insensitive substring match on title, author name or description. For example, the
		// keyword "ram" matches the title "Ramayana". All books and free books are scanned in
		// turn, so a book present in both sections is added twice. An empty keyword would match
		// every book, since contains("") is true; both callers filter it out first.
		AKMainSection allSec = ((AKApplication) getApplication()).getAllBooks(); //getAllBooks
		AKMainSection freeSec = ((AKApplication) getApplication()).getfreeBooks();
		AKMainSection searchRes = new AKMainSection();
		if(allSec != null && allSec.getBookCount()>0){
			for(int i = 0; i < allSec.getBookCount(); i++){
				if(allSec.getBook(i).getBook_title().toLowerCase().contains(keyword.toLowerCase()) 
						|| allSec.getBook(i).getAuthor_name().toLowerCase().contains(keyword.toLowerCase())
						|| allSec.getBook(i).getBook_desc().toLowerCase().contains(keyword.toLowerCase())){
					searchRes.addBook(allSec.getBook(i));
				}
			}
		}
		if(freeSec != null && freeSec.getBookCount()>0){
			for(int i = 0; i < freeSec.getBookCount(); i++){
				if(freeSec.getBook(i).getBook_title().toLowerCase().contains(keyword.toLowerCase()) 
						|| freeSec.getBook(i).getAuthor_name().toLowerCase().contains(keyword.toLowerCase())
						|| freeSec.getBook(i).getBook_desc().toLowerCase().contains(keyword.toLowerCase())){
					searchRes.addBook(freeSec.getBook(i));
				}
			}
		}
		((AKApplication) getApplication()).setSearchResult(searchRes);
		((AKApplication) getApplication()).setCategoryFlag("search"); //search flag
		// The result is stored even when it is empty, so it always replaces the previous search.
		// The shelf view opens only when at least one book matched.
		if(((AKApplication) getApplication()).getSearchResult()!= null && ((AKApplication) getApplication()).getSearchResult().getBookCount() > 0) {
			Intent catgIntent = new Intent(AKBookStore.this, AKSubBookShelfView.class);
			startActivity(catgIntent);
		} else {
			Toast.makeText(AKBookStore.this, "No books found!", Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Loads the category's books from ReadSettings, keyed by the id as a string (id 7 reads "7"),
	 * and casts the result to AKMainSection. It opens the shelf view only when that section has
	 * books, after storing the books, the category name and the "category" flag.
	 */
	public void displayCategorizedBooks(int cid){
		if(!(((AKApplication) getApplication()).isNetworkAvailable())){
			((AKApplication) getApplication()).showOffline(AKBookStore.this);
			return;
		}
		
		AKMainSection catg_books = (AKMainSection) ((AKApplication) getApplication()).ReadSettings(String.valueOf(cid));
		if(catg_books != null && catg_books.getBookCount()> 0) {
			((AKApplication) getApplication()).setCategorizedBookInfo(catg_books);
			((AKApplication) getApplication()).setCurrCatgName(getCategoryName(cid));
			((AKApplication) getApplication()).setCategoryFlag("category"); //Category flag
			Intent catgIntent = new Intent(AKBookStore.this, AKSubBookShelfView.class);
			startActivity(catgIntent);
		} else {
			Toast.makeText(AKBookStore.this, "No books available in this category", Toast.LENGTH_SHORT).show();
		}
	}
	
	/**
	 * Adds Info, Settings, Logout and Rate. The listener dispatches on these ids.
	 */
	public void populateSettingsMenu(){
		settingsMenu.addActionItem(new ActionItem(infoID, "Info"));
		settingsMenu.addActionItem(new ActionItem(userSettingsID, "Settings"));
		settingsMenu.addActionItem(new ActionItem(LogoutID, "Logout"));
		settingsMenu.addActionItem(new ActionItem(rateID, "Rate the App"));
	}

	/**
	 * Linear scan of the category list, returning the first matching name, or null when no
	 * category has the id. Unlike populateCategories, it does not check whether the list is null.
	 */
	public String getCategoryName(int catID){
		BookCategory categorylist = ((AKApplication) getApplication()).getAllCategories();
		for(int i = 0; i < categorylist.getCount(); i++){
			if(catID == categorylist.getCategoryfromList(i).getCategoryID()){
				return categorylist.getCategoryfromList(i).getCategoryName();
			}
		}
		return null;
	}

	

	/**
	 * Inflated with no parent, so the returned view is unattached until the TabSpec uses it as its
	 * indicator.
	 */
	public static View prepareTabView(Context context, String text) {
		View view = LayoutInflater.from(context).inflate(R.layout.tab_indicator, null);
		TextView tv = (TextView) view.findViewById(R.id.tabIndicatorTextView);
		tv.setText(text);
		return view;
	}
	/**
	 * Sizes from screen height: each header gets 10% and the tab bar 5%. Header buttons get the
	 * header's height and two thirds of it as width. For a screen height of 800 that gives headers
	 * of 80, tabs of 40 and buttons of 53 by 80, because (80*2)/3 truncates to 53. The padding
	 * values are raw pixels.
	 */
	private void applyWidgetDimensions() {
		headerContainer.getLayoutParams().height = (int)(((AKApplication) getApplication()).getScreenHeight() * .1);
		headerContainer2.getLayoutParams().height = (int)(((AKApplication) getApplication()).getScreenHeight() * .1);
		tabHost.getTabWidget().getLayoutParams().height = (int) (((AKApplication) getApplication()).getScreenHeight() * .05);
		assamKartImageView.setPadding(15, 0, 0, 0);
		goSearchButton.setPadding(3, 0, 3, 0);
		searchText.setPadding(3, 0, 3, 0);
		cancelButton.setPadding(3, 0, 3, 0);
		ViewGroup.LayoutParams lp = categoriesButton.getLayoutParams();
		ViewGroup.LayoutParams lp1 = searchButton.getLayoutParams();
		ViewGroup.LayoutParams lp2 = myLibraryButton.getLayoutParams();
		ViewGroup.LayoutParams lp3 = optionsButton.getLayoutParams();
		ViewGroup.LayoutParams lp4 = cancelButton.getLayoutParams();
		ViewGroup.LayoutParams lp5 = goSearchButton.getLayoutParams();
		lp.width = lp1.width = lp2.width = lp3.width = lp4.width = lp5.width = ((headerContainer.getLayoutParams().height * 2) / 3);
		lp.height = lp1.height = lp2.height = lp3.height = lp4.height = lp5.height = (headerContainer.getLayoutParams().height);
		
	}
	/**
	 * The guard keeps showNext from running twice, which would move the switcher past the search
	 * bar.
	 */
	void searchModeOn() {
		if (!isSearchMode) {
			isSearchMode = true;
			searchText.requestFocus();
			showKeyboard();
			topBarSwitcher.showNext();
		}
	}
	
	/**
	 * Mirrors searchModeOn. It does nothing when search mode is already off, so the go button can
	 * always call it.
	 */
	void searchModeOff() {
		if (isSearchMode) {
			isSearchMode = false;
			hideKeyboard();
			topBarSwitcher.showPrevious();
		}
	}
	
	/**
	 * Called just after searchText requests focus, because showSoftInput targets that view.
	 */
	void showKeyboard() {
        // The input method manager is what lets us show soft keyboard
        InputMethodManager imm = (InputMethodManager) this.getSystemService(INPUT_METHOD_SERVICE);
        
        if (imm != null) {
            imm.showSoftInput(searchText, 0);
        }
    }

    /**
     * Uses the search field's window token, which works whichever view currently has focus in that
     * window.
     */
    void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        
        if (imm != null) {
            imm.hideSoftInputFromWindow(searchText.getWindowToken(), 0);
        }
    }
    
    /**
     * Uses each category's id as the action id, so the category listener passes it straight to
     * displayCategorizedBooks. Categories are read once, in onCreate; a null or empty list leaves
     * the popup empty.
     */
    public void populateCategories(){
    	BookCategory category = ((AKApplication) getApplication()).getAllCategories();
    	if(category != null && category.getCount()> 0){
    		for(int i = 0; i < category.getCount(); i++){
    			categoryMenu.addActionItem(new ActionItem(category.getCategoryfromList(i).getCategoryID(), category.getCategoryfromList(i).getCategoryName()));
    		}
    	}else{
    		return;
    	}
    }
    
    /**
     * Hands the work to AKUserSettings and is reached only after the user confirms with Yes.
     */
    public void deRegisterDevice() {
		AKUserSettings userset = new AKUserSettings(this);
		userset.executeDeviceDereg();
	}
    
    //Dialogs
    public void userSettingsDialog(){
    	// The only item, index 0, leads to the deregister confirmation when online and to a toast
    	// otherwise.
    	AlertDialog.Builder  builder = new AlertDialog.Builder(this);
    	builder.setCancelable(true);
    	builder.setTitle("User Settings");
    	builder.setItems(userSettingsMenu, new DialogInterface.OnClickListener() {
    	    public void onClick(DialogInterface dialog, int item) {
    	        dialog.dismiss();
    	        switch(item){
    	        case 0:
    	        	if(((AKApplication) getApplication()).isNetworkAvailable())
						userConfirmationDialog();
    				else
    					Toast.makeText(AKBookStore.this, "Internet connectivity not available!",Toast.LENGTH_SHORT).show();
    	        	break;
    	        }
    	    }
    	});
    	AlertDialog alert = builder.create();
    	alert.show();
    }
    
    public void userConfirmationDialog(){
		AlertDialog.Builder  builder = new AlertDialog.Builder(this);
		// Not cancelable, so the user has to choose Yes or No because the warning says downloaded
		// books will be erased.
		builder.setCancelable(false);
        builder.setMessage("This will erase all your downloaded books. Do you wish to continue?");
		builder.setTitle("ASSAMKART");	
        builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				deRegisterDevice();
			}
		});
        builder.setNegativeButton("No", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
        AlertDialog alert = builder.create();
		alert.show();
    }
    
    /**
     * Item indices follow the info array, and each one opens AKAbtDetails with the same tag as the
     * matching options-menu item.
     */
    public void infoDialog(){
    	AlertDialog.Builder  builder = new AlertDialog.Builder(this);
    	builder.setCancelable(true);
    	builder.setTitle("Info");
    	builder.setItems(info, new DialogInterface.OnClickListener() {
    	    public void onClick(DialogInterface dialog, int item) {
    	        dialog.dismiss();
    	        Intent optionIntent;
    	        switch(item){
    	        case 0:
    	        	optionIntent = new Intent(AKBookStore.this, AKAbtDetails.class);
    	    		optionIntent.putExtra("tag", "User Guide");
    	    		startActivity(optionIntent);
					break;
    	        case 1:
    	        	optionIntent = new Intent(AKBookStore.this, AKAbtDetails.class);
    	    		optionIntent.putExtra("tag", "Credits & CopyRights");
    	    		startActivity(optionIntent);
					break;
    	        case 2:
    	        	optionIntent = new Intent(AKBookStore.this,AKAbtDetails.class);
    	    		optionIntent.putExtra("tag", "EULA");
    	    		startActivity(optionIntent);
					break;
    	        case 3:
    	        	optionIntent = new Intent(AKBookStore.this, AKAbtDetails.class);
    	    		optionIntent.putExtra("tag", "About Us");
    	    		startActivity(optionIntent);
    	        	break;
    	        }
    	    }
    	});
    	AlertDialog alert = builder.create();
    	alert.show();
    }
    
    @Override
	protected void onDestroy() {
		super.onDestroy();
		// Requests a garbage collection as the activity is destroyed. The runtime may ignore it.
		System.gc();
	}
}

/*
 * Shows the detail screen for one book, picked by the "bookid" intent extra, and handles what the
 * user can do with it: buy in a browser, download, read, lend, return, remove, preview and rate.
 * onCreate reads shared state from the application object (category flag, user metadata, login
 * name, network), sizes the views from the screen height and sets the button labels with
 * setBookStatus. It then starts background tasks for the buy link and the recommended books. A
 * download or preview starts a SubDownloaderThread together with AsyncGetKeyFromServer, which
 * fetches the book's key and salt. activityHandler reacts to the MESSAGE_ codes, and its
 * completion case offers Read only when both the file and the stored key exist. The button labels
 * act as state, because the click handlers branch on their exact text.
 */
package com.quaridor.assamkart.category;

import android.app.AlertDialog;
import android.app.Application;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import com.quaridor.assamkart.books.AKBookDate;
import com.quaridor.assamkart.books.AKBookItem;
import com.quaridor.assamkart.books.AKLendBookFunc;
import com.quaridor.assamkart.books.AKMainSection;
import com.quaridor.assamkart.download.SubDownloaderThread;
import com.quaridor.assamkart.parser.AKJSONRequest;
import com.quaridor.assamkart.security.AppRate;
import com.quaridor.assamkart.security.DecryptUtility;
import com.quaridor.assamkart.ui.AKApplication;
import com.quaridor.assamkart.ui.AKMenu;
import com.quaridor.assamkart.ui.HorizontalListView;
import com.quaridor.assamkart.ui.R;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Much of what this screen reads and writes lives in the application object, cast to AKApplication
 * throughout: category flag, user metadata, preview mode and the current category name. Changes
 * made here are therefore visible to other screens.
 */
public class AKSubBookDetailView extends AKMenu
{   
	/**
	 * Endpoints posted to through jsonReq with form-encoded bodies. REC_URL gets bookid; BUY_URL
	 * and the two key URLs get bid; RATING_URL gets bookid, rating, comment and username.
	 */
	private final String REC_URL = "https://store.example/you-may-like";
	private final String BUY_URL = "https://store.example/buy-book";
	private final String RATING_URL = "https://store.example/app-rating";
	/**
	 * DEFAULT_KEY_URL serves keys for normal and lent downloads and for non-admin previews.
	 * ADMIN_KEY_URL is used only when the application reports an admin user.
	 */
	private final String DEFAULT_KEY_URL = "https://store.example/book-meta";
	private final String ADMIN_KEY_URL = "https://store.example/book-metaa";
	
				
	/**
	 * Same object as this, kept so the anonymous listeners, the handler and the inner tasks can
	 * name the activity directly.
	 */
	private AKSubBookDetailView thisActivity;
	

	private TextView bookNameinDetail;
	private TextView authorinDetail;
	private RatingBar bookRatingBar;
	private TextView priceinDetail;
	private ImageView bookImageinDetail;
	private Button buyButtoninDetail;
	private Button previewButtoninDetail;
	private HorizontalListView recommendedBooksList;
	private TextView bookDescinDetail;
	private RelativeLayout recMainLayout;
	private RelativeLayout detTopLayer;

	private TableRow secDetGradientRow;
	private RelativeLayout secDetHeaderContainer;
	private ImageButton secDetCategoriesButton;
	private ImageButton secDetMyLibraryButton;
	private ImageButton secDetOptionsButton;
	private ImageView secDetAssamKartImageView;
	private TextView secDetTextinGradient;
	
	private ImageView secHighlightImginDetail;

	
	/**
	 * The single progress dialog driven by activityHandler. dismissCurrentProgressDialog closes it
	 * and nulls it before each new one is built, so only one is open at a time.
	 */
	private ProgressDialog progressDialog;
	/**
	 * The most recent download or preview thread. Cancel and error messages interrupt it, and each
	 * new download replaces it.
	 */
	private Thread downloaderThread;
	
	/**
	 * Id from the "bookid" extra. It keys every metadata lookup, every local file name and every
	 * server request on this screen.
	 */
	private int bookID;
	
	private Application myApp;
	/**
	 * Set only when login data exists. It forms part of every local file name (user_bookid.akr)
	 * and every download URL built here.
	 */
	private String userName;
	private String devId;
	
	/**
	 * meta is the user metadata as read at creation. section is the book list chosen in onCreate
	 * from the category flag and searched first by setBookDetails.
	 */
	private AKMainSection meta;
	private AKMainSection section;
	
	/**
	 * Copy of the category flag taken at creation. onCreate also declares a local flag with the
	 * same value, and its later checks use that local.
	 */
	private String flag;

	private AKJSONRequest jsonReq;
	/**
	 * Filled in by AsyncBuyUrl. The Buy click falls back to the store home page while it is still
	 * null or empty.
	 */
	private String buyBookUrl;
	
	/**
	 * Ids of the recommended books, rebuilt by AsyncRecommendedBooks.onPostExecute and read by
	 * position in RecommendedListAdapter.
	 */
	private ArrayList<Integer> recBookIds;
	/**
	 * Font used for the titles in the recommended list. setViewDimension loads its own copy for
	 * the detail texts.
	 */
	private Typeface face;
	private AKLendBookFunc lendFunc;
	/**
	 * Rating dialog built by createAlert. AsyncSubmitRating dismisses it in onPreExecute, so it
	 * must already exist when that task starts.
	 */
	private AlertDialog alertDialog;
	QuickAction categoryMenu;
	QuickAction settingsMenu;
	
	/**
	 * Values of Message.what handled by activityHandler. Each download step reports with one of
	 * these codes.
	 */
	public static final int 
	MESSAGE_DOWNLOAD_STARTED = 1000,
	MESSAGE_DOWNLOAD_COMPLETE = 1001,
	MESSAGE_UPDATE_PROGRESS_BAR = 1002,
	MESSAGE_DOWNLOAD_CANCELED = 1003,
	MESSAGE_CONNECTING_STARTED = 1004,
	MESSAGE_ENCOUNTERED_ERROR = 1005,
	MESSAGE_DOWNLOAD_FAILED_ERROR = 1006;
	
	/**
	 * Action ids for the settings menu items. populateSettingsMenu registers them, and the
	 * settingsMenu listener switches on them.
	 */
	private final int
	userSettingsID = 100,
	LogoutID = 110,
	infoID = 120,
	rateID = 130;
	
	/**
	 * Items of the user settings dialog. Index 0 leads to userConfirmationDialog when the network
	 * is up.
	 */
	private String [] userSettingsMenu = {"Deregister your device"};
	
	/**
	 * Wires the whole screen, and the order matters. setViewDimension must bind the view fields
	 * before anything touches them. setBookStatus must run before the Buy check, because that
	 * check reads the label it sets. Both menus are filled before their listeners are attached.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		// Window features must be requested before setContentView, or Android throws at runtime.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.bookdetail_secondary);
		this.thisActivity = this;
		
		face = Typeface.createFromAsset(getAssets(), "fonts/GM-Ruthika-Regular.ttf");
		myApp = getApplication();
		this.flag = ((AKApplication)myApp).getCategoryFlag();
		
		meta = ((AKApplication)myApp).getUserMetadata();
		
		this.jsonReq = new AKJSONRequest(this.thisActivity);
		this.lendFunc = new AKLendBookFunc(this.thisActivity);
		
		this.devId = ((AKApplication)myApp).getDeviceID();
		
		//Get username if user is logged in
		if(((AKApplication)myApp).getUserLoginData() != null)
			this.userName = ((AKApplication)myApp).getUserLoginData().getUserName();
		
		// The launcher must pass an int "bookid" extra. Bundle.getInt yields 0 when that key is
		// absent.
		Bundle extras = getIntent().getExtras();
		
		//Get the clicked Book's ID
		this.bookID = extras.getInt("bookid");
		
		//Set Dimensions for list and buttons
		setViewDimension();
		
		
		//if there is no internet connection then categories and my library button wont be available...
		if(!((AKApplication)myApp).isNetworkAvailable())
		{
			// Offline, the header keeps only the options button, since categories and the library
			// both need server data.
			secDetCategoriesButton.setVisibility(View.GONE);
			secDetMyLibraryButton.setVisibility(View.GONE);
		}
		
		// Header text follows the flag; any flag other than these four leaves the text from the
		// layout.
		String flag = ((AKApplication)myApp).getCategoryFlag();
		
		if(flag.equals("mylibrary"))
			secDetTextinGradient.setText("My Library");
		else if(flag.equals("category"))
			secDetTextinGradient.setText(((AKApplication)myApp).getCurrCatgName());
		else if(flag.equals("search"))
			secDetTextinGradient.setText("Search Results");
		else if(flag.equals(""))
			secDetTextinGradient.setText("Assamkart");
		
		
		//Populating Categories
		categoryMenu = new QuickAction(this, 1);
		populateCategories();
		
		//Populating settings menu
		settingsMenu = new QuickAction(this, 1);
		populateSettingsMenu();
		
		// Only these flag values choose a section. For any other value, including "", section
		// stays null, and setBookDetails finds the book only in the free list.
		if(flag.equals("mylibrary"))
		{
			// An admin's library is the admin's own user metadata; other users search the full
			// catalogue returned by getAllBooks.
			if(((AKApplication)myApp).isAdmin())
				section = ((AKApplication)myApp).getUserMetadata();
			else
				section = ((AKApplication)myApp).getAllBooks();
		}
		else if(flag.equals("category") || flag.equals("search"))
			section = ((AKApplication)myApp).getAllBooks();
		
		// Sets the Buy and Preview labels from ownership, download, key and lend state.
		setBookStatus();
		
		// The buy link is fetched only when the label is Buy and the network is up. AsyncBuyUrl
		// keeps the button disabled until the answer arrives.
		if(buyButtoninDetail.getText().toString().equals("Buy") && ((AKApplication)myApp).isNetworkAvailable())
		{
			AsyncBuyUrl aburl = new AsyncBuyUrl();
			aburl.execute();
		}

		setBookDetails(this.bookID);
		
		if(((AKApplication) myApp).isNetworkAvailable())
		{
			AsyncRecommendedBooks arb = new AsyncRecommendedBooks();
			arb.execute();
		}
		
		// Only a book already on the device is checked for updates. checkBookUpdates compares its
		// publish date with the stored download date and may prompt for a new download.
		if(((AKApplication) myApp).isBookDownloaded(bookID, userName))
		{
			if(checkBookUpdates())
			{
				notifyBookUpdate();
			}
		}
		
		bookRatingBar.setOnTouchListener(new OnTouchListener(){

			@Override
			public boolean onTouch(View v, MotionEvent event) 
			{
				// One tap acts once, when the finger lifts.
				if(event.getAction() != MotionEvent.ACTION_UP)
					return false;
				// Admins cannot rate, and offline users get a message. Otherwise checkBoughtBooks
				// decides between opening the rating dialog and showing a message.
				if(((AKApplication)getApplication()).isAdmin())
					Toast.makeText(AKSubBookDetailView.this, "You can't rate an unpublished book!", Toast.LENGTH_SHORT).show();
				else if(!((AKApplication)getApplication()).isNetworkAvailable())
					Toast.makeText(AKSubBookDetailView.this, "To rate this book, Please connect to internet!", Toast.LENGTH_SHORT).show();
				else
				{
					// The result is 1 for bought and not yet rated, 2 for bought and already
					// rated, 3 for not bought. The switch ignores any other value.
					int res = checkBoughtBooks();
					
					switch(res)
					{
						case 1: createAlert(); break;
						case 2: Toast.makeText(AKSubBookDetailView.this,"You have already rated this book!", Toast.LENGTH_SHORT).show(); break;
						case 3: Toast.makeText(AKSubBookDetailView.this,"You need to buy this book to rate it!", Toast.LENGTH_SHORT).show(); break;
						default: break;
					}	
				}
				
				// Returning false leaves the event unconsumed, so the RatingBar still handles the
				// touch itself.
				return false;
			}
			
		});
		
		// The action depends on the exact label text, set by getBookStatus, setBookStatus or the
		// download handler. Download, Read, Buy and Lend are the only labels acted on.
		buyButtoninDetail.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v) 
			{
				Button b = (Button) v;
				
				if(b.getText().toString().equals("Download"))
				{
					downloadBook();
				}
				else if(b.getText().toString().equals("Read"))
				{
					((AKApplication)getApplication()).removeEpubFile();
					
					// A book opens only if the user metadata lists it. Its key and salt were
					// stored there by AsyncGetKeyFromServer during the download.
					AKMainSection usermeta = ((AKApplication)myApp).getUserMetadata();
		
					if(usermeta != null && usermeta.getBookCount() > 0)
					{
						// getPosition is checked against zero, so a negative value means the book
						// is missing from the metadata.
						int p = usermeta.getPosition(bookID);
							
							//The book can only be opened when its key and salt are stored
							if(p >= 0 && usermeta.getBook(p).getEncryptedKey() != null && 
									usermeta.getBook(p).getEncryptedKey().length() > 0 && 
									usermeta.getBook(p).getSalt() != null && 
									usermeta.getBook(p).getSalt().length() > 0)
							{
								DecryptUtility dUtil = new DecryptUtility(AKSubBookDetailView.this);
								// Decrypts the full file user_bookid.akr in the app's folder on
								// external storage. The preview path uses the _preview.akr name
								// instead.
								dUtil.decryptBook(bookID, Environment.getExternalStorageDirectory()+"/Assamkart/"+userName+"_"+bookID+".akr");
							}
							else
							{
								Toast.makeText(AKSubBookDetailView.this, "Book cannot be loaded...Please remove the book and download it again!",Toast.LENGTH_SHORT).show();
								// Keeps the button usable so the user can try again after removing
								// the book and downloading it anew.
								buyButtoninDetail.setEnabled(true);
							}
					}
					else
					{
						Toast.makeText(AKSubBookDetailView.this, "Book cannot be loaded...Please remove the book and download it again!",Toast.LENGTH_SHORT).show();
						buyButtoninDetail.setEnabled(true);
					}
				}
				
				else if(b.getText().toString().equals("Buy"))
				{
					
					// With no link from AsyncBuyUrl, the browser opens the store's home page.
					if(buyBookUrl == null || buyBookUrl.equals(""))
						buyBookUrl = "https://store.example";
					
					Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(buyBookUrl));
					startActivity(browserIntent);
				}
				else if(b.getText().toString().equals("Lend"))
				{
					lendFunc.LendaBook(bookID);
				}
			}
		});
		
		// The label was set by setBookStatus: Return Book when the book is lent, Remove Book when
		// it is downloaded, Preview otherwise.
		previewButtoninDetail.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v) 
			{
				String pButtonText = previewButtoninDetail.getText().toString();
				
				if (pButtonText.equals("Return Book"))
				{
					lendFunc.returnBookFunc(bookID);
					// Relabels both buttons now that the book is no longer lent.
					setBookStatus();
				}
				else if (pButtonText.equals("Remove Book"))
				{
					deleteBookAlert();
				}
				else if (pButtonText.equals("Preview"))
				{
					((AKApplication)getApplication()).removeEpubFile();
					
					// Preview mode is set inside showBookPreview, so the handler and the key task
					// treat the results as a preview.
					showBookPreview();
				}
			}
		});
		
		//Opens the detail view of the selected recommended book
		recommendedBooksList.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> parent, View view,int position, long id) 
			{
				// Offline, a recommendation only closes this screen, because the new detail screen
				// would need the network.
				if(((AKApplication)getApplication()).isNetworkAvailable() == false)
					finish();
				else
				{
					// Opens a new instance of this activity for the chosen id and finishes this
					// one. Moving through recommendations therefore does not pile up detail
					// screens.
					Intent recDetailIntent = new Intent(AKSubBookDetailView.this, AKSubBookDetailView.class);
					// getItem returns the Integer id from recBookIds, unboxed here for putExtra.
					recDetailIntent.putExtra("bookid", (Integer)parent.getAdapter().getItem(position));
					startActivity(recDetailIntent);
					finish();
				}
			}
		});
		
		secDetCategoriesButton.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v) 
			{
				categoryMenu.show(v);
			}
		});
		
		secDetOptionsButton.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v) 
			{
				settingsMenu.show(v);
			}
		});
		
		secDetMyLibraryButton.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v) 
			{
				// The library opens only when the user metadata holds books. The shared category
				// flag is the only thing that carries this choice out of the finishing screen.
				if(((AKApplication)getApplication()).getUserMetadata() != null && ((AKApplication)getApplication()).getUserMetadata().getBookCount() > 0)
				{
					((AKApplication)getApplication()).setCategoryFlag("mylibrary");
					finish();
				}
				else
					Toast.makeText(AKSubBookDetailView.this, "No books available in your library",Toast.LENGTH_SHORT).show();
			}
		});
		
		categoryMenu.setOnActionItemClickListener(new QuickAction.OnActionItemClickListener() 
        {			
                @Override
                public void onItemClick(QuickAction source, int pos,
                                int actionId) 
                {
                	// actionId is the category id given to the ActionItem in populateCategories.
                	displayCategorizedBooks(actionId);       	
                }
        });
		
		settingsMenu.setOnActionItemClickListener(new QuickAction.OnActionItemClickListener() 
        {			
                @Override
                public void onItemClick(QuickAction source, int pos,
                                int actionId) 
                {
                	switch(actionId)
                	{
	                	case userSettingsID: userSettingsDialog();break;
	                	
	                	case LogoutID: ((AKApplication)getApplication()).logoutUser(thisActivity);break;
	                	
	                	case infoID: {
	                					infoDialog();}
	                					break;
	                               
	                	case rateID:	if(((AKApplication)getApplication()).isNetworkAvailable())
	                	               	{
	                						((AKApplication)getApplication()).setRateFromSettings(true);
	                	               	    // Marks the rating request as coming from settings,
	                	               	    // then sets up AppRate with a minimum of 3 days before
	                	               	    // prompting.
	                	               	    new AppRate(thisActivity).setMinDaysUntilPrompt(3L).init();
	                	               	}
	                	                else
	                	                	Toast.makeText(thisActivity, "Internet connectivity not available!", Toast.LENGTH_SHORT).show();
	                
	                				break; 
	                				
	                	default: break;
                	}
                }
        });
	}
	
	
	/**
	 * Binds every view field and sizes the views from the screen size. For a screen height of
	 * 1280: header 128, gradient row 64, header buttons 85 wide (256/3 with integer division) and
	 * 128 high, top layer 704, recommendation area 320, list 256, cover 345 high and 263 wide,
	 * ribbon 241 by 183, action buttons 263 by 64.
	 */
	public void setViewDimension()
	{
		
		this.bookNameinDetail = (TextView)findViewById(R.id.secTitleinDetailTextView);
		this.authorinDetail = (TextView)findViewById(R.id.secAuthorinDetailTextView);
		this.bookRatingBar = (RatingBar)findViewById(R.id.secRatingBarinDetail);
		this.priceinDetail = (TextView)findViewById(R.id.secPriceinDetailTextView);
		this.bookImageinDetail = (ImageView)findViewById(R.id.secDetailImageView);
		this.buyButtoninDetail = (Button)findViewById(R.id.secDetailBuyButton);
		this.previewButtoninDetail = (Button)findViewById(R.id.secDetailPreviewButton);
		this.recommendedBooksList = (HorizontalListView)findViewById(R.id.secRecommendedBooksList);
		this.bookDescinDetail = (TextView)findViewById(R.id.secBookDescinDetailTextView);
		this.recMainLayout = (RelativeLayout)findViewById(R.id.secRecMainLayout);
		this.detTopLayer = (RelativeLayout)findViewById(R.id.secDetailTopLayer);
		
		// The button starts enabled; AsyncBuyUrl and the download handler toggle it later.
		this.buyButtoninDetail.setEnabled(true);
		
		this.secDetHeaderContainer = (RelativeLayout)findViewById(R.id.secDetHeaderContainer);
		this.secDetCategoriesButton = (ImageButton) findViewById(R.id.secDetCategoryButton);
		this.secDetMyLibraryButton = (ImageButton) findViewById(R.id.secDetMyLibraryButton);
		this.secDetOptionsButton = (ImageButton) findViewById(R.id.secDetOptionsButton);
		this.secDetAssamKartImageView = (ImageView) findViewById(R.id.secDetAssamkartImageView);
		this.secDetGradientRow = (TableRow) findViewById(R.id.detGradientBand);
		this.secDetTextinGradient = (TextView) findViewById(R.id.detTextInStoreGradient);
		
		this.secHighlightImginDetail = (ImageView)findViewById(R.id.secHighlightImageinDetail);
		
		Typeface tFace = Typeface.createFromAsset(getAssets(), "fonts/GM-Ruthika-Regular.ttf");
		this.bookNameinDetail.setTypeface(tFace);
		this.authorinDetail.setTypeface(tFace);
		this.bookDescinDetail.setTypeface(tFace);
		// Only the header label gets a smaller size; the font is applied to the title, author and
		// description.
		this.secDetTextinGradient.setTextSize(11);
		
		//Setting Header height to 10% of parent layout
		secDetHeaderContainer.getLayoutParams().height = (int) (((AKApplication)getApplication()).getScreenHeight() * 0.1);

		//Setting paddings on these items
		secDetMyLibraryButton.setPadding(3, 0, 3, 0);
		secDetOptionsButton.setPadding(0, 0, 3, 0);
		secDetAssamKartImageView.setPadding(15, 0, 0, 0);
		
		//Setting Layer height to 5% of parent layout
		secDetGradientRow.getLayoutParams().height = (int) (((AKApplication)getApplication()).getScreenHeight() * 0.05);
		
		//Setting buttons width to 2/3 of header height and height to header height
		ViewGroup.LayoutParams p = secDetCategoriesButton.getLayoutParams();
		ViewGroup.LayoutParams lp = secDetMyLibraryButton.getLayoutParams();
		ViewGroup.LayoutParams op = secDetOptionsButton.getLayoutParams();
		
		// Header buttons are two thirds of the header height wide, using integer division; the
		// next block sets their height to the full header height.
		int w = (secDetHeaderContainer.getLayoutParams().height * 2)/3;
		op.width = w;	lp.width = w;	p.width = w;
		
		p = secDetCategoriesButton.getLayoutParams();
		lp = secDetMyLibraryButton.getLayoutParams();
		op = secDetOptionsButton.getLayoutParams();
		
		w= secDetHeaderContainer.getLayoutParams().height;
		op.height=w;	lp.height=w;	p.height=w;
		
		
		detTopLayer.getLayoutParams().height = (int)(((AKApplication)myApp).getScreenHeight() * 0.55);
		
		recMainLayout.getLayoutParams().height = (int)(((AKApplication)myApp).getScreenHeight() * 0.25);
		// The list takes 80% of the recommendation area; RecommendedListAdapter sizes its items
		// from this height.
		recommendedBooksList.getLayoutParams().height = (int)(recMainLayout.getLayoutParams().height * 0.8);
		
		ViewGroup.LayoutParams mLayoutParams = bookImageinDetail.getLayoutParams();
		mLayoutParams.height = (int)((((AKApplication)myApp).getScreenHeight()) * 0.27);
		// 0.765 is the width-to-height ratio used for every cover on this screen, including the
		// recommended items.
		bookImageinDetail.getLayoutParams().width = (int) ((mLayoutParams.height) * 0.765);
		
		ViewGroup.LayoutParams mHighlightParams = secHighlightImginDetail.getLayoutParams();
		mHighlightParams.height = (int)((mLayoutParams.height) * 0.70);
		secHighlightImginDetail.getLayoutParams().width = (int) ((mHighlightParams.height) * 0.76);
		
		// The action buttons match the cover width so the two line up under it.
		buyButtoninDetail.getLayoutParams().width = bookImageinDetail.getLayoutParams().width;
		buyButtoninDetail.getLayoutParams().height = (int) ((((AKApplication)myApp).getScreenHeight()) * 0.05);
		
		previewButtoninDetail.getLayoutParams().width = bookImageinDetail.getLayoutParams().width;
		previewButtoninDetail.getLayoutParams().height = (int) ((((AKApplication)myApp).getScreenHeight()) * 0.05);

	}
	
	
	/**
	 * Fills the title, author, price, rating, description and cover for bid. The chosen section is
	 * searched first and shows the price as "Rs." plus the book price. The free list is searched
	 * next and shows "FREE". The first match wins and returns; with no match the views keep their
	 * layout contents.
	 */
	public void setBookDetails(int bid)
	{
		try{
				// With no section, only the free list is searched. Any exception is swallowed and
				// leaves the fields as they were.
				int bookcount = section != null ? section.getBookCount() : 0;
				AKMainSection freeSection = ((AKApplication)myApp).getfreeBooks();

				for(int i=0; i< bookcount; i++)
				{
					if(section.getBook(i).getBook_id()==bid){
						ImageLoader.getInstance().displayImage(section.getBook(i).getImg_url(), this.bookImageinDetail);
						
						// The ribbon overlay marks a lent book. Only this branch sets it, so a
						// book found in the free list keeps the layout's image.
						if(((AKApplication)myApp).checkIfBookisLended(bookID))
							secHighlightImginDetail.setImageResource(R.drawable.ribbon);
						else
							secHighlightImginDetail.setImageResource(android.R.color.transparent);
						
						
						
						this.bookNameinDetail.setText(section.getBook(i).getBook_title_and());
						this.authorinDetail.setText(section.getBook(i).getAuthor_and());
						this.priceinDetail.setText("Rs."+section.getBook(i).getBook_price());
						this.bookRatingBar.setRating((float)section.getBook(i).getBook_rating());
						this.bookDescinDetail.setText(section.getBook(i).getBook_desc_and());
						return;
					}
				}
				
				for(int i = 0 ; i < freeSection.getBookCount() ; i++)
				{
					if(freeSection.getBook(i).getBook_id() == bid)
					{
						ImageLoader.getInstance().displayImage(freeSection.getBook(i).getImg_url(), this.bookImageinDetail);
						this.bookNameinDetail.setText(freeSection.getBook(i).getBook_title_and());
						this.authorinDetail.setText(freeSection.getBook(i).getAuthor_and());
						this.priceinDetail.setText("FREE");
						this.bookRatingBar.setRating((float)freeSection.getBook(i).getBook_rating());
						this.bookDescinDetail.setText(freeSection.getBook(i).getBook_desc_and());
						return;
					}
				}
			}catch(Exception e){
				
			}
	}
	
	/**
	 * Starts one of three downloads, for admin, lent or normal books, each writing
	 * user_bookid.akr. AsyncGetKeyFromServer runs alongside to fetch the key. The two run in
	 * parallel, which is why the completion handler checks for both the file and a stored key
	 * before offering Read.
	 */
	private void downloadBook()
	{
		if(((AKApplication)myApp).isNetworkAvailable() == false)
			Toast.makeText(AKSubBookDetailView.this, "To download this book, Please connect to internet!", Toast.LENGTH_SHORT).show();
		else
		{
			String downloadURL = "";
			
			if(((AKApplication)getApplication()).isAdmin())
			{
				downloadURL = "https://store.example/admin-download?bid="+bookID+"&username="+userName+"&did="+devId;
				
				this.downloaderThread = new SubDownloaderThread(AKSubBookDetailView.this,downloadURL,userName+"_"+bookID+".akr");
				downloaderThread.start();
				
				new AsyncGetKeyFromServer().execute(new String[]{String.valueOf(bookID), ADMIN_KEY_URL});
			}
			else if(((AKApplication)myApp).checkIfBookisLended(bookID))
			{
				downloadURL = "https://store.example/download-lended?bid="+bookID+"&username="+userName+"&did="+devId;
				
				this.downloaderThread = new SubDownloaderThread(AKSubBookDetailView.this,downloadURL,userName+"_"+bookID+".akr");
				downloaderThread.start();
				
				new AsyncGetKeyFromServer().execute(new String[]{String.valueOf(bookID), DEFAULT_KEY_URL});   
			}
			else
			{
				downloadURL = "https://store.example/download?bid="+bookID+"&username="+userName+"&did="+devId;
				
				this.downloaderThread = new SubDownloaderThread(AKSubBookDetailView.this,downloadURL,userName+"_"+bookID+".akr");
				downloaderThread.start();
			
				new AsyncGetKeyFromServer().execute(new String[]{String.valueOf(bookID), DEFAULT_KEY_URL});
			}
			
		}
 
	}
	/**
	 * True when the file named user_bookid_preview, with no extension, exists in the app's folder.
	 */
	private boolean checkPreview()
	{
		//Check if the file exists.
		boolean doesExist = false;
		
		String filepath = Environment.getExternalStorageDirectory()+"/Assamkart/"+userName+"_"+bookID+"_preview";
		
		File bookFile = new File(filepath);
		
			doesExist = bookFile.exists();
				
		return doesExist;
	}
	
	/**
	 * Encodes the rating check as a number. err marks that the book was found in the user
	 * metadata, and toShowAlert marks that it is not yet rated. With no metadata or no match, both
	 * stay false and the result is 3.
	 */
	public int checkBoughtBooks() 
	{
		boolean toShowAlert = false;
		boolean err = false;
		
		AKMainSection usermetadata = ((AKApplication)myApp).getUserMetadata();
		
		if(usermetadata != null && usermetadata.getBookCount() > 0)
		{
			for(int i=0;i<usermetadata.getBookCount(); ++i)
			{
				if(bookID == usermetadata.getBook(i).getBook_id())
				{
					// An already rated book gives false here, which turns into result 2 below.
					toShowAlert = (usermetadata.getBook(i).isRated())?false:true;
					err = true;
					break;
				}
			}
			
			if(err == false)
				toShowAlert = false;
		}
		else
			toShowAlert = false;
		
		if(toShowAlert)
			return 1;
		else if(err && toShowAlert == false)
			return 2;
		else if(!err)
			return 3;
		
		return 0;
	}
	
	/**
	 * True only if the user metadata lists bookID; no download or key check is made.
	 */
	private boolean checkIfBoughtBook()
	{
		boolean isBought = false;
		
		AKMainSection usermetadata = ((AKApplication)myApp).getUserMetadata();
		
		if(usermetadata != null && usermetadata.getBookCount() > 0)
		{
			for(int i=0;i<usermetadata.getBookCount(); ++i)
			{
				if(bookID == usermetadata.getBook(i).getBook_id())
				{
					isBought = true;
					break;
				}
			}
		}
		
		return isBought;
	}
	
	/**
	 * The Buy button gets getBookStatus. The preview button checks the lend state first, then the
	 * downloaded state, so a lent book that is also downloaded shows Return Book.
	 */
	private void setBookStatus()
	{
		buyButtoninDetail.setText(getBookStatus());

		if(((AKApplication)myApp).checkIfBookisLended(bookID))
			previewButtoninDetail.setText("Return Book");
		
		else if(((AKApplication)myApp).isBookDownloaded(bookID, userName))
			previewButtoninDetail.setText("Remove Book");
		
		else
			previewButtoninDetail.setText("Preview");
	}
	
	/**
	 * Chooses the Buy label in priority order, and the first matching branch decides. In the
	 * special category named below: a bought book gives Read when downloaded, Download otherwise,
	 * and any other book gives Lend. For catalogue books, or any book for an admin: Read when
	 * listed in the user metadata, downloaded and keyed, Download when listed but not both, Buy
	 * when not listed. Free books follow the same rule as catalogue books against the free list.
	 * Anything else stays Buy.
	 */
	public String getBookStatus() 
	{
		String result = "Buy";
		
		AKMainSection metabuy = ((AKApplication)myApp).getUserMetadata();
		AKMainSection freeBooks = ((AKApplication)myApp).getfreeBooks();

		// Both the flag and the current category name must match. The Read choice in this branch
		// does not test for a stored key.
		if(((AKApplication)myApp).getCategoryFlag().equals("category") && 
		   ((AKApplication)myApp).getCurrCatgName().equals("Assamkart Elite*"))
		{
			if(((AKApplication)myApp).isBoughtBook(this.bookID))	//Book is bought from elite category
			{
				if(((AKApplication)myApp).isBookDownloaded(this.bookID, this.userName))
					result = "Read";
				else
					result = "Download";
			}
			else
			{
				result = "Lend";
			}
			
		}
		else if(((AKApplication)myApp).isAllBook(this.bookID) || ((AKApplication)myApp).isAdmin())
		{
			if(metabuy != null)
			{
				for (int i = 0; i < metabuy.getBookCount(); i++) 
				{
					if (bookID == metabuy.getBook(i).getBook_id()) 
					{
						if(((AKApplication)myApp).isBookDownloaded(this.bookID, this.userName) && checkIfKeyisExisting(this.bookID))
							result = "Read";
						else
							result = "Download";
						
						break;
					}
				}
			}
		}
		
		else if(freeBooks != null)
		{
			for(int j = 0 ; j < freeBooks.getBookCount(); j++)
			{
				if(bookID == freeBooks.getBook(j).getBook_id())
				{
					if(((AKApplication)myApp).isBookDownloaded(this.bookID, this.userName) && checkIfKeyisExisting(this.bookID))
						result = "Read";
					else
						result = "Download";
					
					break;
				}
			}
		}
		
		return result;
	}
	
	/**
	 * The parameter shadows the field of the same name. True only when the metadata entry has both
	 * a non-empty encrypted key and a non-empty salt.
	 */
	private boolean checkIfKeyisExisting(int bookID)
	{
		boolean doesExist = false;
		int pos = -1;
		
		AKMainSection userMeta = ((AKApplication)myApp).getUserMetadata();
		
		if(userMeta != null && userMeta.getBookCount() > 0)
			pos = userMeta.getPosition(bookID);
		
		if(pos > -1)
		{
			if(userMeta.getBook(pos).getEncryptedKey() != null && userMeta.getBook(pos).getEncryptedKey().length() > 0 && userMeta.getBook(pos).getSalt() != null && userMeta.getBook(pos).getSalt().length()> 0)
				doesExist = true;
		}
		
		return doesExist;
		
	}
	
	/**
	 * Preview mode is switched on before the thread starts. AsyncGetKeyFromServer then keeps the
	 * key in the application's fields rather than in the metadata, and MESSAGE_DOWNLOAD_COMPLETE
	 * decrypts the _preview.akr file.
	 */
	private void showBookPreview()
	{
		if(((AKApplication)myApp).isNetworkAvailable() == false)
			Toast.makeText(AKSubBookDetailView.this, "To see the preview, Please connect to internet!", Toast.LENGTH_SHORT).show();
		else
		{
			((AKApplication)myApp).setPreviewMode(true);
			
			String downloadURL = "";
			
			String deviceID = ((AKApplication)myApp).getDeviceID();
			
			if(((AKApplication)myApp).isAdmin())
			{
				downloadURL = "https://store.example/download-admin-preview?bid="+bookID+"&username="+userName+"&did="+deviceID;
				this.downloaderThread = new SubDownloaderThread(AKSubBookDetailView.this,downloadURL,userName+"_"+bookID+"_preview.akr");
				this.downloaderThread.start();
				
				new AsyncGetKeyFromServer().execute(new String[]{String.valueOf(bookID), ADMIN_KEY_URL});
			}
			else
			{
				downloadURL = "https://store.example/download-previews?bid="+bookID+"&username="+userName+"&did="+deviceID;
				this.downloaderThread = new SubDownloaderThread(AKSubBookDetailView.this,downloadURL,userName+"_"+bookID+"_preview.akr");
				this.downloaderThread.start();
				
				new AsyncGetKeyFromServer().execute(new String[]{String.valueOf(bookID), DEFAULT_KEY_URL});
			}
		}
	}
	
	/**
	 * True when the publish date is later than the stored download date for this book. It is also
	 * true whenever either date is missing or the publish date fails to parse. When no publish
	 * date is stored, the current time is saved as the publish date, but pubDate stays null for
	 * this call, so the result is true.
	 */
	private boolean checkBookUpdates()
	{
		boolean doUpdate = false;
		
		Date pubDate = null; 
		Date dwldDate = null;
		
		AKMainSection uMeta = ((AKApplication)this.myApp).getUserMetadata();
		int pos = uMeta != null ? uMeta.getPosition(bookID) : -1;
		
		// A book absent from the user metadata, or with no metadata, never reports an update.
		if(pos != -1)
		{
			String pDate = uMeta.getBook(pos).getPublishDate();
			
			try 
			{
				// Publish dates are stored and parsed as "yyyy-MM-dd HH:mm:ss".
				if(pDate != null)
					pubDate = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss",Locale.ENGLISH).parse(pDate);
				else					//Create a date for the first time
				{
					uMeta.getBook(pos).setPublishDate((new SimpleDateFormat("yyyy-MM-dd HH:mm:ss")).format(new Date()));
					pDate = uMeta.getBook(pos).getPublishDate();
				}
			} 
			catch (ParseException e) 
			{
			}
			catch(Exception e)
			{
			}
			
			//Get the date from bookdate file
			AKBookDate bDate = (AKBookDate)((AKApplication)this.myApp).ReadSettings("bookdate");
			
			// The "bookdate" settings map each book id to its last completed download time;
			// updateDateFile writes it.
			if(bDate != null && bDate.getBookDateMap().size() > 0)
				dwldDate = bDate.getBookDateMap().get(bookID);
				
			if(pubDate != null && dwldDate != null)
			{
				// A positive comparison means the book was published after it was downloaded.
				int cmpRes = pubDate.compareTo(dwldDate);
		
				if(cmpRes > 0)
					doUpdate = true;
			}
			else
				doUpdate = true;
		}
		
		return doUpdate;
	}
	
	/**
	 * After the user confirms, the local .akr file is deleted. setBookStatus then relabels the
	 * buttons: the file is gone, so Read becomes Download and Remove Book becomes Preview.
	 */
	private void deleteBookAlert()
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setCancelable(true);
		builder.setMessage("Are you sure you want to delete the book?");
		builder.setTitle("ASSAMKART");
			
		builder.setPositiveButton("Yes", new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
						//Delete the file from this folder.
						((AKApplication)myApp).removeFile(Environment.getExternalStorageDirectory()+"/Assamkart/"+userName+"_"+bookID+".akr");
						setBookStatus();				
						
						dialog.dismiss();
						
						((AKApplication)myApp).showNormalAlert(AKSubBookDetailView.this, "This book is successfully removed from your device", "Remove the book");
				}
			});
			
		builder.setNegativeButton("No", new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					dialog.dismiss();
				}
			});
			
			AlertDialog alert = builder.create();
			alert.show();
	}
	
	/**
	 * "Update now" runs downloadBook again, with its network check, and a new key fetch follows.
	 */
	private void notifyBookUpdate()
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setCancelable(true);
		builder.setMessage("This book has been updated recently....Please update it to get the latest one!");
		builder.setTitle("ASSAMKART");
			
		builder.setPositiveButton("Update now", new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
						dialog.dismiss();
						downloadBook();
				}
			});
			
		builder.setNegativeButton("Update later", new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					dialog.dismiss();
				}
			});
			
			AlertDialog alert = builder.create();
			alert.show();
	}
	
	/**
	 * Stores the current time as this book's download time. Nothing is written when no "bookdate"
	 * settings exist yet.
	 */
	private void updateDateFile()
	{
		AKBookDate bDate = (AKBookDate)((AKApplication)this.myApp).ReadSettings("bookdate");
		
		if(bDate != null)
		{
			Date currDate = new Date();
			bDate.getBookDateMap().put(bookID, currDate);
			
			((AKApplication)this.myApp).WriteSettings("bookdate", bDate);
		}
	}
	
	
	/**
	 * params[0] is the book id and params[1] the key URL. The request is tried up to 5 times. The
	 * answer is a pair of values separated by a colon. It goes to the application's preview fields
	 * or into this book's metadata entry, and the metadata is saved under "mylibrary".
	 */
	private class AsyncGetKeyFromServer extends AsyncTask<String, Void, String>
	{
		@Override
		protected String doInBackground(String... params) 
		{
			String param = null;
			String res = null;
			
			try 
			{
				// If encoding fails, param stays null and the request is still sent.
				param = "bid="+URLEncoder.encode(params[0],"UTF-8");
			} 
			catch (UnsupportedEncodingException e) //Do nothing
			{
			}
			
			for(int i = 0; i < 5 ; ++i)
			{
				res = jsonReq.RequestWithHttpUrlConn(params[1], param);
				
				// Stops at the first answer that is not null, empty or a lone colon; after 5 tries
				// the last answer is returned as is.
				if(res != null && !res.equals("") && !res.equals(":"))
					break;
			}
			
			return res;
		}
		
		@Override
		protected void onPostExecute(String result) 
		{ 
			super.onPostExecute(result);
			
			String[] keys = null;

			try
			{
				if(result != null && !result.equals(""))
				{
					AKMainSection uMeta = ((AKApplication)myApp).getUserMetadata();
				
					// An answer with no colon gives one element; the length checks below then
					// store nothing.
					keys = result.split(":");	//keys[0] is encrypted string, keys[1] is the salt
						
					if(((AKApplication)myApp).isPreviewMode())
					{
						if(keys.length > 1)
						{
							((AKApplication)myApp).setEnc_string(keys[0]);
							((AKApplication)myApp).setSec_key(keys[1]);
						}
					}
					else
					{
						// Outside preview mode the book must be in the user metadata. Any
						// exception from a missing entry ends in the empty catch, and nothing is
						// stored.
						int pos = uMeta.getPosition(bookID);
						
						if(keys.length > 1)
						{
							uMeta.getBook(pos).setEncryptedKey(keys[0]);
							uMeta.getBook(pos).setSalt(keys[1]);
						}
						
						((AKApplication)myApp).setUserMetaData(uMeta);
						((AKApplication)myApp).WriteSettings("mylibrary", uMeta);
					}
				}
			}
			catch(Exception e)
			{
			}
		}
		
		
	}
	
	/**
	 * Fetches the store link for this book, up to 5 tries, with the Buy button disabled until the
	 * result arrives. onPostExecute re-enables it in all cases and stores whatever came back, null
	 * included.
	 */
	private class AsyncBuyUrl extends AsyncTask<Void, Void, String>
	{
		@Override
		protected void onPreExecute()
		{
			 super.onPreExecute();
			 buyButtoninDetail.setEnabled(false);
		}
			
		@Override
		protected String doInBackground(Void... params) 
		{
			String response = null;
			String param = null;
			
			try 
			{
				param = "bid="+URLEncoder.encode(String.valueOf(bookID),"UTF-8");
			} 
			catch (UnsupportedEncodingException e) //Do nothing
			{
			}
			
			for(int i = 0; i < 5 ; ++i)
			{
				response = jsonReq.RequestWithHttpUrlConn(BUY_URL, param);
				
				if(response != null && !response.equals(""))
					break;
			}
			
			return response;
		}
		
		@Override
		protected void onPostExecute(String result) 
		{
			 super.onPostExecute(result);
			 
			 try
			 {
				 buyBookUrl = result;
			 }
			 catch(NullPointerException ne)
			 {
			 }
			 finally
			 {
				 buyButtoninDetail.setEnabled(true);
			 }
		}
		
	}
	
	/**
	 * Posts the book id and expects a JSON object whose "recomended" array holds objects with an
	 * int "bid". The adapter is installed even when the request or parsing fails.
	 */
	private class AsyncRecommendedBooks extends AsyncTask<Void, Void, String>
	{
		private JSONArray jArray = null;
		
		@Override
		protected String doInBackground(Void... params) 
		{
			String response = null;
			String param = null;
			
			try 
			{
				param = "bookid="+URLEncoder.encode(String.valueOf(bookID),"UTF-8");
			} 
			catch (UnsupportedEncodingException e) //Do nothing
			{
			}
			
			for(int i = 0; i < 5 ; ++i)
			{
				response = jsonReq.RequestWithHttpUrlConn(REC_URL, param);
				
				if(response != null && !response.equals(""))
					break;
			}
			
			return response;
		}

		@Override
		protected void onPostExecute(String result) 
		{
			 super.onPostExecute(result);
			 
			 // The list is rebuilt on each run. A parse error partway through keeps the ids read
			 // before it.
			 recBookIds = new ArrayList<Integer>();
			 
			 try
			 {
				 JSONObject jObject = new JSONObject(result);
				 
				 jArray = jObject.getJSONArray("recomended");
					 
				 for(int i = 0;  i < jArray.length() ; ++i)
				 {
						 JSONObject obj = jArray.getJSONObject(i);
								 
						 recBookIds.add(obj.getInt("bid"));						 
				 }
			 }
			 catch(JSONException je)
			 {
			 }
			 catch(NullPointerException ne)// Do Nothing
			 {
			 }
			 
			 recommendedBooksList.setAdapter(new RecommendedListAdapter(AKSubBookDetailView.this));
		}
		
	}

	
	/**
	 * Shows one cover and title for each id in recBookIds. Views are reused through
	 * RecommendedViewHolder stored in each view's tag.
	 */
	private class RecommendedListAdapter extends BaseAdapter
	{
		private Context context;
		private LayoutInflater inflater;
		private RecommendedViewHolder rHolder;
		
		public RecommendedListAdapter(Context context)
		{
			this.context = context;
			inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}
		
		@Override
		public int getCount() 
		{
			// The item count is the number of recommended ids.
			return recBookIds.size();
		}

		@Override
		public Object getItem(int position) 
		{
			return recBookIds != null? recBookIds.get(position) : null;
		}

		@Override
		public long getItemId(int position) 
		{
			// Items are identified by getItem, which the click listener uses; this id is not used
			// on this screen.
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			// A new row is inflated only when there is no view to reuse; otherwise its holder
			// comes back from the tag.
			View v = convertView;
			
			if(v == null)
			{
				v = inflater.inflate(R.layout.recommendedlist, null);
				
				rHolder = new RecommendedViewHolder();
				
				rHolder.recCoverImage = (ImageView)v.findViewById(R.id.recBookImageView);
				rHolder.recBookTitle = (TextView)v.findViewById(R.id.recBookTitleTextView);
				rHolder.recContainer = (RelativeLayout)v.findViewById(R.id.recImgTitlecontainer);
				
				rHolder.recBookTitle.setTypeface(face);
				
				v.setTag(rHolder);
			}
			else
				rHolder = (RecommendedViewHolder) v.getTag();
			
			try
			{
				// Items are sized from the list height. For a list of 256: container 256 high and
				// 195 wide, cover 204 high and 156 wide. The title box is 18% of the screen width
				// and 30% of the screen height.
				rHolder.recContainer.getLayoutParams().height = recommendedBooksList.getLayoutParams().height;
				rHolder.recContainer.getLayoutParams().width = (int)(rHolder.recContainer.getLayoutParams().height * 0.765);
				
				rHolder.recCoverImage.getLayoutParams().height = (int)(recommendedBooksList.getLayoutParams().height * 0.80);
				rHolder.recCoverImage.getLayoutParams().width = (int)(rHolder.recCoverImage.getLayoutParams().height * 0.765);
				
				rHolder.recBookTitle.getLayoutParams().width = (int)(((AKApplication)myApp).getScreenWidth() * 0.18);
				rHolder.recBookTitle.getLayoutParams().height =(int)(((AKApplication)myApp).getScreenHeight() * 0.30);
				
				// Title and cover come from the application's book data for the id; a null result
				// leaves both unchanged.
				AKBookItem bItem = ((AKApplication)myApp).getImageAndTitle(recBookIds.get(position));
				 
				 if(bItem != null)
				 {
					 // When offline, or for the one hard-coded id, the bundled temp drawable is
					 // shown instead of loading the remote cover.
					 if(((AKApplication)myApp).isNetworkAvailable() == false || recBookIds.get(position) == 189)
						 rHolder.recCoverImage.setImageResource(R.drawable.temp);
					 else
						 ImageLoader.getInstance().displayImage(bItem.getImg_url(), rHolder.recCoverImage);
					 
					rHolder.recBookTitle.setText(bItem.getBook_title_and());
				 }
			 }
			 catch(Exception ne)
			 {
			 }
			
			return v;
		}
		
	}
	
	static class RecommendedViewHolder
	{
		ImageView recCoverImage;
		TextView recBookTitle;
		RelativeLayout recContainer;
	}
	
	/**
	 * params[0] holds the rating at index 0 and the comment at index 1, as built in createAlert. A
	 * single request is sent. The answer "true" marks the book rated in the user metadata and
	 * saves it, so a later tap gets result 2 from checkBoughtBooks.
	 */
	private class AsyncSubmitRating extends AsyncTask<ArrayList<String>, Void, String>
	{
		ProgressDialog pDialog;
		@Override
		protected void onPreExecute()
		{
			super.onPreExecute();
			alertDialog.dismiss();
			pDialog = ProgressDialog.show(AKSubBookDetailView.this, "ASSAMKART", "Please wait...");
		}
		
		@Override
		protected String doInBackground(ArrayList<String>... params) 
		{
			String param = null;
			
			try 
			{ 
				// The rating comes from String.valueOf(float); for example three stars is sent as
				// "3.0".
				param = "bookid="+URLEncoder.encode(String.valueOf(bookID),"UTF-8")+"&rating="
						+ URLEncoder.encode(params[0].get(0),"UTF-8")+"&comment="+URLEncoder.encode(params[0].get(1),"UTF-8")+"&username="
						+ URLEncoder.encode(userName, "UTF-8");
			} 
			catch (UnsupportedEncodingException e) {}
			
			String response = jsonReq.RequestWithHttpUrlConn(RATING_URL, param);
					
			return response;
		}

		@Override
		protected void onPostExecute(String result)
		{
			super.onPostExecute(result);
			
			if(result != null)
			{
				if(result.equals("true"))
				{
					AKMainSection uMeta = ((AKApplication)myApp).getUserMetadata();
					
					if(uMeta != null && uMeta.getBookCount() > 0)
					{
						int pos = uMeta.getPosition(bookID);
						
						if(pos >= 0)
						{
							uMeta.getBook(pos).setRated(true);
							
							((AKApplication)myApp).setUserMetaData(uMeta);
							((AKApplication)myApp).WriteSettings("mylibrary", uMeta);
						}
					}
					pDialog.dismiss();
					Toast.makeText(AKSubBookDetailView.this, "Thank you for your rating and comments!!", Toast.LENGTH_SHORT).show();
				}
				else
				{
					pDialog.dismiss();
					Toast.makeText(AKSubBookDetailView.this, "An error occured...please try again later!!", Toast.LENGTH_SHORT).show();
				}
			}
			else
			{
				pDialog.dismiss();
				Toast.makeText(AKSubBookDetailView.this, "Server not responding...Please try again later!!", Toast.LENGTH_SHORT).show();
			}
		}	
	}
	
	/**
	 * Closes the current progress dialog and nulls the field, so the next message builds a fresh
	 * one.
	 */
	public void dismissCurrentProgressDialog() 
	{
		if(progressDialog != null)
		{
			progressDialog.hide();
			progressDialog.dismiss();
			progressDialog = null;
		}
	}
	
	/**
	 * Created with the no-argument Handler constructor during activity construction, so it runs on
	 * the main thread and may touch views. Each case ends with the dialog dismissed or replaced.
	 */
	public Handler activityHandler = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			switch(msg.what)
			{
			// arg1 is the maximum progress, and obj must be a String or the message is ignored.
			// Cancelling the dialog sends MESSAGE_DOWNLOAD_CANCELED back to this handler.
			case MESSAGE_DOWNLOAD_STARTED:

				if(msg.obj != null && msg.obj instanceof String)
				{
					int maxValue = msg.arg1;
					String obj = (String)msg.obj;
				
					String pdTitle = thisActivity.getString(R.string.progress_dialog_title_downloading);
					String pdMsg = thisActivity.getString(R.string.progress_dialog_message_prefix_downloading);
						
					dismissCurrentProgressDialog();
				
					progressDialog = new ProgressDialog(AKSubBookDetailView.this);
					progressDialog.setTitle(pdTitle);
					progressDialog.setMessage(pdMsg);
					progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
					progressDialog.setProgress(0);
					progressDialog.setMax(maxValue);
					
					Message newMsg = Message.obtain(this, MESSAGE_DOWNLOAD_CANCELED);
					progressDialog.setCancelMessage(newMsg);
					progressDialog.setCancelable(true);
					progressDialog.show();
				}
				break;
			
			// arg1 is the absolute progress, not a step; it is ignored when no dialog is open.
			case MESSAGE_UPDATE_PROGRESS_BAR:
				
				if(progressDialog != null)
				{
					int currentProgress = msg.arg1;
					progressDialog.setProgress(currentProgress);
				}
			
				break;
				
			// Shows an indeterminate spinner while connecting. Cancelling it also sends
			// MESSAGE_DOWNLOAD_CANCELED.
			case MESSAGE_CONNECTING_STARTED:
				
				if(msg.obj != null && msg.obj instanceof String)
				{
					String url = (String) msg.obj;
				
				// truncate the url
					if(url.length() > 16)
					{
						String tUrl = url.substring(0, 15);
						tUrl += "...";
					}
				
					String pdTitle = thisActivity.getString(R.string.progress_dialog_title_connecting);
					String pdMsg = thisActivity.getString(R.string.progress_dialog_message_prefix_connecting);
						
					dismissCurrentProgressDialog();
				
					progressDialog = new ProgressDialog(AKSubBookDetailView.this);
					progressDialog.setTitle(pdTitle);
					progressDialog.setMessage(pdMsg);
					progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
					progressDialog.setIndeterminate(true);
					
					Message newMsg = Message.obtain(this, MESSAGE_DOWNLOAD_CANCELED);
					progressDialog.setCancelMessage(newMsg);
					
					progressDialog.show();
				}
				break;
				
			// A preview is decrypted at once. A full download counts as successful only if the
			// file exists and the key task has already stored the key and salt. Success switches
			// the labels to Read and Remove Book and records the download time.
			case MESSAGE_DOWNLOAD_COMPLETE:
				
				if(((AKApplication)myApp).isPreviewMode())
				{
					dismissCurrentProgressDialog();
					DecryptUtility dUtil = new DecryptUtility(AKSubBookDetailView.this);
					dUtil.decryptBook(bookID, Environment.getExternalStorageDirectory()+"/Assamkart/"+userName+"_"+bookID+"_preview.akr");
				}

				else
				{	
					dismissCurrentProgressDialog();
					File bookFile = new File(Environment.getExternalStorageDirectory()+"/Assamkart/"+userName+"_"+bookID+".akr");
					
					if(bookFile.exists() && checkIfKeyisExisting(bookID))
					{
						buyButtoninDetail.setEnabled(true);
						buyButtoninDetail.setText("Read");
						previewButtoninDetail.setText("Remove Book");
						
						updateDateFile();
						
						displayMessage(getString(R.string.user_message_download_complete));
					}
					else
					{
						buyButtoninDetail.setEnabled(true);
						displayMessage("Download failed...Please try again later!");
					}
				}
				break;
			
			// The download thread is interrupted even when obj is missing. The dialog, message,
			// button and preview-mode reset happen only when obj is a String.
			case MESSAGE_ENCOUNTERED_ERROR:
	            
				if(downloaderThread != null)
					downloaderThread.interrupt();
	            
	            if(msg.obj != null && msg.obj instanceof String)
				{
					String errorMessage = (String)msg.obj;
					dismissCurrentProgressDialog();
					displayMessage(errorMessage);
					buyButtoninDetail.setEnabled(true);
					
					if(((AKApplication)myApp).isPreviewMode())
						((AKApplication)myApp).setPreviewMode(false);
				}
	            
	            break;
	         
	        // Clears preview mode so the next download is treated as a full book.
	        case MESSAGE_DOWNLOAD_CANCELED:
	            
	            if(downloaderThread != null)
	            	downloaderThread.interrupt();
	            
	            dismissCurrentProgressDialog();
	            displayMessage(getString(R.string.user_message_download_canceled));
	            buyButtoninDetail.setEnabled(true);
	            
	            if(((AKApplication)myApp).isPreviewMode())
	            	((AKApplication)myApp).setPreviewMode(false);
	            
	            break;
	            
	        // In preview mode a fixed message replaces the error text from obj.
	        case MESSAGE_DOWNLOAD_FAILED_ERROR:
	            
	            if(msg.obj != null && msg.obj instanceof String)
				{
					String errorMessage = (String)msg.obj;
					dismissCurrentProgressDialog();
					
					if(((AKApplication)myApp).isPreviewMode())
						displayMessage("Preview not available!");
					else
						displayMessage(errorMessage);
					
					buyButtoninDetail.setEnabled(true);
					
					if(((AKApplication)myApp).isPreviewMode())
						((AKApplication)myApp).setPreviewMode(false);
				}
	            
	            break;
			}
		}
	};
	
	
	/**
	 * A null message shows nothing.
	 */
	public  void displayMessage(String message)
	{
		if(message != null)
			Toast.makeText(thisActivity, message, Toast.LENGTH_SHORT).show();
	}
	
	
	/**
	 * Each category becomes a menu item whose action id is the category id, which
	 * displayCategorizedBooks later receives.
	 */
	public void populateCategories()
	{
		BookCategory category = ((AKApplication)this.getApplication()).getAllCategories();
		
		if(category != null && category.getCount() > 0)
		{
			for(int i = 0; i< category.getCount(); i++)
			{
				categoryMenu.addActionItem(new ActionItem(category.getCategoryfromList(i).getCategoryID(), category.getCategoryfromList(i).getCategoryName()));
		 	}
		}
	}
	
	public void populateSettingsMenu()
	{
		settingsMenu.addActionItem(new ActionItem(infoID, "Info"));
		settingsMenu.addActionItem(new ActionItem(userSettingsID, "Settings"));
		settingsMenu.addActionItem(new ActionItem(LogoutID, "Logout"));
		settingsMenu.addActionItem(new ActionItem(rateID, "Rate the App"));
	}
	
	/**
	 * Reads the books stored in settings under the category id as a string. With books present, it
	 * sets the category data, name and flag, then finishes this screen; otherwise it shows a
	 * message.
	 */
	public void displayCategorizedBooks(int cid)
	{
		AKMainSection catg_books = (AKMainSection)((AKApplication)this.getApplication()).ReadSettings(String.valueOf(cid));
		
		if(catg_books != null && catg_books.getBookCount() > 0)
		{
			((AKApplication)this.getApplication()).setCategorizedBookInfo(catg_books);
			((AKApplication)this.getApplication()).setCurrCatgName(getCategoryName(cid));
			((AKApplication)this.getApplication()).setCategoryFlag("category");
			
			finish();
		}
		else
			Toast.makeText(AKSubBookDetailView.this, "No books available in this category",Toast.LENGTH_SHORT).show();
	}
	
	/**
	 * Linear search by id; returns null when no category matches.
	 */
	public String getCategoryName(int catID)
	{
		String categoryName = null;
		BookCategory categorylist = ((AKApplication)this.getApplication()).getAllCategories();
		
		for(int i = 0; i<categorylist.getCount(); i++)
		{
			if(catID == categorylist.getCategoryfromList(i).getCategoryID())
			{
				categoryName = categorylist.getCategoryfromList(i).getCategoryName();
				break;
			}
		}
		
		return categoryName;
	}
	
	/**
	 * Lists the userSettingsMenu entries; only index 0 has an action, and it needs the network.
	 */
	public void userSettingsDialog()
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setCancelable(true);
		builder.setTitle("User Settings");
	    
	    builder.setItems(userSettingsMenu, new DialogInterface.OnClickListener() 
	    {
	    	public void onClick(DialogInterface dialog, int item) 
	    	{	 
	    		dialog.dismiss();
	    		
	    		switch(item)
	    		{
	    			case 0:if(((AKApplication)getApplication()).isNetworkAvailable())
	    					{
	    						userConfirmationDialog();
	    					}
	    					else
	    						Toast.makeText(AKSubBookDetailView.this, "Internet connectivity not available!", Toast.LENGTH_SHORT).show();
	    			
	    					break;
	    					
	    			default:
	    			
	    		}
	    	}
	    });
	    
	    AlertDialog alert = builder.create();
	    alert.show();
	}
	
	
	/**
	 * System.gc only requests a collection after teardown, and the VM may ignore it.
	 */
	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		
		System.gc();
	}
	
	/**
	 * A Read button is re-enabled when the screen comes back to the foreground.
	 */
	@Override
	protected void onResume()
	{
		super.onResume();
		
		if(buyButtoninDetail.getText().equals("Read"))
			buyButtoninDetail.setEnabled(true);
	}
	
	/**
	 * Builds the rating dialog from rating_dlg and keeps it in alertDialog so AsyncSubmitRating
	 * can dismiss it. The list is cleared on each submit, so index 0 always holds the rating and
	 * index 1 the comment.
	 */
	private void createAlert()
	{

		View promptsView = LayoutInflater.from(this).inflate(R.layout.rating_dlg, null);
		
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
		
		//Set the view to the rating_dlg layout
		alertDialogBuilder.setView(promptsView);
		
		final RatingBar userRating = (RatingBar)promptsView.findViewById(R.id.dlgRatingBar);
		final EditText userComments = (EditText)promptsView.findViewById(R.id.commentDlgEditText);		
		Button submitDlgButton = (Button)promptsView.findViewById(R.id.submitRatingButton);
		
		final ArrayList<String> list = new ArrayList<String>();
		
		submitDlgButton.setOnClickListener(new OnClickListener() 
		{
			@Override
			public void onClick(View v)
			{
				float rating = userRating.getRating();
				String comments = userComments.getText().toString();
				
				list.clear();
				list.add(String.valueOf(rating));	//0th element rating
				list.add(comments);					//1st element comments
				
				if(!((AKApplication)myApp).isNetworkAvailable())
					Toast.makeText(AKSubBookDetailView.this, "Internet connectivity not available!!", Toast.LENGTH_SHORT).show();
				else
				{
					AsyncSubmitRating asr = new AsyncSubmitRating();
					asr.execute(list);
				}
				
			}	
		});
		
		alertDialog =  alertDialogBuilder.create();
		alertDialog.show();	
	}
	
	/**
	 * finish is called after the default back handling.
	 */
	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
		
		finish();
	}
}

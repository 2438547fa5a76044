/*
 * Shows a shelf of books in one pull-to-refresh list, either one book per row or rows of three
 * covers, with the data held by the shared application object. That object keeps a category flag
 * ("mylibrary", "category" or "search"). onCreate, onStart and the menu handlers read it to pick
 * which AKMainSection becomes `section`. After each switch, arrangeGridItemList2 rebuilds the
 * three-column id grid and both adapters are notified, so the two views always render the same
 * section. Taps on a book go through goToDetail, which sends the user to the library instead when
 * the device is offline. Pulling to refresh in library mode runs a background login request that
 * reloads the metadata, remaps the library and starts a cover download.
 */
package com.quaridor.assamkart.category;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import com.quaridor.assamkart.books.AKBookItem;
import com.quaridor.assamkart.books.AKMainSection;
import com.quaridor.assamkart.books.AKUserLibraryFunc;
import com.quaridor.assamkart.parser.AKJSONRequest;
import com.quaridor.assamkart.parser.AKUserData;
import com.quaridor.assamkart.security.AppRate;
import com.quaridor.assamkart.ui.AKApplication;
import com.quaridor.assamkart.ui.AKMenu;
import com.quaridor.assamkart.ui.PullToRefreshListView;
import com.quaridor.assamkart.ui.PullToRefreshListView.OnRefreshListener;
import com.quaridor.assamkart.ui.R;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * Activity for the secondary shelf screen; the current view mode and category flag live in the
 * application object, so they carry over between instances of this screen.
 */
public class AKSubBookShelfView extends AKMenu
{
	private ImageView secAssamKartImageView;
	private TextView secCategoryTextView, secTextinStoreGradient;
	private TableRow secGradientRow;
	private PullToRefreshListView secBookStoreListView;
	private RelativeLayout secHeaderContainer, secMainStoreLayout;
	private ImageButton secCategoriesButton, secMyLibraryButton, secOptionsButton, secSearchButton, secCancelButton, secGoSearchButton, secViewSelectButton;
	
	/**
	 * bookLength is the book count captured by the last arrangeGridItemList2 call, and bid holds
	 * that section's ids three per row; the grid adapter counts rows from bookLength, not from
	 * section, so both must be rebuilt together whenever section changes.
	 */
	private int bookLength, bid[][];
	private SampleGridAdapter gridAdapter;
	private AKBookShelfListAdapter listAdapter;
	/**
	 * Popup menus filled once in onCreate; categoryMenu items carry category ids and settingsMenu
	 * items carry the constant ids below.
	 */
	QuickAction categoryMenu, settingsMenu;
	private String flag = "";
	private Application myApp;
	private Typeface face;
	/**
	 * meta is the user metadata captured once in onCreate and read only by getImagefromID2;
	 * section is the set of books both adapters read on every bind.
	 */
	private AKMainSection meta, section;
	private AKUserLibraryFunc metafunc;
	
	/**
	 * Action ids matched by the settingsMenu listener's switch; they only need to differ from one
	 * another, because category ids go to a separate menu.
	 */
	private final int rateID=130, infoID=120, userSettingsID=100, LogoutID=110;
    private String[] userSettingsMenu={"Deregister your device"};
    /**
     * showMsg lets onStart show the offline toast once per activity instance; isUnknown is set
     * only by getMappedSectionObject when a library id is in neither the full nor the free
     * catalog.
     */
    private boolean showMsg = true, isUnknown=false;
    
    private static int suffix = 1;
    
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// requestWindowFeature has to run before setContentView, because Android rejects window
		// features once content has been set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.bookstore_secondary);
		
		// This font is applied only to the title and author text of list rows.
		face = Typeface.createFromAsset(getAssets(), "fonts/GM-Ruthika-Regular.ttf");
		
		myApp = this.getApplication();
    	((AKApplication)myApp).setSubShelfContext(this);
    	
    	metafunc = new AKUserLibraryFunc(this);        
        // This local flag picks which section the branches below load; when it matches none of the
        // three values, section stays null and the "No books" toast appears.
        String flag = ((AKApplication)myApp).getCategoryFlag();        
        meta = ((AKApplication)myApp).getUserMetadata();        
        
		secBookStoreListView = (PullToRefreshListView) findViewById(R.id.secBookStoreListView);
		secViewSelectButton = (ImageButton) findViewById(R.id.secTileorListviewSelectButton);
		secCategoryTextView = (TextView) findViewById(R.id.secCategoryTextView);
		secMainStoreLayout = (RelativeLayout) findViewById(R.id.secMainStoreLayout);
		secHeaderContainer = (RelativeLayout) findViewById(R.id.secHeaderContainer);
		secCategoriesButton = (ImageButton) findViewById(R.id.secCategoryButton);
		secMyLibraryButton = (ImageButton) findViewById(R.id.secMyLibraryButton);
		secOptionsButton = (ImageButton) findViewById(R.id.secOptionsButton);
		secAssamKartImageView = (ImageView) findViewById(R.id.secAssamkartImageView);
		secGradientRow = (TableRow) findViewById(R.id.gradientBand);
		secTextinStoreGradient = (TextView) findViewById(R.id.textInStoreGradient);
		
		// Offline, only the library can be browsed, so the category and library buttons are
		// removed.
		if(!((AKApplication)myApp).isNetworkAvailable())
			hideButtons();		
		
		secTextinStoreGradient.setTextSize(11);
		
		// Sizing uses the layout params of the views found above, so it must come after the
		// findViewById calls.
		applyWidgetDimensions();
		// Adapters must exist before showBookList attaches one and before any notifyDataSetChanged
		// call.
		initializeAdapters();
		
		
		categoryMenu = new QuickAction(this, 1);
		populateCategories();
		
		settingsMenu = new QuickAction(this, 1);
		populateSettingsMenu();
		
		
		// Offline forces list mode, so the showBookList call below attaches listAdapter.
		if(!((AKApplication)myApp).isNetworkAvailable())
		{
			((AKApplication)myApp).setGridViewSelected(false);
		}
		
		if(flag.equals("mylibrary"))
		{			
			// Admins see their metadata as is; other users get a section rebuilt from the catalogs
			// by getMappedSectionObject, which is also what may set isUnknown.
			if(((AKApplication)myApp).isAdmin())
				section = ((AKApplication) myApp).getUserMetadata();
			else
				section = getMappedSectionObject(((AKApplication) myApp).getUserMetadata());
			secTextinStoreGradient.setText("My Library");
		}	
		else if(flag.equals("category"))
		{
			section = ((AKApplication) myApp).getCategorizedBookInfo();
			secTextinStoreGradient.setText(((AKApplication) myApp).getCurrCatgName());
		}	
		else if(flag.equals("search"))
		{
			section = ((AKApplication) myApp).getSearchResult();
			secTextinStoreGradient.setText("Search Results");
		}				
		
		if(isUnknown)
		{
			Toast toast = Toast.makeText(AKSubBookShelfView.this, "One or more books that you purchased are not available anymore. Please contact Bookstore administrator...", Toast.LENGTH_LONG);
        	toast.setDuration(Toast.LENGTH_LONG);
        	toast.show();
		}
		
		// showBookList only attaches an adapter; bid and bookLength are built in onStart, which
		// Android runs right after onCreate, and until then the grid adapter reports zero rows.
		if(section != null && section.getBookCount()>0)
		{
			showBookList();
		}
		else
		{
			Toast.makeText(AKSubBookShelfView.this, "No books available!!", Toast.LENGTH_LONG).show();
		}
		
		// Online, the toggle swaps adapters and stores the mode in the application object so later
		// screens reopen in it; offline, a tap switches to the library instead.
		secViewSelectButton.setOnClickListener(new OnClickListener()
		{				
			public void onClick(View v) {
				if(!((AKApplication)getApplication()).isNetworkAvailable())
				{
					hideButtons();
					showMyLibrary();
				}
				else
				{
					if(!((AKApplication)getApplication()).isGridViewSelected())
					{
						secViewSelectButton.setImageResource(R.drawable.tileviewactive);
						((AKApplication)getApplication()).setGridViewSelected(true);
						secBookStoreListView.setAdapter(gridAdapter);
					}
					else
					{					
						secViewSelectButton.setImageResource(R.drawable.listviewactive);
						((AKApplication)getApplication()).setGridViewSelected(false);
						secBookStoreListView.setAdapter(listAdapter);				
					}
				}
			}
		});
		
		
		
		// Offline, the tap first switches the screen to the library; the category menu is shown in
		// both cases.
		secCategoriesButton.setOnClickListener(new Button.OnClickListener()
		{
			public void onClick(View v) {				
				if(!((AKApplication)getApplication()).isNetworkAvailable())
				{
					hideButtons();
					showMyLibrary();
				}
				categoryMenu.show(v);
			}
		});
		
		
		secOptionsButton.setOnClickListener(new Button.OnClickListener()
		{
			public void onClick(View v) {					
				settingsMenu.show(v);	
			}
		});
		
		// The library opens only when the user metadata holds at least one book; otherwise a toast
		// is shown and section is left unchanged.
		secMyLibraryButton.setOnClickListener(new Button.OnClickListener()
		{
			public void onClick(View v) {
				if(!((AKApplication)getApplication()).isNetworkAvailable())
				{
					hideButtons();
				}
				if(((AKApplication)getApplication()).getUserMetadata() != null && ((AKApplication)getApplication()).getUserMetadata().getBookCount()>0)
					showMyLibrary();
				else
				{
					Toast.makeText(AKSubBookShelfView.this, "No books available in your library", Toast.LENGTH_SHORT).show();
				}
			}			
		});
		
		// actionId is the category id set on each item in populateCategories.
		categoryMenu.setOnActionItemClickListener(new QuickAction.OnActionItemClickListener()
		{			
			public void onItemClick(QuickAction source, int pos, int actionId) {				
				displayCategorizedBooks(actionId);
			}
		});
		
		settingsMenu.setOnActionItemClickListener(new QuickAction.OnActionItemClickListener()
		{			
	        public void onItemClick(QuickAction source, int pos, int actionId)
	        {
	        	switch(actionId)
	        	{
	        		case LogoutID:
	        			((AKApplication)getApplication()).logoutUser(AKSubBookShelfView.this);
	        			break;
	        			
	        		case infoID:	        			
	        			infoDialog();
	        			break;
	        						
	        		case rateID:	        			
	        			// Rating needs a connection; the settings flag is set on the application
	        			// object before the AppRate prompt is initialised.
	        			if(((AKApplication)getApplication()).isNetworkAvailable())
	        			{
	        				((AKApplication)getApplication()).setRateFromSettings(true);
	        				AppRate rate = new AppRate(AKSubBookShelfView.this).setMinDaysUntilPrompt(3);
							rate.init();
	        			}
	        			else
	        			{
	        				Toast.makeText(AKSubBookShelfView.this, "Internet connectivity not available!", Toast.LENGTH_SHORT).show();
	        			}
	        			break;	        			
	        			
	        		case userSettingsID:	        			
	        			userSettingsDialog();
	        			break;
	        	}
	        }
		});
		
		
		// Only library mode reloads data; every other path calls onRefreshComplete at once, since
		// the pull indicator keeps spinning until that call is made.
		secBookStoreListView.setOnRefreshListener(new OnRefreshListener() {			
			public void onRefresh() {
				if(((AKApplication)getApplication()).getCategoryFlag().equals("mylibrary"))
				{
					if(((AKApplication)getApplication()).isNetworkAvailable())	
						new AsyncGetUserLibrary().execute();
					else
					{
						Toast.makeText(AKSubBookShelfView.this, "No internet Connection!", Toast.LENGTH_SHORT).show();
						secBookStoreListView.onRefreshComplete();
					}
				}					
				else
					secBookStoreListView.onRefreshComplete();
					
			}
		});
	}
	
	/**
	 * Setting the flag makes onStart and the refresh listener treat this screen as the library
	 * from now on.
	 */
	private void showMyLibrary()
	{
		((AKApplication)getApplication()).setCategoryFlag("mylibrary");
		if(((AKApplication)myApp).isAdmin())
			section = ((AKApplication) myApp).getUserMetadata();
		else
			section = getMappedSectionObject(((AKApplication) myApp).getUserMetadata());
		secTextinStoreGradient.setText("My Library");
		// bid is rebuilt before the notifications because the grid adapter indexes bid by row
		// while it binds.
		arrangeGridItemList2();
		listAdapter.notifyDataSetChanged();
		gridAdapter.notifyDataSetChanged();
	}
	
	private void hideButtons()
	{
		secCategoriesButton.setVisibility(View.GONE);
		secMyLibraryButton.setVisibility(View.GONE);
	}
		
	public void initializeAdapters()
	{
		gridAdapter = new SampleGridAdapter(this);
		listAdapter = new AKBookShelfListAdapter(this);
	}
	
	/**
	 * Attaches the adapter for the stored view mode and sets the toggle icon to match it.
	 */
	public void showBookList()
	{
		if(((AKApplication)myApp).isGridViewSelected())
		{
			secBookStoreListView.setAdapter(gridAdapter);
			secViewSelectButton.setImageResource(R.drawable.tileviewactive);
		}
		else
		{	
			secBookStoreListView.setAdapter(listAdapter);
			secViewSelectButton.setImageResource(R.drawable.listviewactive);
		}
	}
	
	/**
	 * Offline outside library mode, this switches to the library and returns without opening the
	 * detail screen; offline in library mode it still opens details. The id goes to the detail
	 * activity as the int extra "bookid".
	 */
	public void goToDetail(int id)
	{	
		String f = ((AKApplication)myApp).getCategoryFlag();
		if(!((AKApplication)getApplication()).isNetworkAvailable())
		{			
			hideButtons();
			if(!f.equals("mylibrary"))
			{
				showMyLibrary();
				return;
			}
		}
		Intent gridDetailIntent = new Intent(AKSubBookShelfView.this, AKSubBookDetailView.class);
		gridDetailIntent.putExtra("bookid", id);
		startActivity(gridDetailIntent);
	}
	
	
	/**
	 * A null section leaves the previous bookLength and bid in place. Rows are ceil(count/3), so 7
	 * books give 7/3.0 = 2.33, rounded up to 3 rows.
	 */
	public void arrangeGridItemList2()
	{
		if(section != null)
		{
			bookLength = section.getBookCount();
			bid = convertTo2DArray2((int) Math.ceil(bookLength/3.0f));			
		}
	}
	
	
	// Lays out the book ids three per row for the grid view; empty slots stay 0.
	public int[][] convertTo2DArray2(int rows)
	{
		// With 7 books and 3 rows: row 0 holds books 0 to 2 and row 1 holds books 3 to 5; in row
		// 2, book 6 fills slot 0, then j+count reaches 7 and the loop stops, so slots [2][1] and
		// [2][2] keep 0.
		int[][] bookIds = new int[rows][3];

		int count = 0;
		for (int i = 0; i < rows; i++) 
		{
			for (int j = 0; j < 3 && (j+count) < section.getBookCount(); j++) 
			{				
				bookIds[i][j] = section.getBook(j + count).getBook_id();
			}
			// count grows by 3 per row even when the inner loop stops early, so row i always
			// starts at book 3i.
			count += 3;
		}
		return bookIds;
	}
	
	
	/**
	 * Caches the child views of one list row in its tag, so recycled rows skip findViewById.
	 */
	static class ListViewHolder
	{
		ImageView bookCoverImageinList, highlightImage;
		TextView bookTitle, authorName, bookPrice, bookRating;
		RatingBar bookRatingBar;
	}
	
	
	/**
	 * Holds the three cover views of one grid row and the ribbon overlay drawn on each.
	 */
	static class GridViewHolder
	{		
		ImageView coverImage1, coverImage2, coverImage3, secHighlightImginGrid1, secHighlightImginGrid2, secHighlightImginGrid3;
	}
	
	/**
	 * One row per book in section; because it reads section on every call, notifyDataSetChanged is
	 * enough after section is replaced.
	 */
	private class AKBookShelfListAdapter extends BaseAdapter
	{
		private LayoutInflater inflater;
	    private Context context;
	    private ListViewHolder viewHolder;
	    
		public AKBookShelfListAdapter(Context context) 
		{
			this.context = context;
			inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			
		}
		
		@Override
		public int getCount() {
			return section.getBookCount();
		}

		@Override
		public Object getItem(int position) {
			// Returns the book id boxed as an Integer; getView and the click listener cast it back
			// to look up the lent state and open details.
			return section.getBook(position).getBook_id();
		}

		@Override
		public long getItemId(int position) {
			// All rows report id 0; nothing here uses item ids, only positions.
			return 0;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			// Only new rows are inflated and looked up; recycled rows get their holder back from
			// the tag.
			if (convertView == null) 
			{
				convertView = inflater.inflate(R.layout.booklistitem, null);
				
				viewHolder = new ListViewHolder();
				viewHolder.bookCoverImageinList = (ImageView) convertView.findViewById(R.id.bookCoverImageinList);
				viewHolder.highlightImage = (ImageView) convertView.findViewById(R.id.highlightImage);
				viewHolder.bookTitle = (TextView) convertView.findViewById(R.id.listBookTitle);
				viewHolder.authorName = (TextView) convertView.findViewById(R.id.listAuthorName);
				viewHolder.bookPrice = (TextView) convertView.findViewById(R.id.listBookPrice);
				viewHolder.bookRating = (TextView) convertView.findViewById(R.id.listRatingTextView);
				viewHolder.bookRatingBar = (RatingBar) convertView.findViewById(R.id.listConstRatingBar);
				
								
				viewHolder.bookTitle.setTypeface(face);
				viewHolder.authorName.setTypeface(face);
				
				convertView.setTag(viewHolder);
			}
			else
			{
				viewHolder = (ListViewHolder) convertView.getTag();
			}
			
			// Row height is 28% of the screen height and is set on each bind, recycled rows
			// included.
			convertView.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, (int)(((AKApplication)getApplication()).getScreenHeight() * 0.28)));
			
			// Cover width is a quarter of the screen width and its height is width / 0.765. On a
			// 720-pixel-wide screen that is 180 by 235, and the ribbon below becomes
			// (int)(235*0.70) = 164 high and (int)(164*0.76) = 124 wide.
			int w = viewHolder.bookCoverImageinList.getLayoutParams().width = (int) (((AKApplication)getApplication()).getScreenWidth() * 0.25);
			int h = viewHolder.bookCoverImageinList.getLayoutParams().height = (int) (w * 1 / 0.765);
			
			int hHeight = viewHolder.highlightImage.getLayoutParams().height = (int) (h * 0.70);
			viewHolder.highlightImage.getLayoutParams().width = (int) (hHeight * 0.76);
			
			viewHolder.bookTitle.setText(section.getBook(position).getBook_title_and());
			viewHolder.authorName.setText(section.getBook(position).getAuthor_and());		
			
			// A price of "0" or "FREE" shows as FREE; anything else gets the "Rs." prefix.
			if(!section.getBook(position).getBook_price().equals("0") && !section.getBook(position).getBook_price().equals("FREE"))
				viewHolder.bookPrice.setText("Rs." + section.getBook(position).getBook_price());
			else
				viewHolder.bookPrice.setText("FREE");
			
			// The ribbon marks lent books. Other rows are set to transparent so a recycled row
			// does not keep the previous book's ribbon.
			if(((AKApplication)myApp).checkIfBookisLended((Integer) getItem(position)))
			{
				viewHolder.highlightImage.setImageResource(R.drawable.ribbon);
			}
			else
			{
				viewHolder.highlightImage.setImageResource(android.R.color.transparent);
			}
			
			viewHolder.bookRating.setText(section.getBook(position).getBook_rating() + "/5");
			viewHolder.bookRatingBar.setRating((float)section.getBook(position).getBook_rating());
			
			// The image loader fetches the cover and sets it on the view without blocking this
			// call.
			ImageLoader.getInstance().displayImage(section.getBook(position).getImg_url(), viewHolder.bookCoverImageinList);
				
			// A new listener is set on each bind so a recycled row opens the book at its current
			// position.
			convertView.setOnClickListener(new OnClickListener()
			{
				public void onClick(View v)
				{
					goToDetail((Integer) getItem(position));
				}	
			});
			
			return convertView;
		}
		
	}
	
	
	/**
	 * One row per three books, read from bid; arrangeGridItemList2 must run before
	 * notifyDataSetChanged or rows will be bound from a stale grid.
	 */
	private class SampleGridAdapter extends BaseAdapter
	{
		private LayoutInflater inflater;
	    private Context context;

	    private GridViewHolder viewHolder;


	    public SampleGridAdapter(Context context) 
	    {
	    	this.context = context;
	    	inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	    }

	    
	    public int getCount() 
	    {
	      	// Uses the same ceil(bookLength/3) as arrangeGridItemList2, so the row count matches
	      	// bid's length; 0 books give 0 rows.
	      	return (int) Math.ceil(bookLength/3.0f);
	    }

	    
	    public Object getItem(int position) 
	    {
	    	return null;
	    }

	    
	    public long getItemId(int position) 
	    {
	    	return 0;
	    }
	        
	    
	    public View getView(final int position, View convertView, ViewGroup parent) 
	    {	        
	        if (convertView == null) 
	        {
	    		convertView = inflater.inflate(R.layout.bookgrid, null);
	            
	            viewHolder = new GridViewHolder();
	            viewHolder.coverImage1 = (ImageView) convertView.findViewById(R.id.coverImageView1);
	            viewHolder.coverImage2 = (ImageView) convertView.findViewById(R.id.coverImageView2);
	            viewHolder.coverImage3 = (ImageView) convertView.findViewById(R.id.coverImageView3);
	            
	            viewHolder.secHighlightImginGrid1 = (ImageView) convertView.findViewById(R.id.highlightImageinGrid1);
	            viewHolder.secHighlightImginGrid2 = (ImageView) convertView.findViewById(R.id.highlightImageinGrid2);
	            viewHolder.secHighlightImginGrid3 = (ImageView) convertView.findViewById(R.id.highlightImageinGrid3);
	            
	            convertView.setTag(viewHolder);
	        }
	        else
	        {
	        	viewHolder = (GridViewHolder) convertView.getTag();
	        }
	        
	        // Cover URLs come from the catalog lookup in getImagefromID, not from section, so
	        // admins and other users may resolve them from different sources.
	        String url1 = getImagefromID(bid[position][0]);            
            String url2 = getImagefromID(bid[position][1]);            
            String url3 = getImagefromID(bid[position][2]);
            
            // Slot 0 of every row holds a book because rows are ceil(count/3), so only slots 1 and
            // 2 switch visibility.
            if(url1 != null && !url1.equals(""))
            	ImageLoader.getInstance().displayImage(url1, viewHolder.coverImage1);
            
            if(url2 != null && !url2.equals(""))
            {
            	// A recycled row may have had this slot hidden for a short last row, so it is made
            	// visible again before loading.
            	if(!viewHolder.coverImage2.isShown())
            		viewHolder.coverImage2.setVisibility(View.VISIBLE);
            	ImageLoader.getInstance().displayImage(url2, viewHolder.coverImage2);
            }
            else
            {
            	viewHolder.coverImage2.setVisibility(View.GONE);
            }
            
            if(url3 != null && !url3.equals(""))
            {
            	if(!viewHolder.coverImage3.isShown())
            		viewHolder.coverImage3.setVisibility(View.VISIBLE);
            	ImageLoader.getInstance().displayImage(url3, viewHolder.coverImage3);
            }
            else
            {
            	viewHolder.coverImage3.setVisibility(View.GONE);
            }
            
            // Each slot's ribbon is set or cleared on every bind; empty slots pass id 0 to the
            // lent check.
            if(((AKApplication)myApp).checkIfBookisLended(bid[position][0]))
			{
				viewHolder.secHighlightImginGrid1.setImageResource(R.drawable.ribbon);
			}
			else
			{
				viewHolder.secHighlightImginGrid1.setImageResource(android.R.color.transparent);
			}
            
            if(((AKApplication)myApp).checkIfBookisLended(bid[position][1]))
			{
				viewHolder.secHighlightImginGrid2.setImageResource(R.drawable.ribbon);
			}
			else
			{
				viewHolder.secHighlightImginGrid2.setImageResource(android.R.color.transparent);
			}
            
            if(((AKApplication)myApp).checkIfBookisLended(bid[position][2]))
			{
				viewHolder.secHighlightImginGrid3.setImageResource(R.drawable.ribbon);
			}
			else
			{
				viewHolder.secHighlightImginGrid3.setImageResource(android.R.color.transparent);
			}
	        
	           
			// Same row and cover sizing as the list adapter, applied to all three slots.
			convertView.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, (int)(((AKApplication)getApplication()).getScreenHeight() * 0.28)));
			
			int w = (int) (((AKApplication)getApplication()).getScreenWidth() * 0.25);
			int h = (int) (w * 1 / 0.765);
			
			viewHolder.coverImage1.getLayoutParams().height = h;
			viewHolder.coverImage2.getLayoutParams().height = h;
			viewHolder.coverImage3.getLayoutParams().height = h;
			viewHolder.coverImage1.getLayoutParams().width = w;			
			viewHolder.coverImage2.getLayoutParams().width = w;
			viewHolder.coverImage3.getLayoutParams().width = w;
			
			// h and w are reused for the ribbon: 70% of the cover height, then 76% of that, e.g.
			// 235 gives 164 by 124.
			h = (int) (h * 0.70);
			w = (int) (h * 0.76);
			viewHolder.secHighlightImginGrid1.getLayoutParams().height = h;
			viewHolder.secHighlightImginGrid2.getLayoutParams().height = h;
			viewHolder.secHighlightImginGrid3.getLayoutParams().height = h;
			viewHolder.secHighlightImginGrid1.getLayoutParams().width = w;
			viewHolder.secHighlightImginGrid2.getLayoutParams().width = w;
			viewHolder.secHighlightImginGrid3.getLayoutParams().width = w;
            
                        
            viewHolder.coverImage1.setOnClickListener(new Button.OnClickListener() 
            {            	            			
				public void onClick(View v) 
				{
					// Empty slots hold id 0, so taps on them do nothing.
					if(bid[position][0] != 0)
					{
						goToDetail(bid[position][0]);						
					}
				}
			});
            
            viewHolder.coverImage2.setOnClickListener(new Button.OnClickListener() 
            {            	
				public void onClick(View v) 
				{
					if(bid[position][1] != 0)
					{
						goToDetail(bid[position][1]);						
					}
				}
			});
            
            viewHolder.coverImage3.setOnClickListener(new Button.OnClickListener() 
            {            	
				public void onClick(View v) 
				{
					if(bid[position][2] != 0)
					{
						goToDetail(bid[position][2]);						
					}
				}
			});

	        return convertView;	        
	    }
	    
	}	
	
	
	/**
	 * Builds a new section in the order of the purchased ids in s, copying details from the full
	 * catalog or, failing that, from the free catalog. Ids known to neither catalog are skipped
	 * and raise isUnknown. It returns an empty section when s or the full catalog is null or
	 * empty.
	 */
	public AKMainSection getMappedSectionObject(AKMainSection s)
	{
		AKMainSection abSection = ((AKApplication) myApp).getAllBooks();
		AKMainSection fbSection = ((AKApplication) myApp).getfreeBooks();
		AKMainSection mappedSection = new AKMainSection();		
		
		if(s!= null && s.getBookCount()>0 && abSection != null && abSection.getBookCount()>0)
		{			
			for(int i = 0; i<s.getBookCount();i++) 
			{
				AKBookItem item = null;
				
				int pos = abSection.getPosition(s.getBook(i).getBook_id());
				// isUnknown is only ever set to true here; nothing in this screen sets it back.
				if(!((AKApplication)myApp).isAllBook(s.getBook(i).getBook_id()) && !((AKApplication)myApp).isFreeBook(s.getBook(i).getBook_id()))
				{
					isUnknown = true;
				}				
				else if(pos<0)
				{
					// free book...
					int p = fbSection.getPosition(s.getBook(i).getBook_id());
					// An id that isFreeBook accepts but the free section cannot locate adds no
					// item.
					if(p != -1)
					{						
						item = new AKBookItem();
						item.setBook_id(s.getBook(i).getBook_id());
						item.setBook_title_and(fbSection.getBook(p).getBook_title_and());
						item.setBook_price(fbSection.getBook(p).getBook_price());
						item.setBook_rating(fbSection.getBook(p).getBook_rating());
						item.setBook_desc_and(fbSection.getBook(p).getBook_desc_and());
						item.setAuthor_and(fbSection.getBook(p).getAuthor_and());
						item.setImg_url(fbSection.getBook(p).getImg_url());
						item.setCatList(fbSection.getBook(p).getCatList());
						mappedSection.addBook(item);
					}
				}					
				else
				{
					// Full-catalog entries keep their text in getBook_desc and getAuthor_name,
					// which are copied into the _and fields that the list rows read.
					item = new AKBookItem();
					item.setBook_id(s.getBook(i).getBook_id());
					item.setBook_title_and(abSection.getBook(pos).getBook_title_and());
					item.setBook_price(abSection.getBook(pos).getBook_price());
					item.setBook_rating(abSection.getBook(pos).getBook_rating());
					item.setBook_desc_and(abSection.getBook(pos).getBook_desc());
					item.setAuthor_and(abSection.getBook(pos).getAuthor_name());
					item.setImg_url(abSection.getBook(pos).getImg_url());
					item.setCatList(abSection.getBook(pos).getCatList());
					mappedSection.addBook(item);					
				}
			}	
			
			return mappedSection;
		}
		
		return mappedSection;
		
	}
	
	
	/**
	 * Linear search by id: admins search their metadata and others search the full catalog, then
	 * the free catalog is tried; null when the id is in neither. Each grid row runs it three
	 * times.
	 */
	public String getImagefromID(int bookid)
	{
		AKMainSection aks;
		if(((AKApplication)myApp).isAdmin())
			aks = ((AKApplication) myApp).getUserMetadata();
		else
			aks = ((AKApplication) myApp).getAllBooks();
		
		if(aks != null && aks.getBookCount()>0)
		{			
			for(int i = 0; i<aks.getBookCount(); i++) {
				if(aks.getBook(i).getBook_id()==bookid) {
					return aks.getBook(i).getImg_url();
				}
			}
		}
		
		aks = ((AKApplication) myApp).getfreeBooks();
		
		if(aks != null && aks.getBookCount()>0)
		{
			for(int i = 0; i<aks.getBookCount(); i++) {
				if(aks.getBook(i).getBook_id()==bookid) {
					return aks.getBook(i).getImg_url();
				}
			}
		}
		
		return null;
	}
	
	
	/**
	 * Searches only the metadata captured in onCreate, so later library refreshes are not seen.
	 */
	public String getImagefromID2(int bookid)
	{		
		if(meta != null && meta.getBookCount()>0)
		{
			for(int i = 0; i<meta.getBookCount(); i++) {
				if(meta.getBook(i).getBook_id()==bookid) {
					return meta.getBook(i).getImg_url();
				}
			}
		}
		
		return null;
	}
	
	
	/**
	 * Header height is 10% of the screen height and the gradient band 5%; each header button is
	 * two thirds of the header height wide and the full header height tall. On a 1280-pixel
	 * screen: header 128, band 64, buttons 85 by 128.
	 */
	private void applyWidgetDimensions()
	{
		secHeaderContainer.getLayoutParams().height = (int) (((AKApplication)getApplication()).getScreenHeight() * 0.1);	
		
		secMyLibraryButton.setPadding(3, 0, 3, 0);
		secOptionsButton.setPadding(0, 0, 3, 0);
		secAssamKartImageView.setPadding(15, 0, 0, 0);
		
		secGradientRow.getLayoutParams().height=(int) (((AKApplication)getApplication()).getScreenHeight() * 0.05);
		
		ViewGroup.LayoutParams btnLayParams1 = secCategoriesButton.getLayoutParams();
		ViewGroup.LayoutParams btnLayParams2 = secMyLibraryButton.getLayoutParams();
		ViewGroup.LayoutParams btnLayParams3 = secOptionsButton.getLayoutParams();
		
		int w = (secHeaderContainer.getLayoutParams().height * 2) / 3;
		
		btnLayParams1.width = w;
		btnLayParams2.width = w;
		btnLayParams3.width = w;
		
		btnLayParams1 = secCategoriesButton.getLayoutParams();
		btnLayParams2 = secMyLibraryButton.getLayoutParams();
		btnLayParams3 = secOptionsButton.getLayoutParams();
		
		w = secHeaderContainer.getLayoutParams().height;
		
		btnLayParams1.height = w;
		btnLayParams2.height = w;
		btnLayParams3.height = w;		
	}
	
	
	/**
	 * Adds one item per category, using the category id as the action id that
	 * displayCategorizedBooks receives.
	 */
	public void populateCategories()
	{
		BookCategory category = ((AKApplication)getApplication()).getAllCategories();
		
				
		if(category != null && category.getCount() > 0)
		{	
			for(int i = 0; i < category.getCount();i++)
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
	 * Category books are read from stored settings keyed by the id as a string. When that is null
	 * or empty, only a toast is shown and the current section stays.
	 */
	public void displayCategorizedBooks(int cid)
	{
		AKMainSection catg_books = (AKMainSection) ((AKApplication)getApplication()).ReadSettings(String.valueOf(cid));
		if(catg_books != null && catg_books.getBookCount()>0)
		{
			((AKApplication)getApplication()).setCategorizedBookInfo(catg_books);
			((AKApplication)getApplication()).setCurrCatgName(getCategoryName(cid));
			((AKApplication)getApplication()).setCategoryFlag("category");
			// The section is stored on the application object and read back, so onStart reloads
			// the same category when the user returns.
			section = ((AKApplication) myApp).getCategorizedBookInfo();
			secTextinStoreGradient.setText(((AKApplication) myApp).getCurrCatgName());
			arrangeGridItemList2();
			listAdapter.notifyDataSetChanged();
			gridAdapter.notifyDataSetChanged();
		}
		else
		{
			Toast.makeText(this, "No books available in this category", Toast.LENGTH_SHORT).show();	
		}
	}
	
	
	/**
	 * Linear search over all categories; returns null when no category has this id.
	 */
	public String getCategoryName(int catID)
	{
		String categoryName;
		
		BookCategory categorylist = ((AKApplication)getApplication()).getAllCategories();
		
		for(int i=0;i<categorylist.getCount();i++)
		{
			if(catID==categorylist.getCategoryfromList(i).getCategoryID())
			{
				categoryName=categorylist.getCategoryfromList(i).getCategoryName();
				return categoryName;
			}
		}
		
		return null;
	}
	
	
	/**
	 * The list has one entry, so item 0 is the only case. It needs a connection and opens
	 * userConfirmationDialog; offline it shows a toast.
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
        		switch (item)
        		{
        			case 0:
        				if(((AKApplication)getApplication()).isNetworkAvailable())
	        			{
	        				userConfirmationDialog();
	        			}
	        			else
	        			{
	        				Toast.makeText(AKSubBookShelfView.this, "Internet connectivity not available!", Toast.LENGTH_SHORT).show();
	        			}
	        			break;	        			
        		}                		        		
        	}
        });
        
        AlertDialog alert=builder.create();
        alert.show();
	}
	
	
	@Override
	protected void onDestroy()
	{
		super.onDestroy();
	}
	
	
	@Override
	public void onBackPressed()
	{
		// Offline, back hands over to the application's exit alert; online it just closes this
		// screen.
		if(!((AKApplication)getApplication()).isNetworkAvailable())
			((AKApplication)myApp).showAlertForExit(this);
		else
			AKSubBookShelfView.this.finish();
	}
	
	
	/**
	 * Runs after onCreate and on every return to this screen, and reloads section from the
	 * application object so flag and data changes made elsewhere show up. Offline it first forces
	 * library mode.
	 */
	@Override
	protected void onStart()
	{
		super.onStart();
		
		if(!((AKApplication)getApplication()).isNetworkAvailable())
		{
			hideButtons();
			((AKApplication)myApp).setCategoryFlag("mylibrary");
			// showMsg keeps this toast to once per activity instance, however often the screen is
			// restarted.
			if(showMsg)
			{
				Toast.makeText(getApplicationContext(), "Internet Connectivity not available. You can only view your library!", Toast.LENGTH_LONG).show();
				showMsg = false;
			}
		}
		
		
		String flag = ((AKApplication)myApp).getCategoryFlag();
		if(flag.equals("category"))
		{
			section = ((AKApplication) myApp).getCategorizedBookInfo();
			secTextinStoreGradient.setText(((AKApplication) myApp).getCurrCatgName());
			arrangeGridItemList2();
			listAdapter.notifyDataSetChanged();
			gridAdapter.notifyDataSetChanged();
		}	
		else if(flag.equals("mylibrary"))
		{
			if(((AKApplication)myApp).isAdmin())
				section = ((AKApplication) myApp).getUserMetadata();
			else
				section = getMappedSectionObject(((AKApplication) myApp).getUserMetadata());
			secTextinStoreGradient.setText("My Library");
			arrangeGridItemList2();
			listAdapter.notifyDataSetChanged();
			gridAdapter.notifyDataSetChanged();
		}
		else if(flag.equals("search"))
		{
			section = ((AKApplication) myApp).getSearchResult();
			secTextinStoreGradient.setText("Search Results");
			arrangeGridItemList2();
			listAdapter.notifyDataSetChanged();
			gridAdapter.notifyDataSetChanged();
		}
	}
	
	
	/**
	 * Re-logs the user in to fetch fresh library metadata. The login data is read when the task is
	 * created; onPreExecute and onPostExecute run on the UI thread, and doInBackground does the
	 * network calls.
	 */
	private class AsyncGetUserLibrary extends AsyncTask<Void, Void, String>
	{
		AKUserData userlogindata = ((AKApplication)myApp).getUserLoginData();
		String secKey, encUserName, encPassword;
		@Override
		protected void onPreExecute()
		{
			super.onPreExecute();
			
			// A fresh 24-character key encrypts the user name and password, and is sent along in
			// the request as skey.
			secKey = ((AKApplication)AKSubBookShelfView.this.getApplication()).randomString(24);
			encUserName = ((AKApplication)myApp).encryptData(userlogindata.getUserName(), secKey);
			encPassword = ((AKApplication)myApp).encryptData(userlogindata.getPassWord(), secKey);
		}
		
		@Override
		protected String doInBackground(Void... params)
		{
			String response = null, param = null;
	        AKJSONRequest req = new AKJSONRequest(AKSubBookShelfView.this);
	        
	        try
	        {
		        // Every value is form-encoded; UTF-8 is always available in Java, so the catch
		        // leaves param set in practice.
		        param = "username=" + URLEncoder.encode(encUserName, "UTF-8") + "&password=" 
		        		+ URLEncoder.encode(encPassword, "UTF-8") + "&deviceid=" + URLEncoder.encode(((AKApplication)myApp).getDeviceID(), "UTF-8")
		    			+ "&dname=" + URLEncoder.encode(((AKApplication)myApp).getDeviceName(), "UTF-8") 
		    			+ "&dversion=" + URLEncoder.encode(((AKApplication)myApp).getDevOSVersion(), "UTF-8") 
		    			+ "&skey=" + URLEncoder.encode(secKey, "UTF-8");
	        }
	        catch(UnsupportedEncodingException uee)
	        {
	        	
	        }
	        
	        // Up to five attempts, stopping at the first non-null, non-empty reply; after five
	        // failures the last reply, which may be null or empty, is returned.
	        for(int i=0;i<5;i++)
	        {
	        	response = req.authenticateUserWithHttpUrlConn("https://bookstore.example/login2",param);
	        	
	        	if(!(response == null || response.equals("")))
	        		break;
	        }
	        
			return response;
		}
		
		@Override
		protected void onPostExecute(String result)
		{				
			super.onPostExecute(result);
			
			// The replies "false", "login", "admin" or anything starting with "device_error" only
			// end the refresh; any other non-empty reply is treated as library metadata.
			if(result != null && !result.equals(""))
			{
				if(result.equals("false"))
				{
					secBookStoreListView.onRefreshComplete();
				}
				else if(result.equals("login"))
				{
					secBookStoreListView.onRefreshComplete();
				}
				else if(result.startsWith("device_error"))
				{
					secBookStoreListView.onRefreshComplete();
				}
				else if(result.equals("admin"))
				{					
					secBookStoreListView.onRefreshComplete();
				}
				else
				{
					((AKApplication)myApp).retrieveTempMetaData(result);					
					// Runs after retrieveTempMetaData has taken in the reply.
					metafunc.updateOriginalmetadata();
					
					// Covers download in a separate task, while the list below is rebuilt right
					// away from the new metadata.
					new AsyncUserLibraryImageRefresh().execute();
					
					if(((AKApplication)myApp).isAdmin())
						section = ((AKApplication) myApp).getUserMetadata();
					else
						section = getMappedSectionObject(((AKApplication) myApp).getUserMetadata());
					
					secTextinStoreGradient.setText("My Library");
					arrangeGridItemList2();
					listAdapter.notifyDataSetChanged();
					gridAdapter.notifyDataSetChanged();					
					// onRefreshComplete is called on every branch so the pull indicator always
					// stops.
					secBookStoreListView.onRefreshComplete();
				}
			}
			else
			{
				secBookStoreListView.onRefreshComplete();
			}
		}
		
	}
	
	
	/**
	 * Downloads library cover images off the UI thread; it has no onPostExecute, so no view is
	 * redrawn when it finishes.
	 */
	public class AsyncUserLibraryImageRefresh extends AsyncTask<Void, Void, Void>
	{
		@Override
		protected Void doInBackground(Void... params)
		{
			metafunc.downloadImagesFromServer();
			
			return null;
		}
	}

}

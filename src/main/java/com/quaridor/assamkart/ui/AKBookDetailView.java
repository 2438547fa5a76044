/*
 * Shows one book's detail screen as a child of a tab-group activity and drives buying,
 * downloading, reading, previewing, lending return, rating and recommendations for it. Button
 * labels are worked out from the shared application object's book lists and user metadata, and
 * each click acts on the label it currently shows. Downloads run on a DownloaderThread that
 * reports progress and results to activityHandler. In parallel, AsyncGetKeyFromServer fetches the
 * book's key and salt and stores them either in the user metadata or in the application-wide pair.
 * On completion the handler checks that pair, copies it into the metadata for free books, and then
 * clears it.
 */
package com.quaridor.assamkart.ui;

import android.app.Activity;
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
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.quaridor.assamkart.books.AKBookDate;
import com.quaridor.assamkart.books.AKBookItem;
import com.quaridor.assamkart.books.AKLendBookFunc;
import com.quaridor.assamkart.books.AKMainSection;
import com.quaridor.assamkart.download.DownloaderThread;
import com.quaridor.assamkart.parser.AKJSONRequest;
import com.quaridor.assamkart.security.DecryptUtility;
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
 * Runs inside a TabGroupActivity parent, so toasts, dialogs and helper objects mostly take
 * getParent() as their context instead of this activity.
 */
public class AKBookDetailView extends Activity {
	
	/**
	 * Posted with a form-encoded bookid; the reply is parsed as JSON holding a "recomended" array
	 * of objects with a "bid" field.
	 */
	private final String REC_URL = "https://bookstore.example/you-may-like";
	
	/**
	 * Posted with bid; the whole non-empty reply body is kept as the web address opened by the Buy
	 * button.
	 */
	private final String BUY_URL = "https://bookstore.example/buy-book";
	
	/**
	 * Posted with bookid, rating, comment and username; a reply of exactly "true" counts as
	 * success.
	 */
	private final String RATING_URL = "https://bookstore.example/app-rating";
	
	/**
	 * Read from the intent extra "bookid" and used as the key for every lookup, server request and
	 * file name (userName_bookID.akr, plus a _preview variant).
	 */
	private int bookID;
	
	private Application myApp;
	
	private TextView bookNameinDetail;
	
	private TextView authorinDetail;
	
	private RatingBar bookRatingBar;
	
	private TextView priceinDetail;
	
	private TextView bookDescinDetail;
	
	private ImageView bookImageinDetail;
	
	private Button buyButtoninDetail;
	
	private Button previewButtoninDetail;
	
	private HorizontalListView recommendedBooksList;
	
	/**
	 * Same object as this, kept so anonymous listeners and the handler can reach the activity for
	 * strings, toasts and child-activity bookkeeping.
	 */
	private AKBookDetailView thisActivity;
	
	/**
	 * Stays null when the application has no login data; it is still put into file names and
	 * request URLs.
	 */
	private String userName;
	
	private AKMainSection section;
	
	private String devId;
	
	private ProgressDialog progressDialog;
	
	/**
	 * Message codes switched on in activityHandler; the first two and the connecting code open
	 * progress dialogs, and the others close them.
	 */
	public final static int MESSAGE_DOWNLOAD_STARTED = 1000;
	public final static int MESSAGE_DOWNLOAD_COMPLETE = 1001;
	public final static int MESSAGE_UPDATE_PROGRESS_BAR = 1002;
	public final static int MESSAGE_DOWNLOAD_CANCELED = 1003;
	public final static int MESSAGE_CONNECTING_STARTED = 1004;
	public final static int MESSAGE_ENCOUNTERED_ERROR = 1005;
	public final static int MESSAGE_DOWNLOAD_FAILED_ERROR = 1006;
	
	/**
	 * Holds the most recent download thread so cancel and error messages can interrupt it.
	 */
	private Thread downloaderThread;
	
	private AKJSONRequest jsonReq;
	
	/**
	 * Null until AsyncRecommendedBooks finishes; RecommendedListAdapter reads this field directly
	 * rather than a copy.
	 */
	private ArrayList<Integer> recBookIds;
	
	/**
	 * Static so the count carries over when a new detail screen replaces this one, giving each
	 * child activity a distinct id such as recdetail1, then recdetail2.
	 */
	private static int suffix = 1;
	
	private RelativeLayout recMainLayout;
	
	private RelativeLayout detTopLayer;
	
	private ImageView highlightImageinDetail;
	
	/**
	 * Typeface given to recommended-book titles in RecommendedListAdapter.
	 */
	private Typeface face;
	
	/**
	 * The rating dialog built in createAlert; AsyncSubmitRating dismisses it, so a rating can only
	 * be submitted after createAlert has run.
	 */
	private AlertDialog alertDialog;
	
	private AKLendBookFunc lendFunc;
	
	/**
	 * The order matters here: views must be bound in setViewDimension before any label or size is
	 * set, section must be loaded before setBookDetails, and setBookStatus must run before the Buy
	 * check reads the button text.
	 */
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.bookdetailview);
		thisActivity = this;
		
		face = Typeface.createFromAsset(getAssets(), "fonts/GM-Ruthika-Regular.ttf");
		
		myApp = getApplication();
		
		jsonReq = new AKJSONRequest(getParent());
		
		lendFunc = new AKLendBookFunc(getParent());
		
		// The application object is cast to AKApplication throughout, so this activity depends on
		// the manifest naming that class as the application.
		this.devId = ((AKApplication)this.myApp).getDeviceID();
		
		if (((AKApplication) myApp).getUserLoginData() != null) {
			userName = ((AKApplication) myApp).getUserLoginData().getUserName();
		}
		
		// The intent must carry extras with "bookid"; if there are no extras, b is null and the
		// next line throws.
		Bundle b = getIntent().getExtras();
		this.bookID = b.getInt("bookid");
		
		setViewDimension();
		
		this.section = ((AKApplication) myApp).getAllBooks();
		
		// set button text
		setBookStatus();
		
		// The buy link is only fetched when the book resolved to Buy and the device is online;
		// AsyncBuyUrl keeps the button disabled until its reply arrives.
		if (this.buyButtoninDetail.getText().toString().equals("Buy") && ((AKApplication) myApp).isNetworkAvailable()) {
			AsyncBuyUrl abu = new AsyncBuyUrl();
			abu.execute();
		}
		
		setBookDetails(bookID);
		
		// Recommendations are skipped when offline, so the horizontal list gets no adapter at all.
		if (((AKApplication) myApp).isNetworkAvailable()) {
			AsyncRecommendedBooks arb = new AsyncRecommendedBooks();
			arb.execute();
		}
		
		// Only downloaded books are checked; checkBookUpdates also answers true when either the
		// publish date or the recorded download date is missing, so the prompt appears in that
		// case too.
		if (((AKApplication) myApp).isBookDownloaded(bookID, userName)) {
			boolean update = checkBookUpdates();
			if (update) {
				
				notifyBookUpdate();
			}
		}
		
		// Returning false lets the RatingBar handle the touch as well. The listener sees every
		// touch event of a gesture and acts once per tap, when the finger lifts.
		this.bookRatingBar.setOnTouchListener(new View.OnTouchListener() {

			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() != MotionEvent.ACTION_UP) return false;
				if (!((AKApplication) getApplication()).isNetworkAvailable()) {
					((AKApplication) getApplication()).showOffline(AKBookDetailView.this);
				} else {
					// Codes from checkBoughtBooks: 1 means the user owns the book and has not
					// rated it yet, so the rating dialog opens; 2 means already rated; 3 means not
					// in the user's library.
					int res = checkBoughtBooks();
					switch (res) {
					case 1:
						createAlert();
						break;
					case 2:
						Toast.makeText(getParent(), "You have already rated this book!", Toast.LENGTH_SHORT).show();
						break;
					case 3:
						Toast.makeText(getParent(), "You need to buy this book to rate it!", Toast.LENGTH_SHORT).show();
						break;
					default:
						break;
					}
				}
				return false;
			}
		});
		
		// The label set by setBookStatus or by the download handler chooses the action: Download
		// starts a download, Read decrypts and opens the local file, and Buy opens the store page
		// in a browser.
		this.buyButtoninDetail.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				
				if (!((AKApplication) getApplication()).isNetworkAvailable()) {
					((AKApplication) getApplication()).showOffline(AKBookDetailView.this);
				} else {
					Button b = (Button) v;
					if (b.getText().toString().equals("Download")) {
						
						downloadBook();
					} else if (b.getText().toString().equals("Read")) {
						
						// Disabled to stop repeated taps while decrypting; it is turned back on in
						// the failure branches below and in onResume while the label still reads
						// Read.
						buyButtoninDetail.setEnabled(false);
						((AKApplication) getApplication()).removeEpubFile();
						
						AKMainSection usermeta = ((AKApplication) myApp).getUserMetadata();
						// Reading needs this book's entry in user metadata with a non-empty
						// encrypted key and salt, which is the same test checkIfKeyisExisting
						// applies.
						if (usermeta != null && usermeta.getBookCount() > 0) {
							int p = usermeta.getPosition(bookID);
							if (p >= 0 && usermeta.getBook(p).getEncryptedKey() != null
									&& usermeta.getBook(p).getEncryptedKey().length() > 0
									&& usermeta.getBook(p).getSalt() != null
									&& usermeta.getBook(p).getSalt().length() > 0) {
								
								DecryptUtility dUtil = new DecryptUtility(getParent());
								dUtil.decryptBook(bookID, Environment.getExternalStorageDirectory() + "/Assamkart/"
										+ userName + "_" + bookID + ".akr");
							} else {
								Toast.makeText(getParent(),
										"Book cannot be loaded...Please remove the book and download it again!",
										Toast.LENGTH_SHORT).show();
								buyButtoninDetail.setEnabled(true);
							}
						} else {
							Toast.makeText(getParent(),
									"Book cannot be loaded...Please remove the book and download it again!",
									Toast.LENGTH_SHORT).show();
							buyButtoninDetail.setEnabled(true);
						}
					} else if (b.getText().toString().equals("Buy")) {
						
						// Falls back to the store's home page when AsyncBuyUrl returned nothing or
						// did not run.
						if (buyBookUrl == null || buyBookUrl.equals("")) {
							buyBookUrl = "https://bookstore.example";
						}
						Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(buyBookUrl));
						startActivity(browserIntent);
					}
				}
			}
		});
		
		// As with the buy button, the current label chooses the action; the preview label is set
		// by setBookStatus and by the download handler.
		this.previewButtoninDetail.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				if (!((AKApplication) getApplication()).isNetworkAvailable()) {
					((AKApplication) getApplication()).showOffline(AKBookDetailView.this.getParent());
				} else {
					String pButtonText = previewButtoninDetail.getText().toString();
					if (pButtonText.equals("Return Book")) {
						
						// After returning a lent book the labels are recomputed from the
						// application's lending and download state.
						lendFunc.returnBookFunc(bookID);
						setBookStatus();
					} else if (pButtonText.equals("Remove Book")) {
						deleteBookAlert();
					} else if (pButtonText.equals("Preview")) {
						
						((AKApplication) getApplication()).removeEpubFile();
						showBookPreview();
					}
				}
			}
		});
		
		// Opening a recommendation finishes this child and starts a fresh detail screen for the
		// tapped id, taken from the adapter's getItem as an Integer.
		this.recommendedBooksList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			
			public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
				
				if (!((AKApplication) getApplication()).isNetworkAvailable()) {
					((AKApplication) getApplication()).showOffline(AKBookDetailView.this);
				} else {
					AKBookDetailView.this.getParent().finishFromChild(AKBookDetailView.this.thisActivity);
					Intent recDetailIntent = new Intent(AKBookDetailView.this.getParent(), AKBookDetailView.class);
					recDetailIntent.putExtra("bookid", (Integer) adapterView.getAdapter().getItem(position));
					TabGroupActivity parent = (TabGroupActivity) AKBookDetailView.this.getParent();
					parent.startChildActivity("recdetail" + suffix, recDetailIntent);
					suffix++;
				}
			}
		});
	}
	
	/**
	 * Binds the views and sizes them from screen height. For a screen 1000 px tall: top area 550,
	 * recommendation area 250, list 200, cover 270 high and 206 wide, ribbon 189 high and 143
	 * wide, both buttons 206 wide and 50 high. myApp must already be set before this is called.
	 */
	public void setViewDimension() {
		this.bookNameinDetail = (TextView) findViewById(R.id.titleinDetailTextView);
		this.authorinDetail = (TextView) findViewById(R.id.authorinDetailTextView);
		this.bookRatingBar = (RatingBar) findViewById(R.id.ratingBarinDetail);
		this.priceinDetail = (TextView) findViewById(R.id.priceinDetailTextView);
		this.bookImageinDetail = (ImageView) findViewById(R.id.detailImageView);
		this.buyButtoninDetail = (Button) findViewById(R.id.detailBuyButton);
		this.previewButtoninDetail = (Button) findViewById(R.id.detailPreviewButton);
		this.recommendedBooksList = (HorizontalListView) findViewById(R.id.recommendedBooksList);
		this.bookDescinDetail = (TextView) findViewById(R.id.bookDescinDetailTextView);
		this.recMainLayout = (RelativeLayout) findViewById(R.id.recMainLayout);
		this.detTopLayer = (RelativeLayout) findViewById(R.id.detailTopLayer);
		this.highlightImageinDetail = (ImageView) findViewById(R.id.highlightImageinDetail);
		
		this.buyButtoninDetail.setEnabled(true);
		
		Typeface tFace = Typeface.createFromAsset(getAssets(), "fonts/GM-Ruthika-Regular.ttf");
		bookNameinDetail.setTypeface(tFace);
		authorinDetail.setTypeface(tFace);
		bookDescinDetail.setTypeface(tFace);
		
		this.detTopLayer.getLayoutParams().height = (int) (0.55 * ((AKApplication) myApp).getScreenHeight());
		this.recMainLayout.getLayoutParams().height = (int) (0.25 * ((AKApplication) myApp).getScreenHeight());
		this.recommendedBooksList.getLayoutParams().height = (int) (0.80 * recMainLayout.getLayoutParams().height);
		
		ViewGroup.LayoutParams lparams = this.bookImageinDetail.getLayoutParams();
		
		lparams.height = (int) (0.27 * ((AKApplication) myApp).getScreenHeight());
		
		// lparams is the same object getLayoutParams returns, so this width is taken from the
		// height assigned just above.
		lparams.width = (int) (0.765 * this.bookImageinDetail.getLayoutParams().height);
		this.highlightImageinDetail.getLayoutParams().height = (int) (0.7 * this.bookImageinDetail.getLayoutParams().height);
		this.highlightImageinDetail.getLayoutParams().width = (int) (0.76 * this.highlightImageinDetail.getLayoutParams().height);
		
		this.buyButtoninDetail.getLayoutParams().width = this.bookImageinDetail.getLayoutParams().width;
		this.buyButtoninDetail.getLayoutParams().height = (int) (0.05 * ((AKApplication) myApp).getScreenHeight());
		this.previewButtoninDetail.getLayoutParams().width = this.bookImageinDetail.getLayoutParams().width;
		this.previewButtoninDetail.getLayoutParams().height = (int) (0.05 * ((AKApplication) myApp).getScreenHeight());
	}
	
	/**
	 * Looks for the id in the all-books section first, then in the free section, and fills the
	 * views from the first match. If the id is in neither, the views stay unchanged. Any exception
	 * is swallowed, which can leave the views partly filled.
	 */
	public void setBookDetails(int bid) {
		try {
			
			int bookCount = this.section.getBookCount();
			AKMainSection freeSection = ((AKApplication) myApp).getfreeBooks();
			
			for (int i = 0; i < bookCount; i++) {
				if (section.getBook(i).getBook_id() == bid) {
					
					// Offline, a bundled placeholder cover is shown instead of loading from the
					// network.
					if (((AKApplication) myApp).isNetworkAvailable())
						ImageLoader.getInstance().displayImage(section.getBook(i).getImg_url(), bookImageinDetail);
					else {
						bookImageinDetail.setImageResource(R.drawable.temp);
					}
					
					// The ribbon overlay marks a lent book; this check uses the field bookID
					// rather than the bid argument.
					if (((AKApplication) myApp).checkIfBookisLended(bookID))
						highlightImageinDetail.setImageResource(R.drawable.ribbon);
					else
						highlightImageinDetail.setImageResource(android.R.color.transparent);
					priceinDetail.setText("Rs." + section.getBook(i).getBook_price());
					bookRatingBar.setRating((float) section.getBook(i).getBook_rating());
					bookNameinDetail.setText(section.getBook(i).getBook_title_and());
					authorinDetail.setText(section.getBook(i).getAuthor_and());
					bookDescinDetail.setText(section.getBook(i).getBook_desc_and());
					return;
				}
			}
			AKBookItem book;
			// Free books show FREE instead of a price and get no ribbon; their cover is requested
			// even when offline.
			for (int j = 0; j < freeSection.getBookCount(); j++) {
				if (freeSection.getBook(j).getBook_id() == bid) {
					
					book = freeSection.getBook(j);
					ImageLoader.getInstance().displayImage(freeSection.getBook(j).getImg_url(), bookImageinDetail);
					bookNameinDetail.setText(book.getBook_title_and());
					authorinDetail.setText(book.getAuthor_and());
					priceinDetail.setText("FREE");
					bookRatingBar.setRating((float) book.getBook_rating());
					bookDescinDetail.setText(book.getBook_desc_and());
					return;
				}
			}
		} catch (Exception e) {
			
		}
	}
	
	/**
	 * Lent and owned books come from different endpoints but are saved under the same file name.
	 * The key request starts at the same time, so either it or the download may finish first.
	 */
	private void downloadBook() {
		if (!((AKApplication) myApp).isNetworkAvailable()) {
			Toast.makeText(getParent(), "To download this book, Please connect to internet!", Toast.LENGTH_SHORT).show();
		} else if (((AKApplication) myApp).checkIfBookisLended(bookID)) {
			this.downloaderThread = new DownloaderThread(this, "https://bookstore.example/download-lended?bid=" + bookID + "&username=" + this.userName + "&did=" + this.devId, userName + "_" + bookID + ".akr");
			this.downloaderThread.start();
			
			AsyncGetKeyFromServer akfs = new AsyncGetKeyFromServer();
			akfs.execute(String.valueOf(this.bookID));
			
		} else {
			this.downloaderThread = new DownloaderThread(this, "https://bookstore.example/download?bid=" + bookID + "&username=" + this.userName + "&did=" + this.devId, userName + "_" + bookID + ".akr");
			this.downloaderThread.start();
			
			AsyncGetKeyFromServer akfs = new AsyncGetKeyFromServer();
			akfs.execute(String.valueOf(this.bookID));
		}
	}
	
	/**
	 * Tests for a preview file whose name has no .akr extension, unlike the name showBookPreview
	 * downloads to.
	 */
	private boolean checkPreview() {
		
		String filepath = Environment.getExternalStorageDirectory() + "/Assamkart/" + userName + "_" + this.bookID + "_preview";
		File bookFile = new File(filepath);
		return bookFile.exists();
	}
	
	/**
	 * Scans the user metadata for bookID. For example, an owned but unrated book returns 1.
	 * Missing or empty metadata returns 3, the same as a book that is not owned.
	 */
	public int checkBoughtBooks() {
		
		AKMainSection usermetadata = ((AKApplication) myApp).getUserMetadata();
		int bookCount;
		if (usermetadata != null && usermetadata.getBookCount() > 0) {
			bookCount = usermetadata.getBookCount();
			for (int i = 0; i < bookCount; i++) {
				if (this.bookID == usermetadata.getBook(i).getBook_id()) {
					
					if (!usermetadata.getBook(i).isRated())
						return 1;
					else
						return 2;
				}
			}
			return 3;
		} else
			return 3;
	}
	
	/**
	 * True only when bookID appears in the user metadata; null or empty metadata gives false.
	 */
	private boolean checkIfBoughtBook() {
		
		AKMainSection usermetadata = ((AKApplication) myApp).getUserMetadata();
		int bookCount;
		if (usermetadata != null && usermetadata.getBookCount() > 0) {
			bookCount = usermetadata.getBookCount();
			for (int i = 0; i < bookCount; i++) {
				if (this.bookID == usermetadata.getBook(i).getBook_id())
					return true;
			}
			return false;
		}
		return false;
	}
	
	/**
	 * For the second button, lending takes priority over download state: a lent book shows Return
	 * Book even if its file is on the device.
	 */
	private void setBookStatus() {
		// set button text
		this.buyButtoninDetail.setText(getBookStatus());
		if (((AKApplication) myApp).checkIfBookisLended(bookID))
			previewButtoninDetail.setText("Return Book");
		else if (((AKApplication) myApp).isBookDownloaded(bookID, userName)) {
			
			previewButtoninDetail.setText("Remove Book");
		} else {
			previewButtoninDetail.setText("Preview");
		}
	}
	
	/**
	 * A catalogue book gets Read or Download only if it is listed in the user metadata; otherwise
	 * it falls through to Buy. A free book only has to be listed in the free section. Read also
	 * needs the file on disk and a stored key and salt. For example, a free book that is
	 * downloaded but has no key in metadata shows Download.
	 */
	public String getBookStatus() {
		
		AKMainSection metabuy = ((AKApplication) myApp).getUserMetadata();
		AKMainSection freeBooks = ((AKApplication) myApp).getfreeBooks();
		int metaCount;
		
		if (((AKApplication) myApp).isAllBook(bookID) && metabuy != null) {
			metaCount = metabuy.getBookCount();
			for (int i = 0; i < metaCount; i++) {
				
				if (bookID == metabuy.getBook(i).getBook_id()) {
					
					if (((AKApplication) myApp).isBookDownloaded(bookID, userName) && checkIfKeyisExisting(bookID))
						return "Read";
					
					else
						return "Download";
				}
			}
		} else if (((AKApplication) myApp).isFreeBook(bookID) && freeBooks != null) {
			
			int freeCount = freeBooks.getBookCount();
			for (int j = 0; j < freeCount; j++) {
				if (bookID == freeBooks.getBook(j).getBook_id()) {
					if (((AKApplication) myApp).isBookDownloaded(bookID, userName) && checkIfKeyisExisting(bookID))
						return "Read";
					else
						return "Download";
				}
			}
		}
		
		return "Buy";
	}
	
	/**
	 * The parameter shadows the field of the same name. A position of -1, or missing metadata,
	 * gives false before any entry is read.
	 */
	private boolean checkIfKeyisExisting(int bookID) {
		
		int pos = -1;
		AKMainSection userMeta = ((AKApplication) myApp).getUserMetadata();
		if (userMeta != null && userMeta.getBookCount() > 0)
			pos = userMeta.getPosition(bookID);
		if (pos > -1 && userMeta.getBook(pos).getEncryptedKey() != null
				&& userMeta.getBook(pos).getEncryptedKey().length() > 0 && userMeta.getBook(pos).getSalt() != null
				&& userMeta.getBook(pos).getSalt().length() > 0) {
			return true;
		}
		return false;
	}
	
	/**
	 * Preview mode is set before the thread starts so that MESSAGE_DOWNLOAD_COMPLETE takes the
	 * preview branch. The handler's cancel and error branches clear the flag again.
	 */
	private void showBookPreview() {
		
		if (!((AKApplication) myApp).isNetworkAvailable()) {
			Toast.makeText(getParent(), "To see the preview, Please connect to internet!", Toast.LENGTH_SHORT).show();
		} else {
			((AKApplication) myApp).setPreviewMode(true);
			String deviceID = ((AKApplication) myApp).getDeviceID();
			this.downloaderThread = new DownloaderThread(this, "https://www.bookstore.example/download-previews?bid=" + bookID + "&username=" + this.userName + "&did=" + deviceID, userName + "_" + bookID
					+ "_preview.akr");
			this.downloaderThread.start();
			
			AsyncGetKeyFromServer akfs = new AsyncGetKeyFromServer();
			akfs.execute(String.valueOf(this.bookID));
		}
	}
	
	/**
	 * Compares the publish date in the user metadata with the download time stored under
	 * "bookdate". It returns true when the publish date is later, or when either date is
	 * unavailable. It returns false when the book is not in the metadata.
	 */
	private boolean checkBookUpdates() {
		
		Date pubDate = null;
		Date dwldDate = null;
		
		AKMainSection uMeta = ((AKApplication) myApp).getUserMetadata();
		int pos = uMeta != null ? uMeta.getPosition(bookID) : -1;
		boolean doUpdate;
		
		if (pos != -1) {
			String pDate = uMeta.getBook(pos).getPublishDate();
			try {
				if (pDate != null) {
					
					// The publish date must match yyyy-MM-dd HH:mm:ss. A parse failure is
					// swallowed and leaves pubDate null, which makes the method return true.
					SimpleDateFormat fmt = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);
					pubDate = fmt.parse(pDate);
					
				} else {
					// A missing publish date is filled with the current time, but pubDate stays
					// null, so this call still reports an update.
					uMeta.getBook(pos).setPublishDate((new SimpleDateFormat("yyyy-MM-dd HH:mm:ss")).format(new Date()));
					pDate = uMeta.getBook(pos).getPublishDate();
				}
			} catch (ParseException e) {
				
			} catch (Exception e) {
				
			}
			
			AKBookDate bDate = (AKBookDate) ((AKApplication) myApp).ReadSettings("bookdate");
			if (bDate != null && bDate.getBookDateMap().size() > 0) dwldDate = bDate.getBookDateMap().get(bookID);
			
			if (pubDate == null || dwldDate == null)
				return true;
			else {
				
				int cmpRes = pubDate.compareTo(dwldDate);
				
				doUpdate = cmpRes > 0;
			}
		} else
			doUpdate = false;
		
		return doUpdate;
	}
	
	/**
	 * Yes deletes only the full .akr file, then recomputes the labels. The book's metadata entry,
	 * with its key and salt, is left in place.
	 */
	private void deleteBookAlert() {
		AlertDialog.Builder builder = new AlertDialog.Builder(getParent());
		builder.setCancelable(true);
		builder.setMessage("Are you sure you want to delete the book?");
		builder.setTitle("EBOOKSTORE");
		builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
			
			public void onClick(DialogInterface dialog, int which) {
				
				((AKApplication) myApp).removeFile(Environment.getExternalStorageDirectory() + "/Assamkart/" + userName + "_"
						+ bookID + ".akr");
				setBookStatus();
				dialog.dismiss();
				((AKApplication) myApp).showNormalAlert(getParent(), "This book is successfully removed from your device", "Remove the book");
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
	 * Update now simply repeats downloadBook, which overwrites the same file and fetches the key
	 * again.
	 */
	private void notifyBookUpdate() {
		AlertDialog.Builder builder = new AlertDialog.Builder(getParent());
		builder.setCancelable(true);
		builder.setMessage("This book has been updated recently....Please update it to get the latest one!");
		builder.setTitle("EBOOKSTORE");
		builder.setPositiveButton("Update now", new DialogInterface.OnClickListener() {
			
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				downloadBook();
			}
		});
		builder.setNegativeButton("Update later", new DialogInterface.OnClickListener() {
			
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		
		AlertDialog alert = builder.create();
		alert.show();
	}
	
	/**
	 * Records now as this book's download time, which checkBookUpdates later compares against.
	 * When no "bookdate" setting exists yet, nothing is written.
	 */
	private void updateDateFile() {
		AKBookDate bDate = (AKBookDate) ((AKApplication) myApp).ReadSettings("bookdate");
		if (bDate != null) {
			Date currDate = new Date();
			bDate.getBookDateMap().put(bookID, currDate);
			((AKApplication) myApp).WriteSettings("bookdate", bDate);
		}
	}
	
	/**
	 * Created while the activity is constructed on the main thread, so messages sent from the
	 * downloader thread are handled on the UI thread, where views may be touched.
	 */
	public Handler activityHandler = new Handler() {
		
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MESSAGE_DOWNLOAD_STARTED:
				
				if (msg.obj != null && msg.obj instanceof String) {
					// arg1 carries the total size, which becomes the progress maximum that later
					// MESSAGE_UPDATE_PROGRESS_BAR values fill up.
					int maxValue = msg.arg1;
					String url = (String) msg.obj;
					String pdTitle = thisActivity.getString(R.string.progress_dialog_title_downloading);
					String pdMsg = thisActivity.getString(R.string.progress_dialog_message_prefix_downloading);
					dismissCurrentProgressDialog();
					progressDialog = new ProgressDialog(AKBookDetailView.this.getParent());
					
					progressDialog.setTitle(pdTitle);
					progressDialog.setMessage(pdMsg);
					progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
					progressDialog.setProgress(0);
					progressDialog.setMax(maxValue);
					// Cancelling the dialog posts MESSAGE_DOWNLOAD_CANCELED back to this handler,
					// which interrupts the download thread.
					Message newMsg = Message.obtain(this, MESSAGE_DOWNLOAD_CANCELED);
					progressDialog.setCancelMessage(newMsg);
					progressDialog.setCancelable(true);
					progressDialog.show();
				}
				break;
			
			case MESSAGE_CONNECTING_STARTED:
				if (msg.obj != null && msg.obj instanceof String) {
					String url = (String) msg.obj;
					int length = url.length();
					String tUrl = "";
					if (length > 16) {
						tUrl = url.substring(0, 15) + "...";
					}
					String pdTitle = thisActivity.getString(R.string.progress_dialog_title_connecting);
					String pdMsg = thisActivity.getString(R.string.progress_dialog_message_prefix_connecting);
					dismissCurrentProgressDialog();
					progressDialog = new ProgressDialog(getParent());
					progressDialog.setTitle(pdTitle);
					progressDialog.setMessage(pdMsg);
					progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
					progressDialog.setIndeterminate(true);
					Message newMsg = Message.obtain(this, MESSAGE_DOWNLOAD_CANCELED);
					progressDialog.setCancelMessage(newMsg);
					progressDialog.show();
					
				}
				break;

			case MESSAGE_UPDATE_PROGRESS_BAR:
				// Progress updates after the dialog is dismissed find it null and are ignored.
				if (progressDialog != null) {
					int currentProgress = msg.arg1;
					progressDialog.setProgress(currentProgress);
				}
				break;
			case MESSAGE_DOWNLOAD_COMPLETE:
				// A finished preview is decrypted and opened straight away. The preview flag is
				// not reset on this path.
				if (((AKApplication) myApp).isPreviewMode()) {
					dismissCurrentProgressDialog();
					DecryptUtility dUtil = new DecryptUtility(getParent());
					dUtil.decryptBook(bookID, Environment.getExternalStorageDirectory() + "/Assamkart/" + userName + "_"
							+ bookID + "_preview.akr");
				} else {
					dismissCurrentProgressDialog();
					boolean fileExists = false;
					boolean keyExisting = true;
					
					File bookFile = new File(Environment.getExternalStorageDirectory() + "/Assamkart/" + userName + "_"
							+ bookID + ".akr");
					fileExists = bookFile.exists();
					
					keyExisting = checkIfKeyisExisting(bookID);
					
					String encString = ((AKApplication) myApp).getEnc_string();
					String saltValue = ((AKApplication) myApp).getSec_key();
					
					boolean encStringPresent = false;
					boolean secKeyPresent = false;
					
					if (((AKApplication) myApp).getEnc_string().length() > 0) encStringPresent = true;
					
					if (((AKApplication) myApp).getSec_key().length() > 0) secKeyPresent = true;
					
					// Failure means the file is missing, or there is no key in metadata and the
					// application-wide key and salt pair is incomplete. For example, a free book
					// not yet in metadata relies entirely on that pair from AsyncGetKeyFromServer.
					if (!fileExists || (!keyExisting && (!encStringPresent || !secKeyPresent))) {
						
						buyButtoninDetail.setEnabled(true);
						displayMessage("Download failed...Please try again later!");
						break;
					}
					
					buyButtoninDetail.setEnabled(true);
					buyButtoninDetail.setText("Read");
					previewButtoninDetail.setText("Remove Book");
					updateDateFile();
					displayMessage(getString(R.string.user_message_download_complete));
					
					AKBookItem book;
					
					// Admin downloads clear the pair without saving it into the library.
					if (((AKApplication) myApp).isAdmin()) {
						
						((AKApplication) myApp).setSec_key("");
						((AKApplication) myApp).setEnc_string("");
					} else {
						
						AKMainSection freeSec = ((AKApplication) myApp).getfreeBooks();
						AKMainSection metaSec = ((AKApplication) myApp).getUserMetadata();
						// Values of flag: -1 means the book is not free, 1 means a free book
						// already in metadata, and 0 means a free book missing from metadata that
						// needs a new entry.
						int flag = -1;
						
						try {
							
							if (freeSec != null) {
								for (int i = 0; i < freeSec.getBookCount(); i++) {
									if (bookID == freeSec.getBook(i).getBook_id()) {
										
										if (metaSec != null && metaSec.getBookCount() > 0) {
											for (int j = 0; j < metaSec.getBookCount(); j++) {
												if (bookID == metaSec.getBook(j).getBook_id()) {
													
													// An existing free-book entry only takes the pair
													// when both its key and salt are empty strings.
													if ("".equals(metaSec.getBook(j).getEncryptedKey())
															&& "".equals(metaSec.getBook(j).getSalt())) {
														metaSec.getBook(j).setEncryptedKey(
																((AKApplication) myApp).getEnc_string());
														metaSec.getBook(j).setSalt(((AKApplication) myApp).getSec_key());
													}
													
													flag = 1;
													break;
												}
												
											}
										}
										// if the free book is not present in
										// metadata
										if (flag != 1) {
											flag = 0;
										}
										break;
									}
								}
							}// end of if
							
							// The new entry gets the pair and the catalogue publish date, and is
							// saved under "mylibrary" so Read works in later sessions.
							if (flag == 0) {
								book = new AKBookItem();
								book.setBook_id(bookID);
								book.setRated(false);
								if (((AKApplication) myApp).getEnc_string() != null
										&& ((AKApplication) myApp).getEnc_string().length() > 0)
									book.setEncryptedKey(((AKApplication) myApp).getEnc_string());
								if (((AKApplication) myApp).getSec_key() != null
										&& ((AKApplication) myApp).getSec_key().length() > 0)
									book.setSalt(((AKApplication) myApp).getSec_key());
								
								int bookPos = freeSec.getPosition(bookID);
								if (bookPos != -1) book.setPublishDate(freeSec.getBook(bookPos).getPublishDate());
								if (metaSec == null) metaSec = new AKMainSection();
								metaSec.addBook(book);
								
								((AKApplication) myApp).setUserMetaData(metaSec);
								((AKApplication) myApp).WriteSettings("mylibrary", metaSec);
							}
							((AKApplication) myApp).setSec_key("");
							((AKApplication) myApp).setEnc_string("");
						} catch (Exception e) {
							
						}
					}
				}
				break;
			
			case MESSAGE_DOWNLOAD_CANCELED:
				
				// Cancelling interrupts the thread and resets preview mode so the next completion
				// is treated as a normal download.
				if (downloaderThread != null) {
					downloaderThread.interrupt();
				}
				dismissCurrentProgressDialog();
				displayMessage(getString(R.string.user_message_download_canceled));
				buyButtoninDetail.setEnabled(true);
				
				if (((AKApplication) myApp).isPreviewMode()) ((AKApplication) myApp).setPreviewMode(false);
				break;
			
			case MESSAGE_ENCOUNTERED_ERROR:
				
				if (downloaderThread != null) {
					downloaderThread.interrupt();
				}
				if (msg.obj != null && msg.obj instanceof String) {
					String errorMessage = (String) msg.obj;
					dismissCurrentProgressDialog();
					displayMessage(errorMessage);
					buyButtoninDetail.setEnabled(true);
					if (((AKApplication) myApp).isPreviewMode()) ((AKApplication) myApp).setPreviewMode(false);
				}
				break;
			
			case MESSAGE_DOWNLOAD_FAILED_ERROR:
				
				if (msg.obj != null && msg.obj instanceof String) {
					String errorMessage = (String) msg.obj;
					dismissCurrentProgressDialog();
					
					// In preview mode a failed download shows a fixed message instead of the
					// reported error text.
					if (((AKApplication) myApp).isPreviewMode()) {
						displayMessage("Preview not available!");
					} else
						displayMessage(errorMessage);
					
					buyButtoninDetail.setEnabled(true);
					if (((AKApplication) myApp).isPreviewMode()) ((AKApplication) myApp).setPreviewMode(false);
				}
				break;
			
			default:
				break;
			}
		}
	};
	
	/**
	 * Setting the field to null after dismissing is what lets the progress update branch detect
	 * that no dialog is open.
	 */
	public void dismissCurrentProgressDialog() {
		if (progressDialog != null) {
			progressDialog.hide();
			progressDialog.dismiss();
			progressDialog = null;
		}
	}
	
	/*
	 * If message is not null, displays message to the user. @param message
	 * Message to be displayed to the user.
	 */
	public void displayMessage(String message) {
		if (message != null) {
			Toast.makeText(thisActivity, message, Toast.LENGTH_LONG).show();
		}
	}
	
	protected void onDestroy() {
		super.onDestroy();
		System.gc();
	}
	
	/**
	 * Filled by AsyncBuyUrl; the Buy click falls back to a default page while it is null or empty.
	 */
	private String buyBookUrl;
	
	/**
	 * Tries the request up to five times and stops at the first non-empty reply. It disables the
	 * buy button for the duration and always re-enables it in the finally block.
	 */
	private class AsyncBuyUrl extends AsyncTask<Void, Void, String> {
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			
			buyButtoninDetail.setEnabled(false);
		}
		
		protected String doInBackground(Void... params) {
			String param = null;
			try {
				// UTF-8 support is required on every Java platform, so this catch does not run in
				// practice.
				param = "bid=" + URLEncoder.encode(String.valueOf(bookID), "UTF-8");
			} catch (UnsupportedEncodingException e1) {
			}
			String response = null;
			for (int i = 0; i < 5; i++) {
				response = jsonReq.RequestWithHttpUrlConn(BUY_URL, param);
				if (response != null && !response.equals("")) break;
			}
			return response;
		}
		
		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			try {
				
				buyBookUrl = result;
			} catch (NullPointerException e) {
				
			} finally {
				
				buyButtoninDetail.setEnabled(true);
			}
		}
	}
	
	/**
	 * Tries up to five times and also retries a bare ":" reply. The reply has the form key:salt,
	 * and a reply without a colon is ignored.
	 */
	private class AsyncGetKeyFromServer extends AsyncTask<String, Void, String> {

		protected String doInBackground(String... params) {
			String param = null;
			try {
				param = "bid=" + URLEncoder.encode(params[0], "UTF-8");
			} catch (UnsupportedEncodingException e1) {
			}
			String res = null;
			for (int i = 0; i < 5; i++) {
				res = jsonReq.RequestWithHttpUrlConn("https://bookstore.example/book-meta", param);
				if (res != null && !res.equals("") && !res.equals(":")) break;
			}
			
			return res;
		}
		
		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			try {
				if (result != null) {
					AKMainSection uMeta = ((AKApplication) myApp).getUserMetadata();
					int pos;
					// response is "key:salt"
					String[] keys = result.split(":");
					// In preview mode, with no metadata, or for a free book, the pair goes into
					// the application-wide fields for the download handler. Otherwise it is
					// written into the book's metadata entry and saved under "mylibrary".
					if (((AKApplication) myApp).isPreviewMode() || uMeta == null
							|| ((AKApplication) myApp).isFreeBook(bookID)) {
						
						if (keys.length > 1) {
							((AKApplication) myApp).setEnc_string(keys[0]);
							((AKApplication) myApp).setSec_key(keys[1]);
						}
						
					} else {
						
						pos = uMeta.getPosition(bookID);
						if (keys.length > 1) {
							uMeta.getBook(pos).setEncryptedKey(keys[0]);
							uMeta.getBook(pos).setSalt(keys[1]);
						}
						((AKApplication) myApp).setUserMetaData(uMeta);
						((AKApplication) myApp).WriteSettings("mylibrary", uMeta);
					}
				}// end of null check
			} catch (Exception e) {
				
			}
		}
	}
	
	private class AsyncRecommendedBooks extends AsyncTask<Void, Void, String> {
		private JSONArray jArray = null;

		@Override
		protected String doInBackground(Void... params) {
			String param = null;
			try {
				param = "bookid=" + URLEncoder.encode(String.valueOf(bookID), "UTF-8");
			} catch (UnsupportedEncodingException e1) {
			}
			String res = null;
			for (int i = 0; i < 5; i++) {
				res = jsonReq.RequestWithHttpUrlConn(REC_URL, param);
				if (res != null && !res.equals("")) break;
			}
			return res;
		}
		
		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			
			// The list is recreated before parsing, so a failed or null reply leaves it empty and
			// the adapter shows no items instead of failing on a null list.
			recBookIds = new ArrayList<Integer>();
			try {
				JSONObject json = new JSONObject(result);
				
				this.jArray = json.getJSONArray("recomended");
				for (int i = 0; i < this.jArray.length(); i++) {
					JSONObject obj = this.jArray.getJSONObject(i);
					recBookIds.add(obj.getInt("bid"));
				}
			} catch (JSONException e) {
				
			} catch (NullPointerException e) {
				
			}
			recommendedBooksList.setAdapter(new RecommendedListAdapter(thisActivity));
		}
	}
	
	/**
	 * Cached in each row view's tag so a recycled row skips the findViewById lookups.
	 */
	static class RecommendedViewHolder {
		TextView recBookTitle;
		ImageView recCoverImage;
		RelativeLayout recContainer;
	}
	
	private class RecommendedListAdapter extends BaseAdapter {
		private LayoutInflater inflater;
		private Context context;
		private RecommendedViewHolder rHolder;
		
		public RecommendedListAdapter(Context context) {
			this.context = context;
			this.inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}
		
		public int getCount() {
			return recBookIds.size();
		}
		
		/**
		 * Returns the book id as an Integer, which the item click listener casts and passes on as
		 * the "bookid" extra.
		 */
		public Object getItem(int position) {
			return recBookIds != null ? recBookIds.get(position) : null;
		}
		
		public long getItemId(int position) {
			return 0;
		}
		
		/**
		 * Rows are sized from the list height. For a list 200 px high: container 200 high and 153
		 * wide, cover 160 high and 122 wide. The title width and height come from the screen size
		 * instead.
		 */
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = this.inflater.inflate(R.layout.recommendedlist, null);
				this.rHolder = new RecommendedViewHolder();
				this.rHolder.recCoverImage = (ImageView) convertView.findViewById(R.id.recBookImageView);
				this.rHolder.recBookTitle = (TextView) convertView.findViewById(R.id.recBookTitleTextView);
				this.rHolder.recContainer = (RelativeLayout) convertView.findViewById(R.id.recImgTitlecontainer);
				
				this.rHolder.recBookTitle.setTypeface(face);
				convertView.setTag(this.rHolder);
			} else {
				this.rHolder = (RecommendedViewHolder) convertView.getTag();
			}
			try {
				this.rHolder.recContainer.getLayoutParams().height = recommendedBooksList.getLayoutParams().height;
				this.rHolder.recContainer.getLayoutParams().width = (int) (0.765 * recommendedBooksList
						.getLayoutParams().height);
				this.rHolder.recCoverImage.getLayoutParams().height = (int) (0.80 * recommendedBooksList
						.getLayoutParams().height);
				this.rHolder.recCoverImage.getLayoutParams().width = (int) (0.765 * this.rHolder.recCoverImage
						.getLayoutParams().height);
				
				this.rHolder.recBookTitle.getLayoutParams().width = (int) (0.18 * ((AKApplication) myApp)
						.getScreenWidth());
				this.rHolder.recBookTitle.getLayoutParams().height = (int) (0.30 * ((AKApplication) myApp)
						.getScreenHeight());
				
				// Cover and title are looked up by id in the application. The id 189 always gets
				// the placeholder cover, as does any item when offline or without an image URL.
				AKBookItem bItem = ((AKApplication) myApp).getImageAndTitle(recBookIds.get(position));
				if (bItem != null) {
					if (((AKApplication) myApp).isNetworkAvailable() && bItem.getImg_url() != null
							&& recBookIds.get(position) != 189) {
						
						ImageLoader.getInstance().displayImage(bItem.getImg_url(), this.rHolder.recCoverImage);
						
					} else
						this.rHolder.recCoverImage.setImageResource(R.drawable.temp);
					this.rHolder.recBookTitle.setText(bItem.getBook_title_and());
				}
			} catch (Exception e) {
				
			}
			return convertView;
		}
	}
	
	/**
	 * params[0] holds the rating and then the comment. The rating dialog is dismissed before the
	 * wait dialog appears. A "true" reply marks the metadata entry as rated and saves it, so
	 * checkBoughtBooks returns 2 afterwards.
	 */
	private class AsyncSubmitRating extends AsyncTask<ArrayList<String>, Void, String> {
		
		ProgressDialog pDialog;
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			
			alertDialog.dismiss();
			pDialog = ProgressDialog.show(getParent(), "EBOOKSTORE", "Please wait...");
		}
		
		protected String doInBackground(ArrayList<String>... params) {
			
			String param = null;
			try {
				param = "bookid=" + URLEncoder.encode(String.valueOf(bookID), "UTF-8") + "&rating="
						+ URLEncoder.encode(params[0].get(0), "UTF-8") + "&comment="
						+ URLEncoder.encode(params[0].get(1), "UTF-8") + "&username="
						+ URLEncoder.encode(userName, "UTF-8");
			} catch (UnsupportedEncodingException e1) {
			}
			String response = jsonReq.RequestWithHttpUrlConn(RATING_URL, param);
			
			return response;
		}
		
		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			if (result != null) {
				if (result.equals("true")) {
					AKMainSection uMeta = ((AKApplication) myApp).getUserMetadata();
					if (uMeta != null && uMeta.getBookCount() > 0) {
						int pos = uMeta.getPosition(bookID);
						if (pos >= 0) {
							uMeta.getBook(pos).setRated(true);
							((AKApplication) myApp).setUserMetaData(uMeta);
							((AKApplication) myApp).WriteSettings("mylibrary", uMeta);
						}
					}
					pDialog.dismiss();
					Toast.makeText(getParent(), "Thank you for your rating and comments!!", Toast.LENGTH_SHORT).show();
				} else {
					pDialog.dismiss();
					Toast.makeText(getParent(), "An error occured...please try again later!!", Toast.LENGTH_SHORT)
							.show();
				}
				
			} else {
				pDialog.dismiss();
				Toast.makeText(getParent(), "Server not responding...Please try again later!!", Toast.LENGTH_SHORT)
						.show();
			}
		}
	}
	
	/**
	 * Builds the rating dialog and stores it in alertDialog, where AsyncSubmitRating dismisses it.
	 */
	private void createAlert() {
		
		LayoutInflater li = LayoutInflater.from(getParent());
		View promptsView = li.inflate(R.layout.rating_dlg, null);
		
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getParent());
		
		alertDialogBuilder.setView(promptsView);
		
		final RatingBar userRating = (RatingBar) promptsView.findViewById(R.id.dlgRatingBar);
		
		final EditText userComments = (EditText) promptsView.findViewById(R.id.commentDlgEditText);
		
		Button submitDlgButton = (Button) promptsView.findViewById(R.id.submitRatingButton);
		final ArrayList<String> list = new ArrayList<String>();
		
		// Each submit refills the shared list with the current rating and comment before sending it.
		submitDlgButton.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				
				float rating = userRating.getRating();
				String comments = userComments.getText().toString();
				
				// The list is filled as rating first, then comment, the order AsyncSubmitRating
				// reads it in.
				list.clear();
				list.add(String.valueOf(rating));
				list.add(comments);
				
				if (!((AKApplication) myApp).isNetworkAvailable()) {
					Toast.makeText(getParent(), "Internet connectivity not available!!", Toast.LENGTH_SHORT).show();
				} else {
					AsyncSubmitRating asyncRating = new AsyncSubmitRating();
					asyncRating.execute(list);
				}
			}
		});
		
		alertDialog = alertDialogBuilder.create();
		
		alertDialog.show();
		
	}
	
	/**
	 * The Read click disables the button while the book opens; returning to this screen turns it
	 * back on.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		
		if (this.buyButtoninDetail.getText().equals("Read")) this.buyButtoninDetail.setEnabled(true);
		
	}
	
}

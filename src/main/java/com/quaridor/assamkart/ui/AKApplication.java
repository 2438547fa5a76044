/*
 * Holds the app's shared state for the whole process and moves book lists between remote JSON
 * files, memory and private storage. The retrieve methods fetch a list through req, parse it into
 * an AKMainSection or BookCategory, and either store it in a static field or, in the methods
 * ending in 2, only write it to disk. WriteSettings and ReadSettings store any Serializable object
 * as "<key>.gmm" in the files directory, and readSavedObjects refills the static fields from those
 * keys when the network data is missing. The rest are lookups over the cached lists, dialogs that
 * finish Activities held as Context, and small file and string helpers.
 */
package com.quaridor.assamkart.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import com.quaridor.assamkart.books.AKBookDate;
import com.quaridor.assamkart.books.AKBookItem;
import com.quaridor.assamkart.books.AKMainSection;
import com.quaridor.assamkart.books.AKUserLibraryFunc;
import com.quaridor.assamkart.category.AKSubBookShelfView;
import com.quaridor.assamkart.category.BookCategory;
import com.quaridor.assamkart.category.CategoryItem;
import com.quaridor.assamkart.parser.AKJSONRequest;
import com.quaridor.assamkart.parser.AKUserData;
import com.quaridor.assamkart.security.AppRate;
import com.quaridor.assamkart.security.MCrypt;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AKApplication extends Application {
	
	/**
	 * Static, so these lists are shared by every reference to the application and survive as long
	 * as the process; the retrieve methods, the setters and readSavedObjects all replace them.
	 */
	private static AKMainSection abSection, rbSection, bsSection, fbSection, lendableBooks, metaSection,
	cSection;
	/**
	 * Instance fields: unlike the sections above, these are only set through their setters and
	 * retrieveTempMetaData, and are never written to disk.
	 */
	private AKMainSection searchResult, tempMetaSection;
	private static AKUserData userData;
	private static BookCategory bookCategory;
	/**
	 * TabID starts at 1 until setTabID changes it; the screen sizes stay 0 until
	 * setScreenDimensions runs.
	 */
	private int screenWidth, screenHeight, TabID = 1;
	private boolean isGridViewSelected = false;
	private static String epubFileName;
	private String deviceID,deviceName,devOSVersion, currCatgName;
	/**
	 * JSON sources, one per list; each retrieve method passes exactly one of these to
	 * req.RequestDataFromFile and expects a matching top-level array key.
	 */
	private final String ALL_BOOKS_URL  = "http://shop.example/images/stories/allbook.txt";
	private final String RECENT_BOOKS_URL  = "http://shop.example/images/stories/newrealse.txt";
	private final String BEST_SELLERS_URL  = "http://shop.example/images/stories/bestseller.txt";
	private final String CATEGORIES_URL  = "http://shop.example/images/stories/categories.txt";
	private final String FREE_BOOKS_URL  = "http://shop.example/images/stories/freebook.txt";
	private final String ADMIN_BOOKS_URL  = "http://shop.example/images/stories/unpublishbook.txt";
	private final String LENDABLE_BOOKS_URL  = "http://shop.example/images/stories/lendbook.txt";
	private String categoryFlag = "";
	private ConnectivityManager  conMgr;
	private  NetworkInfo   info;
	/**
	 * Built with this application as its argument at field-initialisation time, so the same
	 * request helper serves every fetch method.
	 */
	private AKJSONRequest req = new AKJSONRequest(this);
	private boolean detailsReceived = true,isAdmin=false, isPreviewMode=false;
	private String enc_string="", sec_key="";
	private boolean isRateFromSettings = false;
	/**
	 * Both are cast to Activity and finished by logoutUser and finishActivePages, so callers must
	 * register real Activities here.
	 */
	private Context homeContext, subShelfContext;
	
	@Override
	public void onCreate() {
		super.onCreate();
		// The placeholder drawable covers the loading, empty-URI and failed cases alike, images
		// are cached on disk, and each loaded image fades in over 1500 ms.
		DisplayImageOptions options = new DisplayImageOptions.Builder()
        .showStubImage(R.drawable.temp)
        .showImageForEmptyUri(R.drawable.temp)
        .showImageOnFail(R.drawable.temp)
        .cacheOnDisc()
        .resetViewBeforeLoading()
        .displayer(new FadeInBitmapDisplayer(1500))
        .build();
		ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(getApplicationContext())
			.defaultDisplayImageOptions(options)
			.build();
		
		// The loader is a singleton, so it must be initialised here before any screen asks it to
		// display an image.
		ImageLoader.getInstance().init(config);
		ImageLoader.getInstance().handleSlowNetwork(true);
	}

	public boolean isRateFromSettings() {
		return isRateFromSettings;
	}

	public void setRateFromSettings(boolean isRateFromSettings) {
		this.isRateFromSettings = isRateFromSettings;
	}

	public void setHomeContext(Context homeContext) {
		this.homeContext = homeContext;
	}

	public Context getHomeContext() {
		return homeContext;
	}

	public void setSubShelfContext(Context subShelfContext) {
		this.subShelfContext = subShelfContext;
	}

	public Context getSubShelfContext() {
		return subShelfContext;
	}

	public void setScreenDimensions(int w, int h) {
		screenWidth = w;
		screenHeight = h;
		// The epub path is built here and nowhere else, so removeEpubFile depends on this method
		// having run first.
		epubFileName = getFilesDir().getAbsolutePath() + File.separator + "epubs"+ File.separator + "assamkart.epub";
	}
	
	public int getScreenWidth() {
		return screenWidth;
	}
	
	public int getScreenHeight() {
		return screenHeight;
	}

	public boolean isNetworkAvailable() {
		// The manager and network info are kept in fields, but each call fetches them fresh.
		conMgr = (ConnectivityManager)this.getSystemService(Context.CONNECTIVITY_SERVICE);
		info = conMgr.getActiveNetworkInfo();
		// Connected means an active network that is both connected and available; no active
		// network gives null and so false.
		return (info != null && info.isConnected() && info.isAvailable())? true : false;
	} 
	
	
	/**
	 * Walks the view tree depth-first, detaching each background drawable's callback so the
	 * drawable no longer points back at its view.
	 */
	public void unbindDrawables(View view) {
	    if (view.getBackground() != null) {
	        view.getBackground().setCallback(null);
	    }
	    if (view instanceof ViewGroup) {
	        for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
	            unbindDrawables(((ViewGroup) view).getChildAt(i));
	        }
	        // AdapterView throws UnsupportedOperationException from removeAllViews, so
	        // adapter-backed groups keep their children and only get their backgrounds cleared.
	        if (!(view instanceof AdapterView<?>))
	            ((ViewGroup) view).removeAllViews();
	    }
	}
	
	public int getTabID() {
		return TabID;
	}

	public void setTabID(int tabID) {
		TabID = tabID;
	}

	public boolean isGridViewSelected() {
		return isGridViewSelected;
	}

	public void setGridViewSelected(boolean isGridViewSelected) {
		this.isGridViewSelected = isGridViewSelected;
	}

	public String getDeviceID() {
		return deviceID;
	}

	public void setDeviceID(String deviceID) {
		this.deviceID = deviceID;
	}

	public String getDeviceName() {
		return deviceName;
	}

	public void setDeviceName(String deviceName) {
		this.deviceName = deviceName;
	}

	public String getDevOSVersion() {
		return devOSVersion;
	}

	public void setDevOSVersion(String devOSVersion) {
		this.devOSVersion = devOSVersion;
	}

	public String getCurrCatgName() {
		return currCatgName;
	}

	public void setCurrCatgName(String currCatgName) {
		this.currCatgName = currCatgName;
	}
	
	public boolean isAdmin() {
		return isAdmin;
	}

	public void setAdmin(boolean isAdmin) {
		this.isAdmin = isAdmin;
	}

	public boolean isPreviewMode() {
		return isPreviewMode;
	}

	public void setPreviewMode(boolean isPreviewMode) {
		this.isPreviewMode = isPreviewMode;
	}
	public String getEnc_string() {
		return enc_string;
	}

	public void setEnc_string(String enc_string) {
		this.enc_string = enc_string;
	}

	public String getSec_key() {
		return sec_key;
	}

	public void setSec_key(String sec_key) {
		this.sec_key = sec_key;
	}

	/**
	 * Serialises object with Java serialization to "<filesDir>/<myTab>.gmm", replacing any earlier
	 * file under that key; the object must be Serializable, and any failure is swallowed, so
	 * callers get no sign of it.
	 */
	public void WriteSettings(final String myTab, final Object object) {
	    FileOutputStream fOut = null;
	    ObjectOutputStream osw;
	    String filename = getFilesDir().toString() + "/" + myTab + ".gmm";
	    try {
	        fOut = new FileOutputStream(new File(filename));
	        osw = new ObjectOutputStream(fOut);
	        osw.writeObject(object);
	        osw.flush();
	    } catch (Exception e) {
	        if (fOut != null) {
	            try {
	                fOut.close();
	            } catch (IOException e1) {
	                // low, what can be done
	            }
	        }
	    } finally {
	        // The finally block closes the stream on every path, including after a successful
	        // write.
	        if (fOut != null) {
	            try {
	                fOut.close();
	            } catch (IOException e) {
	            }
	        }
	    }
	}

	/**
	 * Returns the object stored under myTab by WriteSettings, or null when the file is missing or
	 * cannot be read or deserialised; callers cast the result to the type they stored.
	 */
	public Object ReadSettings(final String myTab) {
	    FileInputStream fIn = null;
	    final Object object = null;
	    ObjectInputStream isr;
	    final String filename =  getFilesDir().toString() + "/" + myTab + ".gmm";
	    File f = new File(filename);
	    // Missing file is the normal first-run case and returns the null held in object without
	    // touching the disk further.
	    if (f != null && !f.exists()) {
	        return object;
	    }

	    try {
	        fIn = new FileInputStream(filename);
	        isr = new ObjectInputStream(fIn);
	        // Returning inside the try still runs the finally block, so the stream is closed after
	        // a successful read too.
	        return isr.readObject();

	    } catch (Exception e) {
	        if (fIn != null) {
	            try {
	                fIn.close();
	            } catch (IOException e1) {
	                // low, what can be done
	            }
	        }
	    } finally {
	        if (fIn != null) {
	            try {
	                fIn.close();
	            } catch (IOException e) {
	            }
	        }
	    }

	    return object;
	}
	
	/**
	 * Fetches the full catalogue with up to five attempts and keeps it in abSection, which holds
	 * an empty section until parsing completes.
	 */
	public void retrieveAllBooks() {
		
		abSection = new AKMainSection();
		
		AKMainSection temp = new AKMainSection();
		
		String response = null;
		// Stops at the first non-null, non-empty reply; after five failures response stays null or
		// empty and the JSON parse below throws.
		for (int k = 0; k < 5; k++) {
			response = req.RequestDataFromFile(ALL_BOOKS_URL, null);
			if (response != null && !response.equals("")) {
				break;
			}
		}

		try {
			JSONArray jArray = null;
			// Each entry must carry all the fields read below; one missing key throws and ends the
			// whole parse.
			jArray = new JSONObject(response).getJSONArray("listbook");

			for (int i = 0; i < jArray.length(); i++) {
				JSONObject obj = jArray.getJSONObject(i);
				AKBookItem bookItem = new AKBookItem();

				bookItem.setBook_id(obj.getInt("bid"));
				bookItem.setBook_title(obj.getString("btitle"));
				bookItem.setAuthor_name(obj.getString("author"));
				bookItem.setImg_url(obj.getString("image"));
				bookItem.setBook_price(obj.getString("price"));
				bookItem.setBook_rating(obj.getDouble("rating"));
				bookItem.setBook_desc(obj.getString("dis"));
				bookItem.setBook_desc_and(obj.getString("disand"));
				bookItem.setBook_title_and(obj.getString("titleand"));
				bookItem.setAuthor_and(obj.getString("authorand"));

				// Each "cate" element is an object whose "categories" value is kept as a string;
				// getBooksinCategory later parses these as integer category IDs.
				JSONArray categoryArr = obj.getJSONArray("cate");
				ArrayList<String> list = new ArrayList<String>();
				for (int j = 0; j < categoryArr.length(); j++) {
					list.add(categoryArr.getJSONObject(j).getString(
							"categories"));
				}
				bookItem.setCatList(list);
				temp.addBook(bookItem);
			}
			// Assigned only after every entry parsed, so a failure partway leaves abSection as the
			// empty section set at the start rather than a partial list.
			abSection = temp;

		} catch (JSONException e) {
		} catch (Exception e) {

		}

		
	}
	
	/**
	 * Unlike retrieveAllBooks, books go straight into rbSection, so a failure midway leaves the
	 * entries parsed so far.
	 */
	public void retrieveRecentBooks() {
		rbSection = new AKMainSection();
		String response=null;
		for(int k=0;k<5;k++) {
			response = req.RequestDataFromFile(RECENT_BOOKS_URL, null);
			if(response != null && !response.equals(""))
				break;
		}
		
		try {
			JSONObject jObj1 = new JSONObject(response);
			JSONArray jArray = null;
			jArray = jObj1.getJSONArray("newrealse");

			for (int i = 0; i < jArray.length(); i++) {
				JSONObject obj = jArray.getJSONObject(i);
				AKBookItem bookItem = new AKBookItem();
				
				bookItem.setBook_id(obj.getInt("bid"));
				// Rank is the 1-based position in the server array, so the first entry gets rank
				// 1, the second rank 2, and so on.
				bookItem.setBook_rank(i+1);
				rbSection.addBook(bookItem);
			}
			
	    } catch (JSONException e) {
	    } 
		catch (Exception e){
			
		}
		
	}
	
	/**
	 * Same flow as retrieveRecentBooks against the best-seller list: up to five tries, then only
	 * ID and 1-based rank per entry, written directly into bsSection.
	 */
	public void retrieveBestBooks() {
		bsSection = new AKMainSection();
		
		String response=null;
		for(int k=0;k<5;k++) {
			response = req.RequestDataFromFile(BEST_SELLERS_URL, null);
			if(response != null && !response.equals(""))
				break;
		}
		try {
			JSONObject jObj1 = new JSONObject(response);
			JSONArray jArray = null;
			jArray = jObj1.getJSONArray("bestseller");

			for (int i = 0; i < jArray.length(); i++) {
				JSONObject obj = jArray.getJSONObject(i);
				AKBookItem bookItem = new AKBookItem();
				
				bookItem.setBook_id(obj.getInt("bid"));
				bookItem.setBook_rank(i+1);
				
				bsSection.addBook(bookItem);
			}
			
	    } catch (JSONException e) {
	    } 
		catch (Exception e){
			
		}
		
	}
	
	/**
	 * Free-book entries carry the full detail fields plus "lastup", stored as the publish date;
	 * entries are added to fbSection as they parse.
	 */
	public void retrieveFreeBooks() {
		
		fbSection = new AKMainSection();
		String response=null;
		for(int k=0;k<5;k++) {
			response = req.RequestDataFromFile(FREE_BOOKS_URL, null);
			if(response != null && !response.equals(""))
				break;
		}
		try {
			JSONObject jObj1 = new JSONObject(response);
			JSONArray jArray = null;
			jArray = jObj1.getJSONArray("freebook");

			for (int i = 0; i < jArray.length(); i++) {
				JSONObject obj = jArray.getJSONObject(i);
				AKBookItem bookItem = new AKBookItem();
				
				bookItem.setBook_id(obj.getInt("bid"));
				bookItem.setBook_title(obj.getString("btitle"));
				bookItem.setAuthor_name(obj.getString("author"));
				bookItem.setImg_url(obj.getString("image"));
				bookItem.setBook_price(obj.getString("price"));
				bookItem.setBook_rating(obj.getDouble("rating"));
				bookItem.setBook_desc(obj.getString("dis"));
				bookItem.setBook_desc_and(obj.getString("disand"));
				bookItem.setBook_title_and(obj.getString("titleand"));
				bookItem.setAuthor_and(obj.getString("authorand"));
				bookItem.setPublishDate(obj.getString("lastup"));
				
				fbSection.addBook(bookItem);
			}
			
	    } catch (JSONException e) {
	    } 
		catch (Exception e){
			
		}
		
	}

	/**
	 * Fills the static bookCategory, always putting the fixed category with ID 200 first, ahead of
	 * the server's list.
	 */
	public void retrieveBookCategories() {
		bookCategory = new BookCategory();
		
		String response=null;
		for(int k=0;k<5;k++) {
			response = req.RequestDataFromFile(CATEGORIES_URL, null);
			if(response != null && !response.equals(""))
				break;
		}
		try {
			
			JSONArray jArray = new JSONObject(response).getJSONArray("catlist");
			// The fixed category is added only after the "catlist" array was found, so an
			// unparseable reply leaves bookCategory empty, not holding this entry alone.
			CategoryItem categoryItem = new CategoryItem();
			categoryItem.setCategoryID(200);
			categoryItem.setCategoryName("Assamkart Elite*");
			bookCategory.addCategoryintoList(categoryItem);
			
			for (int i = 0; i < jArray.length(); i++) {
				JSONObject obj = jArray.getJSONObject(i);
				CategoryItem categoryItem1 = new CategoryItem();
				categoryItem1.setCategoryID(obj.getInt("cid"));
				categoryItem1.setCategoryName(obj.getString("category_name"));
				bookCategory.addCategoryintoList((categoryItem1));
			}
			
	    } catch (JSONException e) {
	    } 
		catch (Exception e){
			
		}
	}

	/**
	 * Keeps only the book IDs of lendable titles; populateLendObject later joins them with
	 * abSection for titles, prices and images.
	 */
	public void retrieveLendableBooks() {
		
		lendableBooks = new AKMainSection();
		String response=null;
		for(int k=0;k<5;k++) {
			response = req.RequestDataFromFile(LENDABLE_BOOKS_URL, null);
			if(response != null && !response.equals(""))
				break;
		}
		try {
			JSONObject jObj1 = new JSONObject(response);
			JSONArray jArray = null;
			jArray = jObj1.getJSONArray("lendbook");

			for (int i = 0; i < jArray.length(); i++) {
				JSONObject obj = jArray.getJSONObject(i);
				AKBookItem bookItem = new AKBookItem();
				
				bookItem.setBook_id(obj.getInt("bid"));
				lendableBooks.addBook(bookItem);
			}
			
	    } catch (JSONException e) {
	    } 
		catch (Exception e){
			
		}
		
	}
	
	/***********************************Background Retrieval of data*******************************************************************/
	
	/**************Start AllBooks*****************/
	
	public void retrieveAllBooks2() {
		
		// Background variant: a single fetch with no retry, built in a local section and written
		// to the "allbooks" file without touching abSection.
		AKMainSection temp = new AKMainSection();
		
		String response = req.RequestDataFromFile(ALL_BOOKS_URL, null);	
		try {
			JSONArray jArray = null;
			jArray = new JSONObject(response).getJSONArray("listbook");

			for (int i = 0; i < jArray.length(); i++) {
				JSONObject obj = jArray.getJSONObject(i);
				AKBookItem bookItem = new AKBookItem();

				bookItem.setBook_id(obj.getInt("bid"));
				bookItem.setBook_title(obj.getString("btitle"));
				bookItem.setAuthor_name(obj.getString("author"));
				bookItem.setImg_url(obj.getString("image"));
				bookItem.setBook_price(obj.getString("price"));
				bookItem.setBook_rating(obj.getDouble("rating"));
				bookItem.setBook_desc(obj.getString("dis"));
				bookItem.setBook_desc_and(obj.getString("disand"));
				bookItem.setBook_title_and(obj.getString("titleand"));
				bookItem.setAuthor_and(obj.getString("authorand"));

				JSONArray categoryArr = obj.getJSONArray("cate");
				ArrayList<String> list = new ArrayList<String>();
				for (int j = 0; j < categoryArr.length(); j++) {
					list.add(categoryArr.getJSONObject(j).getString(
							"categories"));
				}
				bookItem.setCatList(list);
				
				temp.addBook(bookItem);
			}
			
			// An empty or failed parse never reaches WriteSettings, so the previously saved file
			// stays as the offline fallback.
			if(temp!=null && temp.getBookCount()>0)
				WriteSettings("allbooks",temp);
			
		} catch (JSONException e) {
		} catch (Exception e) {

		}
		
	}
	
	/**************End AllBooks*******************/
	
	
	
	/**************Start Recent Books*****************/
	
	public void retrieveRecentBooks2() {
		
		// Single-fetch background refresh of the recent list, saved under "recentbooks" only when
		// at least one entry parsed.
		AKMainSection temp = new AKMainSection();
		String response = req.RequestDataFromFile(RECENT_BOOKS_URL, null);
		try {
			JSONObject jObj1 = new JSONObject(response);
			JSONArray jArray = null;
			jArray = jObj1.getJSONArray("newrealse");

			for (int i = 0; i < jArray.length(); i++) {
				JSONObject obj = jArray.getJSONObject(i);
				AKBookItem bookItem = new AKBookItem();
				
				bookItem.setBook_id(obj.getInt("bid"));
				bookItem.setBook_rank(i+1);
				temp.addBook(bookItem);
			}
			
			if(temp!=null && temp.getBookCount()>0)
				WriteSettings("recentbooks",temp);
			
	    } catch (JSONException e) {
	    } 
		catch (Exception e){
			
		}
		
	}
	/**************End Recent Books*****************/
	
	
	
	/**************Start Best Sellers*****************/
	
	public void retrieveBestBooks2() {
		
		// Single-fetch background refresh of the best-seller list, saved under "bestbooks" when
		// non-empty; the static bsSection is left as it is.
		AKMainSection temp = new AKMainSection();
		String response = req.RequestDataFromFile(BEST_SELLERS_URL, null);
		try {
			
			JSONObject jObj1 = new JSONObject(response);
			JSONArray jArray = null;
			jArray = jObj1.getJSONArray("bestseller");

			for (int i = 0; i < jArray.length(); i++) {
				JSONObject obj = jArray.getJSONObject(i);
				AKBookItem bookItem = new AKBookItem();
				
				bookItem.setBook_id(obj.getInt("bid"));
				bookItem.setBook_rank(i+1);
				temp.addBook(bookItem);
			}
			
			if(temp!=null && temp.getBookCount()>0)
				WriteSettings("bestbooks",temp);
			
	    } catch (JSONException e) {
	    } 
		catch (Exception e){
			
		}
	}
	
	/**************End Best Sellers*******************/
	
	
	
	/**************Start Free Books*****************/
	
	public void retrieveFreeBooks2() {
		
		// Single-fetch background refresh of the free list with full details and publish date,
		// saved under "freebooks" when non-empty.
		AKMainSection temp = new AKMainSection();
		String response = req.RequestDataFromFile(FREE_BOOKS_URL, null);
		try {
			JSONObject jObj1 = new JSONObject(response);
			JSONArray jArray = null;
			jArray = jObj1.getJSONArray("freebook");

			for (int i = 0; i < jArray.length(); i++) {
				JSONObject obj = jArray.getJSONObject(i);
				AKBookItem bookItem = new AKBookItem();
				
				bookItem.setBook_id(obj.getInt("bid"));
				bookItem.setBook_title(obj.getString("btitle"));
				bookItem.setAuthor_name(obj.getString("author"));
				bookItem.setImg_url(obj.getString("image"));
				bookItem.setBook_price(obj.getString("price"));
				bookItem.setBook_rating(obj.getDouble("rating"));
				bookItem.setBook_desc(obj.getString("dis"));
				bookItem.setBook_desc_and(obj.getString("disand"));
				bookItem.setBook_title_and(obj.getString("titleand"));
				bookItem.setAuthor_and(obj.getString("authorand"));
				bookItem.setPublishDate(obj.getString("lastup"));
				
				temp.addBook(bookItem);
			}
			
			if(temp!=null && temp.getBookCount()>0)
				WriteSettings("freebooks",temp);
			
	    } catch (JSONException e) {
	    } 
		catch (Exception e){
			
		}
		
	}
	/**************End Free Books*******************/
	
	
	
	/**************Start Categories*****************/
	
	public void retrieveBookCategories2() {
		
		// Builds the same category list as retrieveBookCategories, fixed ID 200 entry first, but
		// only writes it to the "categories" file.
		BookCategory temp = new BookCategory();
		String response = req.RequestDataFromFile(CATEGORIES_URL, null);
		try {
			
			JSONArray jArray = new JSONObject(response).getJSONArray("catlist");
			CategoryItem categoryItem = new CategoryItem();
			categoryItem.setCategoryID(200);
			categoryItem.setCategoryName("Assamkart Elite*");
			temp.addCategoryintoList(categoryItem);
			
			for (int i = 0; i < jArray.length(); i++) {
				JSONObject obj = jArray.getJSONObject(i);
				CategoryItem categoryItem1 = new CategoryItem();
				categoryItem1.setCategoryID(obj.getInt("cid"));
				categoryItem1.setCategoryName(obj.getString("category_name"));
				temp.addCategoryintoList((categoryItem1));
			}
			
			// Because the fixed entry is added first, the count is at least 1 whenever the array
			// was found, so even an empty server list gets saved.
			if(temp!=null && temp.getCount()>0)
				WriteSettings("categories",temp);
			
	    } catch (JSONException e) {
	    } 
		catch (Exception e){
			
		}
	}

	/**************End Categories*****************/
	
	
	
	/**************Start Lendable Books*****************/
	
	public void retrieveLendableBooks2() {
		
		// Single-fetch background refresh of the lendable IDs, saved under "lendableBooks" when
		// non-empty.
		AKMainSection temp = new AKMainSection();
		String response = req.RequestDataFromFile(LENDABLE_BOOKS_URL, null);
		try {
			JSONObject jObj1 = new JSONObject(response);
			JSONArray jArray = null;
			jArray = jObj1.getJSONArray("lendbook");

			for (int i = 0; i < jArray.length(); i++) {
				JSONObject obj = jArray.getJSONObject(i);
				AKBookItem bookItem = new AKBookItem();
				
				bookItem.setBook_id(obj.getInt("bid"));
				temp.addBook(bookItem);
			}
			
			if(temp!=null && temp.getBookCount()>0)
				WriteSettings("lendableBooks",temp);
			
	    } catch (JSONException e) {
	    } 
		catch (Exception e){
			
		}
		
	}
	
	/**************End Lendable Books*******************/
	
	
	
	/**************Start User MetaData*****************/
	public void retrieveUserMetaData(String response) {
		
		JSONObject metaObject = null;
		JSONArray array;
		try {
			// A parse failure leaves metaObject null; the next block then throws
			// NullPointerException, which is caught, so nothing is added.
			metaObject = new JSONObject(response);
		} catch (JSONException e) {
			
		}
		
		try {
			array = metaObject.getJSONArray("library");
			// Existing entries are kept, so calling this twice with the same reply adds every book
			// twice.
			if (metaSection == null) {
				metaSection = new AKMainSection();
			}
			
			for(int i=0; i<array.length(); i++) {
				AKBookItem item = new AKBookItem();
				
				JSONObject obj = array.getJSONObject(i);		
				item.setBook_id(obj.getInt("bid"));
				
				// Only the exact strings "false" and "true" set the rated flag; any other value
				// leaves the item's default untouched.
				if(obj.getString("rate").equals("false")) {
					item.setRated(false);
				} else if(obj.getString("rate").equals("true")) {
					item.setRated(true);
				}
				item.setBookType(obj.getString("type"));
				item.setPublishDate(obj.getString("lastup"));
				
				metaSection.addBook(item);
			}
			
			// The book-date file is created once with a fresh AKBookDate and never overwritten
			// here on later calls.
			AKBookDate bookdate = new AKBookDate();
			File file = new File(getFilesDir().toString() + "/" + "bookdate" + ".gmm");
			if(!file.exists())
				WriteSettings("bookdate",bookdate);
			
			
		} catch (JSONException j) {
			
		} catch (NullPointerException n) {
			
		} catch (Exception e) {
			
		}
		
	}
	/**************End User Metadata*******************/
	
	
	/**************Start Temp MetaData*****************/
	public void retrieveTempMetaData(String response) {
		
		JSONObject tObject = null;
		JSONArray array;
		try {
			tObject = new JSONObject(response);
		} catch (JSONException e) {
			
		}
		
		try {
			array = tObject.getJSONArray("library");
			// Replaced only after the "library" array was found, so an unparseable reply keeps the
			// previous tempMetaSection.
			tempMetaSection = new AKMainSection();
			for(int i=0; i<array.length(); i++) {
				AKBookItem item = new AKBookItem();
				
				JSONObject obj = array.getJSONObject(i);		
				item.setBook_id(obj.getInt("bid"));
				
				if(obj.getString("rate").equals("false")) {
					item.setRated(false);
				} else if(obj.getString("rate").equals("true")) {
					item.setRated(true);
				}
				item.setBookType(obj.getString("type"));
				item.setPublishDate(obj.getString("lastup"));
				
				tempMetaSection.addBook(item);
			}
			
		} catch (JSONException j) {
			
		} catch (NullPointerException n) {
			
		} catch (Exception e) {
			
		}
		
	}
	/**************End Temp Metadata*******************/
	public void retrieveUnpublishedBooks() {

		metaSection = new AKMainSection();
		String response=null;
		for(int k=0;k<5;k++) {
			response = req.RequestDataFromFile(ADMIN_BOOKS_URL, null);
			if(response != null && !response.equals(""))
				break;
		}
		try {
			JSONObject jObj1 = new JSONObject(response);
			JSONArray jArray = null;
			// Uses the same "listbook" key and fields as the full catalogue, but reads no rating
			// for these entries.
			jArray = jObj1.getJSONArray("listbook");

			for (int i = 0; i < jArray.length(); i++) {
				JSONObject obj = jArray.getJSONObject(i);
				AKBookItem bookItem = new AKBookItem();

				bookItem.setBook_id(obj.getInt("bid"));
				bookItem.setBook_title(obj.getString("btitle"));
				bookItem.setAuthor_name(obj.getString("author"));
				bookItem.setImg_url(obj.getString("image"));
				bookItem.setBook_price(obj.getString("price"));
				bookItem.setBook_desc(obj.getString("dis"));
				bookItem.setBook_desc_and(obj.getString("disand"));
				bookItem.setBook_title_and(obj.getString("titleand"));
				bookItem.setAuthor_and(obj.getString("authorand"));
				JSONArray categoryArr = obj.getJSONArray("cate");
				ArrayList<String> list = new ArrayList<String>();
				for (int j = 0; j < categoryArr.length(); j++) {
					list.add(categoryArr.getJSONObject(j).getString("categories"));
				}
				bookItem.setCatList(list);
				
				metaSection.addBook(bookItem);
			}

		} catch (JSONException e) {
		} catch (Exception e) {

		}

	}
	/***********************************Background Retrieval of Books over*******************************************************************/
	
	public void writeAllObjects() {
		// Persists every non-empty in-memory list under the same keys the background methods use,
		// so both paths overwrite the same files and readSavedObjects can restore them.
		if(bookCategory!=null && bookCategory.getCount()>0)
			WriteSettings("categories",bookCategory);
		if(abSection!=null && abSection.getBookCount()>0)
			WriteSettings("allbooks",abSection);
		if(rbSection!=null && rbSection.getBookCount()>0)
			WriteSettings("recentbooks",rbSection);
		if(bsSection!=null && bsSection.getBookCount()>0)
			WriteSettings("bestbooks",bsSection);
		if(fbSection!=null && fbSection.getBookCount()>0)
			WriteSettings("freebooks",fbSection);
		if(lendableBooks !=null && lendableBooks.getBookCount()>0)
			WriteSettings("lendableBooks",lendableBooks);
	}

	public AKMainSection getAllBooks() {
		return abSection;
	}
	
	public AKMainSection getRecentBooks() {
		return rbSection;
	}
	
	public AKMainSection getfreeBooks() {
		return fbSection;
	}
	
	public AKMainSection getBestBooks() {
		return bsSection;
	}
	
	public AKMainSection getSearchResult() {
		return searchResult;
	}
	
	public void setSearchResult(AKMainSection s_result) {
		this.searchResult = s_result;
	}
	
	public void setAllBooks(AKMainSection ab) {
		abSection = ab;
	}
	
	public void setRecentBooks(AKMainSection rb) {
		rbSection = rb;
	}
	
	public void setBestSellers(AKMainSection bs) {
		bsSection = bs;
	}
	
	public void setFreeBooks(AKMainSection fb) {
		fbSection = fb;
	}
	
	public void setBookCategory(BookCategory bc) {
		bookCategory = bc;
	}
	
	public AKMainSection getUserMetadata() {
		return metaSection;
	}
	
	public void setUserMetaData(AKMainSection ms) {
		metaSection = ms;
	}

	public AKMainSection getTempMetaSection() {
		return tempMetaSection;
	}

	public void setTempMetaSection(AKMainSection tempMetaSection) {
		this.tempMetaSection = tempMetaSection;
	}

	public AKMainSection getLendableBooks() {
		return lendableBooks;
	}
	
	public void setLendableBooks(AKMainSection lb) {
		lendableBooks = lb;
	}
	
	public BookCategory getAllCategories() {
		return bookCategory;
	}
	
	public AKUserData getUserLoginData() {
		return userData;
	}
	public void setUserLoginData(AKUserData ud) {
		userData = ud;
	}
	
	public AKMainSection getCategorizedBookInfo() {
		return cSection;
	}
	
	public void setCategorizedBookInfo(AKMainSection cs) {
		cSection = cs;
	}
	
	/**
	 * Looks a book up first in the full catalogue and then in the free list, copying only its
	 * display title and image URL.
	 */
	public AKBookItem getImageAndTitle(int bookID) {
		
		AKBookItem akb = new AKBookItem();
		
		if(abSection!=null && abSection.getBookCount()>0) {
			for(int j=0;j<abSection.getBookCount();j++) {
				if(bookID == abSection.getBook(j).getBook_id()) {
					akb.setBook_title_and(abSection.getBook(j).getBook_title_and());
					akb.setImg_url(abSection.getBook(j).getImg_url());
					return akb;
				}
			}
		}
		
		if(fbSection!=null && fbSection.getBookCount()>0) {
			for(int j=0;j<fbSection.getBookCount();j++) {
				if(bookID == fbSection.getBook(j).getBook_id()) {
					akb.setBook_title_and(fbSection.getBook(j).getBook_title_and());
					akb.setImg_url(fbSection.getBook(j).getImg_url());
					return akb;
				}
			}
		}
		
		// Never returns null: a book found in neither list yields a new AKBookItem with only its
		// default values.
		return akb;
	}

	/**
	 * Both the connection and online dates get the same Calendar instance set to now, then the
	 * record becomes userData and is saved under "userdata".
	 */
	public void saveUserLoginData(String uname, String pwd, boolean b) {
		
		AKUserData udata = new AKUserData();
		udata.setUserName(uname);
		udata.setPassWord(pwd);
		udata.setAdmin(b);
		
		Calendar cal = Calendar.getInstance();
		cal.setTime(new Date());
		udata.setLastConnDate(cal);
		udata.setLastOnlineDate(cal);
		
		saveuserLoginDatainFile(udata);
	}

	public void saveuserLoginDatainFile(AKUserData udata) {
		
		userData = udata;
		WriteSettings("userdata",udata);
		
	}

	public String getCategoryFlag() {
		return categoryFlag;
	}

	public void setCategoryFlag(String categoryFlag) {
		this.categoryFlag = categoryFlag;
	}

	public boolean isDetailsReceived() {
		return detailsReceived;
	}

	public void setDetailsReceived(boolean detailsReceived) {
		this.detailsReceived = detailsReceived;
	}

	/**
	 * The context must be an Activity, since it is finished once the store screen starts.
	 */
	public void goToHome(Context context) {
		
		boolean isSuccess = true;
		
		if (adminOfflineRestriction()) {
			showAlert("Offline access not available in admin mode!", context);
		} else {
			// Saved data is loaded only when categories or the full catalogue are missing or
			// empty; otherwise the in-memory lists are used as they are.
			if(getAllCategories()==null || getAllCategories().getCount()==0 || getAllBooks() ==null || getAllBooks().getBookCount()==0) {
				isSuccess = readSavedObjects(context);
			}

			if (isSuccess) {
				Intent successLoginintent = new Intent(getApplicationContext(), AKBookStore.class);
				// NEW_TASK is needed because the Intent is started from the application context,
				// not from an Activity.
				successLoginintent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(successLoginintent);
				((Activity) context).finish();
			}
		}
	}

	/**
	 * Opens the user's library shelf from saved data; the result of readSavedObjects is ignored,
	 * so the shelf opens even when the alert was shown.
	 */
	public void showOffline(Context context) {
		
		readSavedObjects(context);
			
		setCategoryFlag("mylibrary");
		Intent successLoginintent = new Intent(context, AKSubBookShelfView.class);
		successLoginintent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(successLoginintent);
	}

	/**
	 * Reads the admin flag from the saved user file, not from isAdmin, so it applies before any
	 * login in this run.
	 */
	public boolean adminOfflineRestriction() {
		AKUserData admindata = (AKUserData) ReadSettings("userdata");
		return (!isNetworkAvailable() && admindata!=null && admindata.isAdmin()) ;
	}

	/**
	 * The categories file serves as the marker for saved data: without it an exit alert is shown
	 * and false returned.
	 */
	public boolean readSavedObjects(Context context) {
		
		String filename = getFilesDir().toString() + "/" + "categories" + ".gmm";
		File fileHome = new File(filename);
		if (!fileHome.exists()) {
			showAlert("Server not responding..Please try after some time!!",context);
			return false;
		} else {
			// Each setter takes whatever ReadSettings returns, so a missing or unreadable key sets
			// that list to null, dropping any in-memory copy.
			setAllBooks((AKMainSection) this.ReadSettings("allbooks"));
			setBestSellers((AKMainSection) this.ReadSettings("bestbooks"));
			setRecentBooks((AKMainSection) this.ReadSettings("recentbooks"));
			setFreeBooks((AKMainSection) this.ReadSettings("freebooks"));
			setBookCategory((BookCategory)this.ReadSettings("categories"));
			setUserMetaData((AKMainSection) this.ReadSettings("mylibrary"));
			setUserLoginData((AKUserData) this.ReadSettings("userdata"));
		}
		return true;
	}

	public void showAlert(String msg, final Context context) {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		// Cannot be cancelled, so Exit is the only way out: it sends the user to the home screen
		// and finishes the given Activity.
		builder.setCancelable(false);
		builder.setMessage(msg);
		builder.setTitle("ASSAMKART");
		builder.setPositiveButton("Exit",new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				Intent intent = new Intent(Intent.ACTION_MAIN);
				intent.addCategory(Intent.CATEGORY_HOME);
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(intent);  
				((Activity) context).finish();
			}
		});
		AlertDialog alert = builder.create();
		alert.show();
	}

	/**
	 * Writes one file per category, named by its ID, holding the books in that category; any
	 * exception stops the loop and the rest are not written.
	 */
	public void seperateCategories() {
		try{
		BookCategory bcategory = getAllCategories();
		
		for(int i=0;i<bcategory.getCount();i++) {
			int cID = bcategory.getCategoryfromList(i).getCategoryID();
			AKMainSection catg_books = getBooksinCategory(cID);
			saveBooksinCategory(catg_books,String.valueOf(bcategory.getCategoryfromList(i).getCategoryID()));
		}
		} catch(Exception e) {}

	}

	/**
	 * For an ordinary ID, scans every book's category strings: with cID 5, a book whose list is
	 * "3","5" is added once, and a book listing "5" twice is added twice.
	 */
	public AKMainSection getBooksinCategory(int cID) {
		
		AKMainSection catg_books;
		if(cID!=200) {
			catg_books= new AKMainSection();
			AKMainSection allbooks = getAllBooks();
			for(int i=0;i<allbooks.getBookCount();i++) {
				for(int j=0;j<allbooks.getBook(i).getCatList().size();j++){
					
					// parseInt throws on a non-numeric category string, and that exception reaches
					// the caller.
					if(cID == Integer.parseInt((allbooks.getBook(i).getCatList()).get(j)))
						catg_books.addBook(allbooks.getBook(i));
				}	
			}
		} else {
			// category 200 is the lendable "Elite" shelf
			catg_books=populateLendObject();
			// Category 200 comes from populateLendObject, and lendableBooks is replaced with the
			// joined result only when it holds at least one book.
			if(catg_books.getBookCount()>0)
			setLendableBooks(catg_books);
		}
		return catg_books;
	}

	public void saveBooksinCategory(AKMainSection bookCatg, String cid) {
		WriteSettings(cid,bookCatg);
	}

	/**
	 * Joins lendable IDs with full catalogue details: lendable IDs 7 and 9, with only 7 in
	 * abSection, give a section of one book built from book 7's fields.
	 */
	public AKMainSection populateLendObject()  {
		AKMainSection lendSection = new AKMainSection();
		try{
		// Either list null or empty yields an empty section, as does any exception thrown during
		// the join.
		if(lendableBooks!=null && lendableBooks.getBookCount()>0 && abSection!=null && abSection.getBookCount()>0) {
		for(int i=0;i<lendableBooks.getBookCount();i++) {
			int pos = abSection.getPosition(lendableBooks.getBook(i).getBook_id());
			// A position of -1 is treated as not found, so lendable IDs missing from the catalogue
			// are skipped.
			if(pos !=-1) {
				AKBookItem item = new AKBookItem();
				item.setBook_id(lendableBooks.getBook(i).getBook_id());
				item.setBook_title_and(abSection.getBook(pos).getBook_title_and());
				item.setBook_price(abSection.getBook(pos).getBook_price());
				item.setBook_rating(abSection.getBook(pos).getBook_rating());
				item.setBook_desc_and(abSection.getBook(pos).getBook_desc_and());
				item.setAuthor_and(abSection.getBook(pos).getAuthor_and());
				item.setImg_url(abSection.getBook(pos).getImg_url());
				item.setCatList(abSection.getBook(pos).getCatList());
				
				lendSection.addBook(item);
			}
		}
		}
		} catch(Exception e) {
			
		}
		return lendSection;
	}

	/**
	 * Sets the logout flag on the saved user record and saves it, then finishes the calling, home
	 * and, if set, sub-shelf Activities; homeContext must be set or the cast fails.
	 */
	public void logoutUser(Context context) {
		AKUserData ud = (AKUserData) ReadSettings("userdata");
		if(ud!=null) {
			ud.setLogout(true);
			saveuserLoginDatainFile(ud);
		}
		
		((Activity) context).finish();
		((Activity) homeContext).finish();
		if(subShelfContext!=null)
			((Activity) subShelfContext).finish();
	}
	public void showAlertForExit(final Context context) {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setCancelable(false);
		builder.setMessage("Do you want to exit the Application?");
		builder.setTitle("ASSAMKART");
		builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int arg1) {
				dialog.cancel();
				// Unsent library metadata is sent only when the user owns at least one book.
				AKMainSection usermeta = getUserMetadata();
				if (usermeta != null && usermeta.getBookCount() > 0) {
					AKUserLibraryFunc func = new AKUserLibraryFunc(
							getApplicationContext());
					func.executeSendMetadata();
				}
				AKUserData ud = getUserLoginData();
				Calendar cal = Calendar.getInstance();
				cal.setTime(new Date());
				if (ud != null) {
					// The new connection date goes only into the in-memory record; this method
					// does not write it to the file.
					ud.setLastConnDate(cal);
				}
				// Online, the rating prompt takes over with a three-day minimum before prompting;
				// offline, the Activities are finished straight away.
				if(isNetworkAvailable()) {
					new AppRate((Activity) context).setMinDaysUntilPrompt(3L)
							.init();
				} else {
					finishActivePages(context);
				}
			}
		});

		builder.setNegativeButton("No", new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int arg1) {
				dialog.dismiss();
			}
		});

		AlertDialog alert = builder.create();

		alert.show();
	}
	/**
	 * When the rating flow was opened from settings, only the flag is cleared and the screens stay
	 * open; otherwise the caller and the home Activity are finished.
	 */
	public void finishActivePages(Context context) {
		if(isRateFromSettings()) {
			setRateFromSettings(false);
		} else {
			((Activity)context).finish (); 
			((Activity)homeContext).finish (); 
		}
	}
	/**
	 * Case-insensitive match on the category name; the first match wins, and 0 comes back when
	 * none matches or no categories are loaded.
	 */
	public int getCategoryIDfromName(String name) {
		int cID=0;
		if(bookCategory!=null && bookCategory.getCount()>0) {
			for(int i=0;i<bookCategory.getCount();i++) {
				if(bookCategory.getCategoryfromList(i).getCategoryName().equalsIgnoreCase(name))
					return cID = bookCategory.getCategoryfromList(i).getCategoryID();
			}
		}
		return cID;
	}
	/**
	 * Tells whether a book is in the category named English, looking it up in the admin list, the
	 * full catalogue or, failing both, the free list.
	 */
	public boolean checkBookCategory(int bid) {
		boolean flag=false;
		AKMainSection temp;
		int catID = getCategoryIDfromName("English");
		if(isAdmin()) {
			temp = getUserMetadata();
		} else if(isAllBook(bid)) {
			temp = getAllBooks();
		} else {
			temp = getfreeBooks(); 
		}

		if(temp!=null && temp.getBookCount()>0) {
			int pos = temp.getPosition(bid);
			if(pos!=-1) {
				ArrayList<String> cList = temp.getBook(pos).getCatList();
				for(int i=0;i<cList.size();i++) {
					// Category lists hold strings, so the ID is compared as text; if no English
					// category exists catID is 0 and only an entry "0" would match.
					if(cList.get(i).equals(String.valueOf(catID)))
						return true;
				}
			} 
		}
		return flag;
	}
	/**
	 * Linear scan of the free list by ID; a null or empty list gives false.
	 */
	public boolean isFreeBook(int bid) {
		AKMainSection freebooks = getfreeBooks();
		boolean flag=false;
		if(freebooks!=null && freebooks.getBookCount()>0) {
			for(int i=0;i<freebooks.getBookCount();i++)
			{
				if(bid == freebooks.getBook(i).getBook_id())
					return true;
			}
		} 
		return flag;
	}
	public boolean isFileExists(String filename) {
		File f = new File(filename);
		return f.exists();
	}
	/**
	 * Linear scan of the full catalogue; used by checkBookCategory to choose which list to search.
	 */
	public boolean isAllBook(int bookID) {
		
		boolean flag=false;		
		AKMainSection abook = getAllBooks();
		if(abook!=null && abook.getBookCount()>0) {
			for(int i=0;i<abook.getBookCount();i++)
			{
				if(bookID == abook.getBook(i).getBook_id())
					return true;
			}
		} 
		return flag;
	}
	/**
	 * A book counts as bought when its ID is in the user's library section.
	 */
	public boolean isBoughtBook(int bookID) {
		boolean flag=false;
		AKMainSection userLib = getUserMetadata();
		if(userLib !=null && userLib.getBookCount()>0) {
			for(int i=0;i<userLib.getBookCount();i++) {
				if(bookID == userLib.getBook(i).getBook_id())
					return true;
			}
		}
		return flag;
	}
	public boolean isBookDownloaded(int bookID, String uname) {
		// Downloaded books sit in a folder on external storage, named "<uname>_<bookID>.akr"; user
		// "reader" with book 42 looks for "reader_42.akr".
		String filepath = Environment
				.getExternalStorageDirectory()
				+ "/Assamkart/" + uname + "_" + bookID + ".akr";

		File bookfile = new File(filepath);
		boolean filestat = bookfile.exists();
		return filestat;
	}
	public void showNormalAlert(final Context context, String msg, String title) {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setCancelable(true);
		builder.setMessage(msg);
		builder.setTitle(title);
		builder.setPositiveButton("Ok",new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		AlertDialog alert = builder.create();
		alert.show();
	}
	public void showCloseAlert(final Context context, String msg, String title) {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		// Not cancellable, and Ok also finishes the given Activity, so the dialog closes its
		// screen.
		builder.setCancelable(false);
		builder.setMessage(msg);
		builder.setTitle(title);
		builder.setPositiveButton("Ok",new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				((Activity)context).finish();
				dialog.dismiss();
			}
		});
		AlertDialog alert = builder.create();
		alert.show();
	}
	public void removeFile(String filename) {
		File fileHome = new File(filename);
		if (fileHome.exists()) {
			fileHome.delete();
		}
	}
	public void removeEpubFile() {
		// epubFileName is set only by setScreenDimensions; before that it is null and the File
		// constructor throws NullPointerException.
		File fileHome = new File(epubFileName);
		if (fileHome.exists()) {
			fileHome.delete();
		}
	}
	/**
	 * Picks len characters uniformly from a 62-character alphabet of digits, lowercase and
	 * uppercase letters; len 0 gives an empty string.
	 */
	public String randomString(int len) {
	      String AB = "0123456789qwertyuiopzxcvbnmlkjhgfdsaABCDEFGHIJKLMNOPQRSTUVWXYZ";
	      Random rnd = new Random();
	      StringBuilder sb = new StringBuilder( len );
	      for( int i = 0; i < len; i++ ) 
	         sb.append( AB.charAt( rnd.nextInt(AB.length()) ) );
	      return sb.toString();
	}
	public String encryptData(String data, String key) {
		MCrypt mcrypt = new MCrypt(key); 
		String encrypted="";
		byte[] encrypted_byte_arr = null;
		try {
			// An encryption failure is swallowed, leaving the byte array null when it is passed on
			// to the hex conversion.
			encrypted_byte_arr = mcrypt.encrypt(data);
		} catch (Exception e) {
			
		}
		encrypted = MCrypt.bytesToHex( encrypted_byte_arr );
		return encrypted;
	}
	/**
	 * A book counts as lent when it is in the user's library and its type is exactly "L".
	 */
	public boolean checkIfBookisLended(int bookID) {
		AKMainSection userLib = getUserMetadata();
		
		if(userLib!=null && userLib.getBookCount()>0) {
			int pos = userLib.getPosition(bookID);
			if(pos>-1){
				String type = userLib.getBook(pos).getBookType();
				if(type!=null && type.equals("L"))
					return true;
			}
		}
		return false;
	}
	
	public void writeLoginStatusToFile(String data,String sFileName) {
		
		  try {
			    
			  
			   	// MODE_PRIVATE replaces any earlier content, so the file always holds only the
			   	// last data written.
			   	OutputStreamWriter outputStreamWriter = new OutputStreamWriter(openFileOutput(sFileName, Context.MODE_PRIVATE));
		        outputStreamWriter.write(data);
		        outputStreamWriter.close();
		      
		      } catch (IOException e) {
		      }
		  }
		  
		  /**
		   * Joins all lines without their line breaks, so "a" and "b" on two lines come back as
		   * "ab"; a missing or unreadable file gives "".
		   */
		  public String readLoginStatusFromFile(String fileName) {
		      
		      String ret = "";
		      
		      try {
		          InputStream inputStream = openFileInput(fileName);
		      
		          if ( inputStream != null ) {
		              InputStreamReader inputStreamReader = new InputStreamReader(inputStream);
		              BufferedReader bufferedReader = new BufferedReader(inputStreamReader);
		              String receiveString = "";
		              StringBuilder stringBuilder = new StringBuilder();
		              
		              while ( (receiveString = bufferedReader.readLine()) != null ) {
		                  stringBuilder.append(receiveString);
		              }
		              
		              inputStream.close();
		              ret = stringBuilder.toString();
		          }
		      }
		      catch (FileNotFoundException e) {
		          
		      } catch (IOException e) {
		          
		      }

		      return ret;
	}
}

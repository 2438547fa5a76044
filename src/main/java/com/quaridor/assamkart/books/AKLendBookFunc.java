/*
 * Lends and returns e-books by posting the username and book ID to a server from an AsyncTask,
 * trying up to five times while the reply is null or empty. Each task shows a progress dialog kept
 * in the shared pDialog field and dismisses it on every result branch. On success the user's
 * library section held by AKApplication changes, gaining a lent item at the front or losing a
 * returned item and its local .akr file, and is saved under the "mylibrary" key. The constructor
 * casts the application context to AKApplication, and the public starters must be called on the UI
 * thread as AsyncTask requires.
 */
package com.quaridor.assamkart.books;

import android.app.Application;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Environment;
import android.widget.Toast;

import com.quaridor.assamkart.parser.AKJSONRequest;
import com.quaridor.assamkart.parser.AKUserData;
import com.quaridor.assamkart.ui.AKApplication;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class AKLendBookFunc {
	
	private Context context;
	private Application myApp;
	private ProgressDialog pDialog;
	private AKJSONRequest request;
	private AKUserData userdata;
	private AKMainSection lendableBooks;
	private AKMainSection abSec;
	
	/**
	 * Login data is read once here, so later requests and file paths use the username present when
	 * this object was built.
	 */
	public AKLendBookFunc(Context inContext){
		context = inContext;
		myApp = (Application) inContext.getApplicationContext();
		request = new AKJSONRequest(context);
		userdata = ((AKApplication) myApp).getUserLoginData();
	}
	
	public void LendaBook(int bid){
		new AsyncLendBook().execute(bid);
	}
	
	/**
	 * Starts the return task directly; returnBookFunc is the variant that first checks the
	 * network.
	 */
	public void returnLentBook(int bid){
		new AsyncReturnLentBook().execute(bid);
	}
	
	/**
	 * Returns "Return" when AKApplication reports the book as lent and "Lend" otherwise; as a side
	 * effect it also refreshes the lendableBooks and abSec fields from the application.
	 */
	public String showLendButtonStatus(int bookID)
	{
		String filepath = Environment.getExternalStorageDirectory()+"/Assamkart/"+userdata.getUserName()+"_"+bookID+".akr";
		File f = new File(filepath);
		lendableBooks = ((AKApplication)myApp).getLendableBooks();
		abSec = ((AKApplication)myApp).getAllBooks();
		if(((AKApplication)myApp).checkIfBookisLended(bookID))
			return "Return";
		else 
			return "Lend";
    }
	
	/**
	 * Linear scan of the lendable books for a matching ID; a null section or one with no books
	 * yields false.
	 */
	public boolean checkIfbookCanbeLend(int bid){
		lendableBooks = ((AKApplication)myApp).getLendableBooks();
		if (lendableBooks != null){
			if (lendableBooks.getBookCount() > 0){
				for (int i=0; i<lendableBooks.getBookCount(); i++){
					if (bid == lendableBooks.getBook(i).getBook_id())
						return true;
				}
			}
		}
		return false;
	}
	
	/**
	 * Shows a short toast and sends nothing when AKApplication reports no network; otherwise runs
	 * the same task as returnLentBook.
	 */
	public void returnBookFunc(int bid){
		if (!((AKApplication)myApp).isNetworkAvailable()) {
        	Toast.makeText(context, "To return this book, Please connect to internet!", Toast.LENGTH_SHORT).show();
			}
		else
			new AsyncReturnLentBook().execute(bid);
	}
	
	private class AsyncLendBook extends AsyncTask<Integer, Void, String>{
		
		/**
		 * Kept from doInBackground because onPostExecute receives only the server reply and needs
		 * the ID to update the library.
		 */
		private int bookid;
		
		@Override
        protected void onPreExecute() {
            super.onPreExecute();
            pDialog = ProgressDialog.show(context, "Lend a book", "Please wait...");

        }
		
		@Override
		protected String doInBackground(Integer... bid) {
			bookid = bid[0];
			String postData = null;
			try {
				// Both values are URL-encoded as UTF-8 form fields, so user "a b" and book 7 give
				// "username=a+b&bid=7".
				postData = "username="+URLEncoder.encode(userdata.getUserName(), "UTF-8")+"&bid="+URLEncoder.encode(String.valueOf(bid[0]),"UTF-8");
			}
	  		catch(UnsupportedEncodingException e2)
	    	 {
	    	 }
		String res = null;
		// retry up to five times until the server gives a non-empty answer
		for (int i = 0; i < 5; i++)
		{
			res = request.RequestWithHttpUrlConn("https://www.shopsite.example/lend-book", postData);
			if (res != null && !res.equals(""))
			{
				break;
			}
		}
		
		// If every try fails, res is the last reply, null or empty, and both lead onPostExecute to
		// the "server not responding" alert.
		return res;
		}
		
		@Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            if (result != null){
	            // The reply is a status code string: only "4" changes the library, "2", "3" and
	            // "5" each show their own alert, and any other text is treated as no response.
	            if (result.equals("2")){
	            	pDialog.dismiss();
	            	((AKApplication)myApp).showNormalAlert(context, "Your Elite membership is Over, Please Enroll it once again", "Lend a book");
	            }
	            else if (result.equals("3")){
	            	pDialog.dismiss();
	            	((AKApplication)myApp).showNormalAlert(context, "Please Enroll to Assamkart Elite to Lend a Book", "Lend a book");
	            }
	            else if (result.equals("4")){
	            	AKMainSection usermeta = ((AKApplication)myApp).getUserMetadata();
	            	abSec = ((AKApplication)myApp).getAllBooks();
	            	// The book must be in the all-books section, since an unknown ID gives
	            	// position -1 and getBook(-1) throws.
	            	AKBookItem item = abSec.getBook(abSec.getPosition(bookid));
	            	// The new item copies only the ID and category list from the catalogue entry,
	            	// is marked type "L" and unrated, and goes to index 0 ahead of the existing
	            	// entries.
	            	AKBookItem temp = new AKBookItem();
	            	temp.setBook_id(item.getBook_id());
	            	temp.setBookType("L");
	            	temp.setCatList(item.getCatList());
	            	temp.setRated(false);
	            	usermeta.addBookatIndex(temp, 0);
	            	((AKApplication)myApp).setUserMetaData(usermeta);
	            	((AKApplication)myApp).WriteSettings("mylibrary", usermeta);
	            	pDialog.dismiss();
	            	((AKApplication)myApp).showCloseAlert(context, "Your request is accepted. Book is Added to your Library", "Lend a book");
	            }
	            else if (result.equals("5")){
	            	pDialog.dismiss();
	            	((AKApplication)myApp).showNormalAlert(context, "You have already lent a book. Please return it back to lend a new book", "Lend a book");
	            }
	            else{
	            	pDialog.dismiss();
	            	((AKApplication)myApp).showNormalAlert(context, "Server not responding...Please try again later!!", "Lend a book");
	            }
            }
            else{
			pDialog.dismiss();
			((AKApplication)myApp).showNormalAlert(context, "Server not responding...Please try again later!!", "Lend a book");
            }
		}
	}
	
	/**
	 * Same flow as AsyncLendBook, but the request also carries the device ID and the server
	 * answers "true" on success.
	 */
	private class AsyncReturnLentBook extends AsyncTask<Integer, Void, String>{
		
		private int bookid;
		
		@Override
        protected void onPreExecute() {
            super.onPreExecute();
            pDialog = ProgressDialog.show(context, "Return the book", "Please wait while the book is returned...");

        }

		@Override
		protected String doInBackground(Integer... bid) {
			bookid = bid[0];
			String postData = null;
			try {
				postData = "username="+URLEncoder.encode(userdata.getUserName(), "UTF-8")+"&bid="+URLEncoder.encode(String.valueOf(bid[0]),"UTF-8")+"&did="+URLEncoder.encode(((AKApplication)myApp).getDeviceID(),"UTF-8");
				
			}
	  		catch(UnsupportedEncodingException e2)
	    	 {
	    	 }
			String res = null;
			// retry up to five times until the server gives a non-empty answer
			for (int i = 0; i < 5; i++){
			res = request.RequestWithHttpUrlConn("https://shopsite.example/return-book", postData);
				if (res != null && !res.equals("")){
				break;
				}
			}
		
			return res;
		}
		
		@Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            if (result != null){
	            // On success the local copy at external storage /Assamkart/<username>_<bookid>.akr
	            // is deleted before the library entry is removed.
	            if (result.equals("true")){
	            	((AKApplication)myApp).removeFile(Environment.getExternalStorageDirectory()+"/Assamkart/"+userdata.getUserName()+"_"+bookid+".akr");
	            	AKMainSection usermeta = ((AKApplication)myApp).getUserMetadata();
	            	abSec = ((AKApplication)myApp).getAllBooks();
	            	int pos = usermeta.getPosition(bookid);
	            	// When the book is not in the library, the removal and save are skipped and
	            	// the success alert is still shown.
	            	if (pos >=0){
	            		usermeta.removeBook(pos);
	            		((AKApplication)myApp).setUserMetaData(usermeta);
	            		((AKApplication)myApp).WriteSettings("mylibrary", usermeta);
	            	}
	            	pDialog.dismiss();
	            	((AKApplication)myApp).showCloseAlert(context, "The book you have lent is successfully returned.", "Return the book");
	            }
	            else{
	            	((AKApplication)myApp).showNormalAlert(context, "Your request is unsuccessfull...Please try again!", "Return the book");
	            	pDialog.dismiss();
	            }
            }
            else{
            	pDialog.dismiss();
            	((AKApplication)myApp).showNormalAlert(context, "Server not responding...Please try again later!!", "Return the book");
            }
		}
	}

}

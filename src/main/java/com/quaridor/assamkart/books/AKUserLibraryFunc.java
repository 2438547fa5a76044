/*
 * Keeps a user's library metadata (an AKMainSection) in step between the application object, local
 * settings under the key "mylibrary", and a remote store. Uploading serializes the metadata with
 * Java serialization, Base64-encodes it and posts it with the user name. Fetching reads a per-user
 * text file, decodes it, deserializes it through a class-name filter, merges it into the current
 * metadata, and then downloads missing cover images. Background work runs in AsyncTask subclasses
 * whose onPostExecute methods start the next stage. The application object, cast to AKApplication,
 * holds the current and temporary metadata shared between stages.
 */
package com.quaridor.assamkart.books;

import android.app.Application;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.util.Base64;

import com.quaridor.assamkart.parser.AKJSONRequest;
import com.quaridor.assamkart.parser.AKUserData;
import com.quaridor.assamkart.ui.AKApplication;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.io.StreamCorruptedException;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;

import org.apache.http.util.ByteArrayBuffer;

/**
 * Each instance is bound to one Context, which supplies the application object, the files
 * directory and the progress dialog's window.
 */
public class AKUserLibraryFunc {
	
	
	private Context context;
	private Application myApp;
	private AKJSONRequest request;
	private ProgressDialog pDialog;
	
	/**
	 * Used as both the read chunk size and the output buffer size, in bytes, by DownloadFromUrl2.
	 */
	private static final int DOWNLOAD_BUFFER_SIZE = 4096;
	
	
	/**
	 * Later code casts myApp to AKApplication, so the app must run with that application class or
	 * every task throws ClassCastException.
	 */
	public AKUserLibraryFunc(Context c) {
		this.context = c;
		this.myApp = (Application) context.getApplicationContext();
		this.request = new AKJSONRequest(context);
		
	}


	/**
	 * A new task is created on each call because an AsyncTask instance can only be executed once.
	 */
	public void executeSendMetadata() {
		new AsyncSendMetaData().execute();
	}
	
	public class AsyncSendMetaData extends AsyncTask<Void, Void, String> {

	    protected String doInBackground(Void... unused) {
	    
	    // A null login record makes getUserName throw, and the catch-all turns that into a null
	    // response.
	    AKJSONRequest request = new AKJSONRequest(context);
		AKMainSection usermeta = ((AKApplication)myApp).getUserMetadata();
		AKUserData userData = ((AKApplication) context.getApplicationContext()).getUserLoginData();
		
		
		String response = null;
		try {
			// Base64.DEFAULT output can contain '+', '/', '=' and line breaks, which is why both
			// values are URL-encoded before going into the form body.
			String sendString = Base64.encodeToString(serialize(usermeta), Base64.DEFAULT);
			String data = "username=" + URLEncoder.encode(userData.getUserName(), "UTF-8") +
					"&meta=" + URLEncoder.encode(sendString, "UTF-8");
			response = request.RequestWithHttpUrlConn("https://bookstore.example/usermeta",data);
			
		} catch (UnsupportedEncodingException e) {
			
		} catch(Exception e1){
		}
	        return(response);
	    }

	    protected void onPostExecute(String result) {
	    	super.onPostExecute(result);
    		if(result!=null){
    		if(result.equals("true"))
    		{
    		}
    		}
    		}	
	}

	public void fetchMetadataFromServer() {
		new AsyncFetchMetaData().execute();
	}
	
	public class AsyncFetchMetaData extends AsyncTask<Void, Void, byte[]> {
		    protected byte[] doInBackground(Void... unused) {
		    byte[] response = retrieveMetaInfoFromServer();
		    return(response);
		    }
		    
		    /**
		     * When the fetch succeeds, the remote copy becomes the temporary section and is
		     * merged. Otherwise the locally saved "mylibrary" copy is merged instead. The image
		     * download runs in both branches.
		     */
		    protected void onPostExecute(byte[] result) {
		       super.onPostExecute(result);
		       if(result!=null){
		    	   // If the bytes fail to deserialize, savedMeta is null, so
		    	   // updateOriginalmetadata skips the merge but still saves the current metadata.
		    	   AKMainSection savedMeta = (AKMainSection) deSerialize(result);
		    	   ((AKApplication)myApp).setTempMetaSection(savedMeta);
		    	   updateOriginalmetadata();
		    	   downloadImagesFromServer();
		       }
		       else{
		    	   
		    	   AKMainSection originalMetadata = (AKMainSection) ((AKApplication)myApp).ReadSettings("mylibrary");
		    	   if(originalMetadata!=null){
		    		   ((AKApplication)myApp).setTempMetaSection(originalMetadata);
		    		   updateOriginalmetadata();
		    	   }
		    	   downloadImagesFromServer();
		    	   
		       }
		    }	
	}
	
	public void downloadImagesFromServer() {
		new AsyncImageDownload().execute();
	}
	
	/**
	 * Only non-admin users get downloads. For each library book whose image path is null or names
	 * a missing file, the cover is saved as lib_<id>.jpg in the files directory. For example, book
	 * 42 with no path gets <filesDir>/lib_42.jpg, and that path is stored only if the download
	 * succeeded.
	 */
	public class AsyncImageDownload extends AsyncTask<Void, Void, Void> {
		
		/**
		 * Set on the background thread and read again in onPostExecute.
		 */
		AKMainSection allbooks, freebooks, metadata;

		@Override
		protected Void doInBackground(Void... params) {
			allbooks = ((AKApplication)myApp).getAllBooks();
			freebooks = ((AKApplication)myApp).getfreeBooks();
		    metadata = ((AKApplication)myApp).getUserMetadata();
			if(((AKApplication)myApp).isAdmin()==false){
				// A single try wraps the whole loop, so an exception ends it for the remaining
				// books, while books already updated keep their new paths.
				try{
					if(allbooks!=null && metadata!=null){
						for(int i=0; i< metadata.getBookCount(); i++){
							int bid = metadata.getBook(i).getBook_id();
							File imageFile = null;
							if(metadata.getBook(i).getImg_url()!=null){
								imageFile = new File(metadata.getBook(i).getImg_url());
							}	
							
							// isAllBook selects the catalogue the cover URL is taken from: the
							// all-books list, otherwise the free-books list.
							if(((AKApplication)myApp).isAllBook(bid)){
								if(metadata.getBook(i).getImg_url()==null || imageFile==null || (imageFile!=null && !imageFile.exists())){
									int pos = allbooks.getPosition(metadata.getBook(i).getBook_id());
									boolean downloaded = DownloadFromUrl2(context.getFilesDir().toString() + "/lib_" + bid + ".jpg", allbooks.getBook(pos).getImg_url());
									if(downloaded == true){
										metadata.getBook(i).setImg_url(context.getFilesDir().toString() + "/lib_" + bid + ".jpg");
									}
								}
							}
							else{
								if((metadata.getBook(i).getImg_url()==null) || (imageFile==null) || (imageFile!=null && !imageFile.exists())){
									int pos = freebooks.getPosition(metadata.getBook(i).getBook_id());
									// -1 means the book is absent from the free catalogue, and it
									// is skipped.
									if(pos!=-1){
										boolean downloaded = DownloadFromUrl2(context.getFilesDir().toString() + "/lib_" + bid + ".jpg", freebooks.getBook(pos).getImg_url());
										if(downloaded == true){
											metadata.getBook(i).setImg_url(context.getFilesDir().toString() + "/lib_" + bid + ".jpg");
										}
									}
								}
								
							}
						}
					}
				}
				catch(Exception e){
					
				}
			}
			return null;
		}
		@Override
    	protected void onPostExecute(Void aVoid) {
			super.onPostExecute(aVoid);
			((AKApplication)myApp).setUserMetaData(metadata);
			((AKApplication)myApp).WriteSettings("mylibrary", metadata);
			return;
    	}
		
	}
	public void fetchUnpublishedBooks() {
		new AsyncAdminBooksDownload().execute();
	}
	
	public class AsyncAdminBooksDownload extends AsyncTask<Void, Void, Void> {

		@Override
		protected Void doInBackground(Void... params) {
			((AKApplication)myApp).retrieveUnpublishedBooks();
			// Starts the fetch chain only after retrieveUnpublishedBooks has returned.
			fetchMetadataFromServer();
			return null;
		}
		@Override
    	protected void onPostExecute(Void aVoid) {
			super.onPostExecute(aVoid);
			
			return;
    	}
		
	}
	
	/**
	 * Reverses the upload encoding: the fetched text is the Base64 of the serialized metadata.
	 */
	public byte[] retrieveMetaInfoFromServer(){
		byte[] metaByteArray = null;
		String response = readFromFile();
		// No text, when the fetch failed or the store holds no library, gives null.
		if(response.length() > 0)
			metaByteArray = Base64.decode(response, Base64.DEFAULT);
		
		return metaByteArray;
	}
	
	/**
	 * Returns the per-user file's lines joined with no separator, which drops the line breaks
	 * Base64.DEFAULT added on upload. A missing file or an unparsable address gives empty text.
	 * For example, a user name containing a space makes the URI constructor throw
	 * URISyntaxException.
	 */
	public String readFromFile(){
		AKUserData userData = ((AKApplication)myApp).getUserLoginData();
		String userName = userData.getUserName();
		//---------response from server----
		BufferedReader in = null;
		String inputLine = "";
		try {
			URI uri = new URI("https://bookstore.example/images/stories/usermeta/" + userName + ".txt");
			URL uriForURL = uri.toURL();
			InputStream is = uriForURL.openStream();
			in = new BufferedReader(new InputStreamReader(is));
			String line;
		    while ((line = in.readLine()) != null){
				inputLine += line;
		    }
		} catch (FileNotFoundException e1) {
			
		}
		 catch (IOException e) {
			// a read cut short gives no text, not part of it
			inputLine = "";
		} catch (URISyntaxException e) {
			
		}
		 finally{
			 if(in!=null){
				 try {
					in.close();
				} catch (IOException e) {
					
				}
			 }
			 
		 }
		 return inputLine;
	}
	
	/**
	 * Merges the temporary section into the current metadata by book id. On a match, a non-null
	 * book metadata, a non-null image path (non-admins only) and a non-empty salt or encrypted key
	 * are copied, and other fields are kept. Unmatched books are added only if isFreeBook.
	 * Example: temp ids {3,7} against current {3}: book 3 is updated and book 7 is added only when
	 * free. Saving and clearing the temporary section happen even when either side is null.
	 */
	public void updateOriginalmetadata(){
		AKMainSection originalMeta = ((AKApplication)myApp).getUserMetadata();
		AKMainSection tempMeta = ((AKApplication)myApp).getTempMetaSection();
		
		// check is 1 after a match and 0 after a mismatch, and stays -1 when the inner loop does
		// not run.
		int check = -1;
		if(originalMeta!=null && tempMeta!=null){
			for(int i=0;i< tempMeta.getBookCount(); i++){
				check=-1;
				for(int j=0;j<originalMeta.getBookCount(); j++){
					if(tempMeta.getBook(i).getBook_id()==originalMeta.getBook(j).getBook_id()){
						
							if(tempMeta.getBook(i).getBookMetaData()!=null){
								originalMeta.getBook(j).setBookMetaData(tempMeta.getBook(i).getBookMetaData());
							}
							//image url is only taken over for non-admin users
							if(tempMeta.getBook(i).getImg_url()!=null && !((AKApplication)myApp).isAdmin()){
								originalMeta.getBook(j).setImg_url(tempMeta.getBook(i).getImg_url());
							}
							if(tempMeta.getBook(i).getSalt()!=null && tempMeta.getBook(i).getSalt().length()>0){
								originalMeta.getBook(j).setSalt(tempMeta.getBook(i).getSalt());
							}
							if(tempMeta.getBook(i).getEncryptedKey()!=null && tempMeta.getBook(i).getEncryptedKey().length()>0){
								originalMeta.getBook(j).setEncryptedKey(tempMeta.getBook(i).getEncryptedKey());
							}
						check =1;
						break;
					}else{
						check =0;
					}
				
				}
				
				// With an empty current library the inner loop never runs and check would stay -1,
				// so it is forced to 0 to allow adding.
				if(originalMeta.getBookCount()==0)
				{
					check=0;
				}
				if(check==0){
					if(((AKApplication)myApp).isFreeBook(tempMeta.getBook(i).getBook_id())){
						originalMeta.addBook(tempMeta.getBook(i));
					}
				}
			}
		}
		
		
		((AKApplication)myApp).setUserMetaData(originalMeta);
		((AKApplication)myApp).WriteSettings("mylibrary", originalMeta);
		((AKApplication)myApp).setTempMetaSection(null);
		// The temporary metadata file in the files directory is removed once the merge is saved.
		File file = new File(context.getFilesDir() + "/tempmetadata.gmm");
		if(file.exists()) file.delete();
		return;
	}
	
	public boolean isFileExisting(File file) {
	    return file.exists();
	}
	
	/**
	 * On IOException the bytes written so far are still returned, so callers get a truncated
	 * stream rather than null.
	 */
	public byte[] serialize(AKMainSection metadata) {
		byte[] objectBytes = null;
		ByteArrayOutputStream baos = new ByteArrayOutputStream(1024);
		ObjectOutputStream os = null;
		
		try {
			os = new ObjectOutputStream(baos);
			os.writeObject(metadata);
			os.close();
		}
		catch (IOException e) {
			
		} finally{
			if(os!=null) {
				try {
					os.close();
				} catch (IOException e) {
					
				}
			}
		}
		// Taken after close, which flushes the object stream's buffered block data into baos.
		objectBytes = baos.toByteArray();
		return objectBytes;
	}
	
	/**
	 * Returns null on any read failure, including a class rejected by the filter, because
	 * InvalidClassException is an IOException.
	 */
	public Object deSerialize(byte[] bytes) {
		Object object = null;
		ByteArrayInputStream bais = new ByteArrayInputStream(bytes);
		ObjectInputStream is = null;
		try {
			is = new ObjectInputStream(bais) {
				@Override
				protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
					// Each class descriptor in the stream is checked before it is loaded.
					if (!isMetadataClass(desc.getName())) {
						throw new InvalidClassException(desc.getName(), "Unexpected class in metadata");
					}
					return super.resolveClass(desc);
				}
			};
			object = is.readObject();
			is.close();
		} catch (StreamCorruptedException e) {
			
		}
		catch (IOException e) {
			
		}
		catch (ClassNotFoundException e) {
			
		} finally{
			if(is!=null) {
				try {
					is.close();
				} catch (IOException e) {
					
				}
			}
		}

		return object;
	}
	
	/**
	 * Strips array dimensions first. A primitive array such as "[I" leaves one letter and passes.
	 * An object array must be in L...; form, and its element name is checked. For example,
	 * "[[Ljava.lang.String;" reduces to "java.lang.String" and passes. Plain names are checked
	 * against the three package prefixes directly.
	 */
	private static boolean isMetadataClass(String name) {
		String n = name;
		boolean isArray = false;
		while (n.startsWith("[")) {
			n = n.substring(1);
			isArray = true;
		}
		if (isArray) {
			if (n.length() == 1) {
				return true;
			}
			if (n.startsWith("L") && n.endsWith(";")) {
				n = n.substring(1, n.length() - 1);
			} else {
				return false;
			}
		}
		return n.startsWith("com.quaridor.assamkart.") || n.startsWith("java.lang.") || n.startsWith("java.util.");
	}
	
	/**
	 * Reads the whole response into memory before opening the file, so a failed read leaves no
	 * file behind. Nothing reports success or failure to the caller.
	 */
	public void DownloadFromUrl(String saveDestination, String url) {  
        InputStream input = null;
        BufferedInputStream bufferedInput = null;
        ByteArrayBuffer baf = null;
        FileOutputStream fos = null;
        try {
	    	URL webUrl = new URL(url);
	        File file = new File(saveDestination);
	    
	        URLConnection ucon = webUrl.openConnection();
			input = ucon.getInputStream();
			bufferedInput = new BufferedInputStream(input);
			baf = new ByteArrayBuffer(50);
			int current = 0;
			while ((current = bufferedInput.read()) != -1) {
			    baf.append((byte) current);
			}
			
			fos  = new FileOutputStream(file);
	        fos.write(baf.toByteArray());
	        fos.close();
	        
        } catch (IOException e) {
        
        } finally{
	        if(input!=null){
	        	try {
	        		input.close();
	        	} catch (IOException e) {
	        	}
	        }
	        if(bufferedInput!=null){
	        	try {
	        		bufferedInput.close();
	        	} catch (IOException e) {
	        	}
	        }
	        
	        if(fos!=null){
	        	try {
	        		fos.flush();
	        		fos.close();
	        	} catch (IOException e) {
	        	}
	        }
	        
	        if(baf!=null){
	        	baf.clear();
	        }
        }
	}  
	
	/**
	 * Fills in paths for books with a null or empty image path whose lib_<id>.jpg already exists,
	 * then stores and saves the metadata even when it is null.
	 */
	public void updateImages(){
		AKMainSection metadata = ((AKApplication)myApp).getUserMetadata();
		if(metadata!=null){
			for(int i=0;i<metadata.getBookCount(); i++){
				if(metadata.getBook(i).getImg_url() == null || metadata.getBook(i).getImg_url().equals("")){
					
					int id = metadata.getBook(i).getBook_id();
					
					File imageFile = new File(context.getFilesDir().toString() + "/lib_" + id +".jpg");
					if(imageFile.exists()){
						metadata.getBook(i).setImg_url(imageFile.getAbsolutePath());
					}
				}
			}
		}
		
		((AKApplication)myApp).setUserMetaData(metadata);
		((AKApplication)myApp).WriteSettings("mylibrary", metadata);
	}
	
	/**
	 * Streams the response straight to the file. It returns true only when at least 1024 bytes
	 * arrive: 1023 bytes gives totalReadInKB 0, so the file is deleted and false is returned.
	 */
	public boolean DownloadFromUrl2(String saveDestination, String URL) {
		
      boolean bResult = false;
      BufferedInputStream in = null;
      FileOutputStream fout = null;
      BufferedOutputStream bout = null;
      File file = null;

      try
      {
        URL url = new URL(URL);
        URLConnection urlConn = url.openConnection();
        urlConn.setUseCaches(false);
        // Only the connect step has a timeout; reads use the connection's default.
        urlConn.setConnectTimeout(10*1000);
        int contentLengthKb = urlConn.getContentLength() / 1024;

        in = new BufferedInputStream(urlConn.getInputStream());
        file = new File(saveDestination);
        fout = new FileOutputStream(file);
        bout = new BufferedOutputStream(fout, DOWNLOAD_BUFFER_SIZE);
        byte[] data = new byte[DOWNLOAD_BUFFER_SIZE];
        int size = 0;
        int totalRead = 0;
        int totalReadInKB = 0;

        // read returns -1 at the end of the stream; otherwise it returns at least one byte for a
        // non-empty buffer.
        while ((size = in.read(data, 0, data.length)) >= 0)
        {
          bout.write(data, 0, size);
          totalRead += size;
          totalReadInKB = totalRead / 1024;
        }

        if (totalReadInKB > 0)
        {
          bResult = true;
        }
        else
        {
          // less than one kilobyte arrived, drop the file
        	 file.delete();
        	 bResult = false;
        }
      }
      catch (SocketTimeoutException ex)
      {
        bResult = false;
        // A timed-out transfer may have written part of the file, so any partial file is removed.
        if((file!=null) && file.exists()){
      	  file.delete();
        }
      }
      catch (SocketException ex)
      {
    	if((file!=null) && file.exists()){
      	  file.delete();
        }
        bResult = false;
      }
      catch (MalformedURLException ex)
      {
        bResult = false;
      }
      catch (FileNotFoundException ex)
      {
        bResult = false;      
      }
      catch (Exception ex)
      {
        bResult = false;
      }
      finally
      {
        try
        {
          if (bout != null)
          {
            bout.close();
          }

          if (fout != null)
          {
            fout.close();
          }

          if (in != null)
          {
            in.close();
          }
        }
        catch (IOException ex)
        {
        }
      }
     
      return bResult;
    }

	public void refreshFunction() {
		((AKApplication)myApp).retrieveAllBooks();
	}
	
	/**
	 * Shows a progress dialog before the refresh and dismisses it after. The context must be able
	 * to host a dialog.
	 */
	public class AsyncUserLibraryRefresh extends AsyncTask<Void, Void, Void> {

		ProgressDialog dialog;
		@Override
	    protected void onPreExecute() {
	        super.onPreExecute();
	        // display a progress dialog
	        dialog = ProgressDialog.show(context, "BookStore", "Refreshing your library...");
	    }
		
	    protected Void doInBackground(Void... unused) {
		refreshFunction();
		return null;
	    }
	    
	    protected void onPostExecute(Void result) {
	       super.onPostExecute(result);
	       dialog.dismiss();
	    }	
	}
	
	
	
	public void refreshUserLibrary(){
		new AsyncUserLibraryRefresh().execute();
		
	}

	
	/**
	 * Appends temporary books whose ids are not in the current metadata, with no free-book check
	 * and no field merge. It saves only when both sides are non-null and the temporary section has
	 * books.
	 */
	public void updateOriginalMetadata2() {
		AKMainSection originalMeta = ((AKApplication)myApp).getUserMetadata();
		AKMainSection tempMeta = ((AKApplication)myApp).getTempMetaSection();
		
		int check = -1;
		if(originalMeta!=null && tempMeta!=null){
			if(tempMeta.getBookCount()>0){
			for(int i=0;i< tempMeta.getBookCount(); i++){
				check=-1;
				for(int j=0;j<originalMeta.getBookCount(); j++){
					// Reset for each comparison, but a match breaks with check at 0. So -1 after
					// the loop means no match, including when the current library is empty.
					check=-1;
					if(tempMeta.getBook(i).getBook_id()==originalMeta.getBook(j).getBook_id()){
						check =0;
						break;
					}
				
				}
				if(check==-1){
					//newly added book
					originalMeta.addBook(tempMeta.getBook(i));
					
				}
				
			}
			
			((AKApplication)myApp).setUserMetaData(originalMeta);
			((AKApplication)myApp).WriteSettings("mylibrary", originalMeta);
			((AKApplication)myApp).setTempMetaSection(null);
		}
		}
		return;
	}

}

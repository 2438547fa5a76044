/*
 * Turns a downloaded encrypted book into a readable EPUB and opens it. decryptBook starts an
 * AsyncTask that shows a progress dialog, then in the background calls decryptKeyandBook, which
 * recovers the book's key text and hands it to DecryptMyFile. DecryptMyFile triple-DES decrypts
 * the file into a temporary zip in the app's files directory, and unZipIt extracts it into the
 * epubs folder. Back on the UI thread the dialog closes and CoolReader is started on
 * epubs/assamkart.epub with the book id. Each step swallows its exceptions, so a failure shows
 * only as a missing book file.
 */
package com.quaridor.assamkart.security;

import android.app.Application;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;

import com.quaridor.assamkart.books.AKMainSection;
import com.quaridor.assamkart.ui.AKApplication;
import com.quaridor.assamkart.ui.CoolReader;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class DecryptUtility{

	private Context context;
	private Application myApp;
	
	/**
	 * Keeps the Application so that decryptKeyandBook can cast it to AKApplication for the preview
	 * keys and the user metadata.
	 */
	public DecryptUtility(Context context){
		this.context=context;	
		myApp=(Application) context.getApplicationContext();
	}
	
	/** 
	 * Decrypts the book file and unzips it into the epubs folder
	 * @param inputFile
	 * @param userKey
	 */
	public void DecryptMyFile(String inputFile, String userKey){
		
		FileInputStream fs=null;
		FileOutputStream os=null;
		CipherInputStream cis=null;
		// The temporary zip is removed both after a successful unzip and again in finally.
		String zipFile=context.getFilesDir().getAbsolutePath() + File.separator+"tempfile.zip";
		String outputFolder=context.getFilesDir().getAbsolutePath() + File.separator+"epubs";
		// An earlier book must not be opened in place of one that fails to decrypt.
		new File(outputFolder, "assamkart.epub").delete();
	    // A null userKey, as passed when key decryption fails, throws at getBytes and falls to the
	    // catch-all, so nothing is extracted.
	    try{
			MessageDigest.getInstance("md5");
			// the key bytes are taken from the raw key text, not from a digest
			byte[] digestOfPassword = userKey.getBytes("utf-8");
			// Bytes past the end of the key text stay zero, and text longer than 24 bytes is cut.
			byte[] keyBytes = new byte[24];
			for (int j = 0; j < keyBytes.length; j++) {
				if(j<digestOfPassword.length)
					keyBytes[j] = digestOfPassword[j];
			}
	
			// Bytes 8 to 23 are then overwritten from the first eight, so only the first eight
			// bytes of the key text matter. For key text "abcdefgh" the 24 bytes become abcdefgh,
			// efgh, abcd, hgfedcba.
			for (int l = 4, k = 8; l < 8; k++, l++) {
				keyBytes[k] = keyBytes[l];
			}
	
			for (int d = 0, r = 12; r < 16; d++, r++) {
				keyBytes[r] = keyBytes[d];
			}
	
			for (int p = 0, c = 16; c < 24; p++, c++) {
				keyBytes[c] = keyBytes[7-p];
			}
			
			SecretKey key = new SecretKeySpec(keyBytes, "DESede");
	
			fs = new FileInputStream(inputFile);
			os = new FileOutputStream(zipFile);
	
			String myIV = "g1r2e3a4";
			
			byte[] abc = myIV.getBytes("utf-8");
	
			byte[] newIV = new byte[8];
			// The IV is the UTF-8 bytes of myIV, zero-padded or cut to the 8-byte DESede block
			// size that CBC requires.
			for (int i = 0; i < newIV.length; i++) {
				if(i<abc.length)
							newIV[i] = abc[i];
			
			}
			IvParameterSpec iv2 = new IvParameterSpec(newIV);
			Cipher decipher = Cipher.getInstance("DESede/CBC/PKCS5Padding");
			decipher.init(Cipher.DECRYPT_MODE, key, iv2);
	
			cis = new CipherInputStream(fs, decipher);
	
			byte[] buf = new byte[1024];
			int numRead = 0;
			// read returns -1 only at the end of input. CipherInputStream strips the PKCS5 padding
			// when the last block is processed.
			while ((numRead = cis.read(buf)) >= 0) {
				os.write(buf, 0, numRead);
			}
			cis.close();
			// Unzipping happens while os is still open. This works because FileOutputStream writes
			// go straight to the file.
			unZipIt(zipFile,outputFolder);
			fs.close();
			os.close();
			new File(zipFile).delete();
			
		} catch (UnsupportedEncodingException e) {
		} catch (NoSuchAlgorithmException e) {
		} catch (FileNotFoundException e) {
		} catch (NoSuchPaddingException e) {
		} catch (InvalidKeyException e) {
		} catch (IOException e) {
		} catch (InvalidAlgorithmParameterException e) {
		}catch(Exception e){
		} finally {
			// Streams already closed in the try are closed again here. The temp zip is deleted
			// even if decryption stopped midway.
			try{
				if (fs != null)
					fs.close();

				if (os != null)
					os.close();
				
				if (cis != null)
					cis.close();
				
				File f = new File(zipFile);
				if(f.exists())
					f.delete();
				
			}catch(IOException ioe){
			}
		}
	}
	
	/**
	 * Unzip the file
	 * Parameters - String zipFile, String outputFolder
	 */
	public void unZipIt(String zipFile, 
			String outputFolder){
		 // Extracts every entry of zipFile under outputFolder, replacing any files of the same
		 // name.
		 byte[] buffer = new byte[1024];
		 ZipInputStream zipInput=null;
		 FileOutputStream fileOut=null;
	     try{
	    	//create output directory if not exists
	    	File folder = new File(outputFolder);
	    	if(!folder.exists()){
	    		// mkdir creates only the last directory level, so outputFolder's parent must
	    		// already exist. For DecryptMyFile that parent is the files directory.
	    		folder.mkdir();
	    	}
	    	
	    	//get the zip file content
	    	zipInput = new ZipInputStream(new FileInputStream(zipFile));
	    	//get the zipped file list entry
	    	ZipEntry ze = zipInput.getNextEntry();
	 
	    	while(ze!=null){
	 
	    		String fileName = ze.getName();
	           File newFile = new File(outputFolder + File.separator + fileName);
	           // The trailing separator makes the prefix test exact, so an entry that resolves to
	           // a sibling such as epubs2 is not accepted. The thrown IOException is caught below,
	           // which ends extraction and keeps the entries already written.
	           String folderPath = folder.getCanonicalPath() + File.separator;
	           if (!newFile.getCanonicalPath().startsWith(folderPath)) {
	        	   throw new IOException("Entry is outside of the target folder: " + fileName);
	           }
	 
	           System.out.println("file unzip : "+ newFile.getAbsoluteFile());
	 
	            //create all non exists folders
	            //else you will hit FileNotFoundException for compressed folder
	            new File(newFile.getParent()).mkdirs();
	 
	            fileOut = new FileOutputStream(newFile);
	 
	            int len;
	            // ZipInputStream.read returns -1 at the end of the current entry, which ends this
	            // copy loop before getNextEntry moves on.
	            while ((len = zipInput.read(buffer)) > 0) {
	       		fileOut.write(buffer, 0, len);
	            }
	 
	            fileOut.close();
	 
	            ze = zipInput.getNextEntry();
	    	}
	        zipInput.closeEntry();
	        zipInput.close();
	 
	    	System.out.println("Done");
	 
	    }catch(IOException ex){
	       ex.printStackTrace();
	    }finally{
	    	try {
	    		if(zipInput != null)
	    			zipInput.close();
	        	if(fileOut != null)
	        		fileOut.close();
	        } catch (IOException e) {
			}
	    }
	}
	
	/**
	 * Gets the book's key text. In preview mode it comes from the sec_key and enc_string held by
	 * AKApplication; otherwise from the salt and encrypted key of the book found by id in the user
	 * metadata. If the book is not found, both values stay empty. If anything throws, mainKey
	 * stays null and is still passed on. The preview values are cleared on every path, so they
	 * serve a single decryption.
	 */
	public void decryptKeyandBook(int bid, String akrFilePath) {
		String mainKey=null;
		String salt = "";
        String encStr = "";
        try {
			if(((AKApplication)myApp).isPreviewMode()){
	        	salt = ((AKApplication)myApp).getSec_key();
	        	encStr = ((AKApplication)myApp).getEnc_string();
	        } else {
		        AKMainSection mainSec = ((AKApplication)myApp).getUserMetadata();
		        int arrayPosition = mainSec.getPosition(bid);
		        if (arrayPosition != -1) {
		            salt = mainSec.getBook(arrayPosition).getSalt();
		            encStr = mainSec.getBook(arrayPosition).getEncryptedKey();
		        }
	        }
	        
	        // MCrypt is built from the salt and decrypts encStr into bytes, which are turned into
	        // the key text with the default charset.
	        MCrypt m = new MCrypt(salt);
	        byte[] decByte = m.decrypt(encStr);
	        mainKey = new String(decByte);
		} catch (Exception e) {
		}finally{
			((AKApplication)myApp).setSec_key("");
			((AKApplication)myApp).setEnc_string("");
		}
		DecryptMyFile(akrFilePath, mainKey);
	}

	public void decryptBook(int b_id, String akrpath) {
		// Runs the work through AsyncTask so that decryption happens off the UI thread. The id is
		// passed as a string, followed by the file path.
		new AsyncDecryptBook().execute(String.valueOf(b_id),akrpath);
	}
	
	private class AsyncDecryptBook extends AsyncTask<String, Void, String>{

		private ProgressDialog pDialog;
		/**
		 * Set in doInBackground and read in onPostExecute, so the id reaches the reader.
		 */
		private int bookid;
		
		@Override
	    protected void onPreExecute() {
		  super.onPreExecute();
		  // Shown on the UI thread before the background work starts, and dismissed in
		  // onPostExecute.
		  pDialog= ProgressDialog.show(context, "Assamkart",
	                    "Loading...");
		}
		
		@Override
		protected String doInBackground(String ... params) {
			bookid=Integer.parseInt(params[0]);
			decryptKeyandBook(bookid, params[1]);
			return null;
		}
		
		@Override
        protected void onPostExecute(String result){
			super.onPostExecute(result);
			pDialog.dismiss();
			try {
				// The reader is started whatever the outcome. Because DecryptMyFile deleted any
				// earlier assamkart.epub, a failed run leaves no file at this path instead of a
				// stale book. The path must match outputFolder plus the entry name inside the zip.
				Intent cridr = new Intent(context, CoolReader.class);
                cridr.putExtra("path", context.getFilesDir().getAbsolutePath()+"/epubs/assamkart.epub");
                cridr.putExtra("bookID", bookid);
                context.startActivity(cridr);
			} catch (Exception e) {
			}
	    }
	}

}

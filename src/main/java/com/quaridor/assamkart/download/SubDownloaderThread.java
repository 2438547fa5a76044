/*
 * Downloads one file over HTTP on a background thread into an Assamkart folder on external
 * storage, and reports each stage to the owning detail view by posting messages to its
 * activityHandler. run first sends a connecting message, then encodes the query and issues a GET
 * with 12-second timeouts. It copies the body in 4096-byte chunks and posts a kilobyte progress
 * count after each chunk. It ends by sending a complete, failed or error message, and deletes the
 * partial file when interrupted, when the result fails, on socket timeouts and on general errors.
 * The constructor only stores its arguments, so the thread must be started to do any work.
 */
package com.quaridor.assamkart.download;

import android.os.Environment;
import android.os.Message;

import com.quaridor.assamkart.category.AKSubBookDetailView;
import com.quaridor.assamkart.ui.R;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.net.URLEncoder;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.CoreConnectionPNames;

public class SubDownloaderThread extends Thread
{
	/**
	 * Size of both the read array and the output stream's buffer, so each loop pass reads at most
	 * 4096 bytes.
	 */
	private static final int DOWNLOAD_BUFFER_SIZE = 4096;
	private AKSubBookDetailView parentActivity;
	/**
	 * Starts empty so that a null URL passed in still leaves a non-null string for the substring
	 * calls in run.
	 */
	private String downloadUrl = "";
	private String fileName ;
	
	public SubDownloaderThread(AKSubBookDetailView inParentActivity, String inUrl, String fileName)
	{
		if(inUrl != null)
		{
			downloadUrl = inUrl;
		}
		this.parentActivity = inParentActivity;
		this.fileName = fileName;
	}
	
	@Override
	public void run() 
	{
		
		BufferedOutputStream out = null;
		BufferedInputStream in = null;
		FileOutputStream fout = null;
		Message msg = null;
        StatusLine statusLine = null;
        File fileDwl = null; 
		
		// The URL rides as the message object, so the view can show what is being fetched before
		// any network work begins.
		msg = Message.obtain(this.parentActivity.activityHandler, AKSubBookDetailView.MESSAGE_CONNECTING_STARTED, 0, 0, downloadUrl);
		this.parentActivity.activityHandler.sendMessage(msg);
        try 
        {
        	// Only the query part after '?' is URL-encoded
 	        StringBuilder str = new StringBuilder(downloadUrl.substring(0, downloadUrl.indexOf("?")+1));
 	        // For a/b?x=1&y=2 the prefix a/b? is kept and x=1&y=2 becomes x%3D1%26y%3D2, so the
 	        // whole query reaches the server as one encoded string.
 	        str.append(URLEncoder.encode(downloadUrl.substring(downloadUrl.indexOf("?")+1)));
 	        URI uri = new URI(str.toString());
 	        
 	       HttpClient client = new DefaultHttpClient();
 	        // Both limits are 12000 ms: connection setup and each wait for data give up after 12
 	        // seconds, and these surface as the timeout exceptions caught below.
 	        client.getParams().setParameter(CoreConnectionPNames.CONNECTION_TIMEOUT, 12000);
 		    client.getParams().setParameter(CoreConnectionPNames.SO_TIMEOUT, 12000);
 	        HttpGet httpget = new HttpGet();
 	        httpget.setURI(uri);
	        HttpResponse response = client.execute(httpget); 
	        statusLine = response.getStatusLine();
            HttpEntity entity = response.getEntity();
            in = new BufferedInputStream(entity.getContent());
            int downloadedLengthInByte = 0;
            // getContentLength returns -1 when the server sends no length, which integer division
            // turns into 0; a 5000-byte body reports 4 KB.
            int downloadedLengthInKByte = (int)(entity.getContentLength()/1024);
            msg = Message.obtain(this.parentActivity.activityHandler, AKSubBookDetailView.MESSAGE_DOWNLOAD_STARTED, downloadedLengthInKByte, 0, fileName);
			this.parentActivity.activityHandler.sendMessage(msg);
            // If the Assamkart folder does not exist, the FileOutputStream constructor throws
            // FileNotFoundException, which is handled below.
            fileDwl = new File(Environment.getExternalStorageDirectory() + "/Assamkart/"+fileName);
            fout 		= new FileOutputStream(fileDwl);
            out 		= new BufferedOutputStream(fout, DOWNLOAD_BUFFER_SIZE);
            byte[] data = new byte[DOWNLOAD_BUFFER_SIZE];
            int downloadedInKB = 0;
			// The interrupt flag is checked before each read, so cancelling takes effect at the
			// next loop pass rather than mid-read.
			while(!this.isInterrupted()) 
			{
				int read = in.read(data, 0, data.length);
	            if(read < 0) 
	            {
	            	break;                            	
	            }
	            out.write(data, 0, read);
	            downloadedLengthInByte += read;	                            
	            // Progress is sent as whole kilobytes after every chunk: three full reads give
	            // 12288 bytes, reported as 12.
	            downloadedInKB = downloadedLengthInByte/1024;
	            msg = Message.obtain(this.parentActivity.activityHandler, AKSubBookDetailView.MESSAGE_UPDATE_PROGRESS_BAR, downloadedInKB, 0);
	            this.parentActivity.activityHandler.sendMessage(msg);
			}
			
			// Checked again because the loop also ends at end of stream; an interrupted download
			// is reported as an error and its partial file is removed.
			if(this.isInterrupted())
			{
				if(fileDwl != null && fileDwl.exists())
            	{
            		fileDwl.delete();
            	}
				msg = Message.obtain(this.parentActivity.activityHandler, AKSubBookDetailView.MESSAGE_ENCOUNTERED_ERROR, 0, 0, this.parentActivity.getString(R.string.error_message_general));
                this.parentActivity.activityHandler.sendMessage(msg);
				
			}
			else if(downloadedInKB > 0 && statusLine.getStatusCode() == 200)
			{
				// Success needs at least 1024 bytes written with status 200; a smaller body or an
				// error page falls to the else branch and its file is deleted.
				msg = Message.obtain(this.parentActivity.activityHandler, AKSubBookDetailView.MESSAGE_DOWNLOAD_COMPLETE);
                this.parentActivity.activityHandler.sendMessage(msg);
			}
			else
			{
				if(fileDwl != null && fileDwl.exists())
            	{
            		fileDwl.delete();
            	}
				String message = "Download failed...Please try again later!";
				msg = Message.obtain(this.parentActivity.activityHandler, AKSubBookDetailView.MESSAGE_DOWNLOAD_FAILED_ERROR, 0, 0, message);
				this.parentActivity.activityHandler.sendMessage(msg);
			}
        }
        catch (SocketTimeoutException e) 
        {
        	// A read can time out after part of the body is written, so the file is removed before
        	// reporting.
        	if(fileDwl != null && fileDwl.exists())
        	{
        		fileDwl.delete();
        	}
        	String message = this.parentActivity.getString(R.string.error_timeout);
        	msg = Message.obtain(this.parentActivity.activityHandler, AKSubBookDetailView.MESSAGE_ENCOUNTERED_ERROR, 0, 0, message);
			this.parentActivity.activityHandler.sendMessage(msg);
        }
        catch (ConnectTimeoutException e) 
        {
        	String message = this.parentActivity.getString(R.string.error_timeout);
        	msg = Message.obtain(this.parentActivity.activityHandler, AKSubBookDetailView.MESSAGE_ENCOUNTERED_ERROR, 0, 0, message);
			this.parentActivity.activityHandler.sendMessage(msg);
        }
        catch (MalformedURLException me) 
        {
        	String message = this.parentActivity.getString(R.string.error_message_bad_url);
        	msg = Message.obtain(this.parentActivity.activityHandler, AKSubBookDetailView.MESSAGE_ENCOUNTERED_ERROR, 0, 0, message);
			this.parentActivity.activityHandler.sendMessage(msg);
        }        
        catch (FileNotFoundException fe) 
        {
        	String message = this.parentActivity.getString(R.string.error_message_file_not_found);
        	msg = Message.obtain(this.parentActivity.activityHandler, AKSubBookDetailView.MESSAGE_ENCOUNTERED_ERROR, 0, 0, message);
			this.parentActivity.activityHandler.sendMessage(msg);
        } 
        catch (Exception e) {
        	// Catches everything else, such as a URISyntaxException from building the URI or an
        	// IOException during the copy, and removes any partial file.
        	if(fileDwl != null && fileDwl.exists())
        	{
        		fileDwl.delete();
        	}
        	String message = this.parentActivity.getString(R.string.error_message_general);
        	msg = Message.obtain(this.parentActivity.activityHandler, AKSubBookDetailView.MESSAGE_ENCOUNTERED_ERROR, 0, 0, message);
			this.parentActivity.activityHandler.sendMessage(msg);
		} 
		finally
		{
			// out wraps fout, so closing it first flushes the buffered bytes to the file before
			// fout is closed again; close failures are ignored.
			try
			{
				if(out != null)
					out.close();
				if(fout != null)
					fout.close();
				if(in != null)
					in.close();
			}
			catch(IOException me)
			{
			}
		}
	}
	

}

/*
 * Downloads one file on a background thread with an Apache HttpClient GET and saves it as fileName
 * in the Assamkart folder of external storage. Progress goes to the AKBookDetailView's
 * activityHandler as messages: connecting started with the URL, download started with the size in
 * KB and file name, progress in whole KB after each chunk, then complete, failed or error with a
 * text. Interrupting the thread ends the read loop and deletes the partial file, and the streams
 * are closed in finally whatever the outcome.
 */
package com.quaridor.assamkart.download;

import android.os.Environment;
import android.os.Message;

import com.quaridor.assamkart.ui.AKBookDetailView;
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

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.CoreConnectionPNames;

public class DownloaderThread extends Thread {
	
	// Max size of download buffer.
    private static final int DOWNLOAD_BUFFER_SIZE = 4096;
    
    // Activity whose handler receives the progress messages.
    private AKBookDetailView parentActivity;
    
    //File name
    private String fileName;
    // URL to download from.
    private String downloadUrl = "";
    
    /**
     * A null URL leaves downloadUrl as the empty string.
     */
    public DownloaderThread(AKBookDetailView inParentActivity, String inUrl, String inFileName){
    	if(inUrl != null) downloadUrl = inUrl ;    	
    	parentActivity = inParentActivity;
    	fileName = inFileName;
    }
    
    @Override
    public void run() {
        
        // Declared outside the try so the catch blocks can delete fileLoc and finally can close
        // the streams; fileLoc stays null until a response has arrived.
        BufferedInputStream in = null;
        BufferedOutputStream out = null;
        FileOutputStream fop = null;
        File fileLoc = null;
        String errMsg;
        Message msg;
        
        //send start update message before base connection
        msg = Message.obtain(parentActivity.activityHandler, AKBookDetailView.MESSAGE_CONNECTING_STARTED, 0, 0, downloadUrl);
        parentActivity.activityHandler.sendMessage(msg);
        
        try {        	
        	//Open a connection to that URL.
        	URI uri = null;
        	String res = null;
        	// Only the text after the first '?' is form-encoded, with '=' and '&' escaped too, so
        	// "h/x?a=1" becomes "h/x?a%3D1"; with no '?', indexOf gives -1, part1 is empty and the
        	// whole URL is encoded.
        	String part1 = downloadUrl.substring(0, downloadUrl.indexOf("?")+1);
        	String queryPart = downloadUrl.substring(downloadUrl.indexOf("?")+1);
        	String part2 = URLEncoder.encode(queryPart);
        	res = part1 + part2;
        	uri = new URI(res);
        	HttpClient client = new DefaultHttpClient();
        	// Connect and socket-read waits are each capped at 12000 ms, so a stalled read ends in
        	// SocketTimeoutException.
        	client.getParams().setParameter(CoreConnectionPNames.CONNECTION_TIMEOUT, 12000);
        	client.getParams().setParameter(CoreConnectionPNames.SO_TIMEOUT, 12000);                          

            HttpGet request = new HttpGet();
            request.setURI(uri);

            HttpResponse response = client.execute(request);
            // The status is read here but checked only after the loop, so a non-200 body is still
            // streamed to disk and deleted afterwards.
            int status_code = response.getStatusLine().getStatusCode();
            
            in = new BufferedInputStream(response.getEntity().getContent());
            // Integer division by 1024: 5,000,000 bytes gives 4882 KB, and an unknown length of -1
            // gives 0.
            int fileSizeInKB = (int) (response.getEntity().getContentLength()/1024);
            msg = Message.obtain(parentActivity.activityHandler, AKBookDetailView.MESSAGE_DOWNLOAD_STARTED, fileSizeInKB, 0, fileName);
            parentActivity.activityHandler.sendMessage(msg);
            // FileOutputStream throws FileNotFoundException if the Assamkart folder is missing or
            // not writable, handled by its own catch below.
            fileLoc = new File(Environment.getExternalStorageDirectory()+"/Assamkart/"+ fileName);
        
            fop = new FileOutputStream(fileLoc);
            out = new BufferedOutputStream(fop, DOWNLOAD_BUFFER_SIZE);
            byte[] data = new byte[DOWNLOAD_BUFFER_SIZE];
            
            int totalReadInKB = 0;
            int totalRead = 0;
            
            //in order to cancel download
            while (!isInterrupted()){
            	int bytesRead = in.read(data, 0, data.length);
            	if (bytesRead < 0){
            		break;
            	}
            	out.write(data, 0, bytesRead);
            	totalRead += bytesRead;
            	// Whole KB only: after 3000 bytes the progress message carries 2.
            	totalReadInKB = totalRead/1024;
            	msg = Message.obtain(parentActivity.activityHandler, AKBookDetailView.MESSAGE_UPDATE_PROGRESS_BAR, totalReadInKB, 0);
                parentActivity.activityHandler.sendMessage(msg);
            }
            
            // Checked again after the loop to tell cancellation apart from end of stream, which
            // also leaves the loop.
            if (isInterrupted()){
            	fileLoc.delete();
            	errMsg = parentActivity.getString(R.string.error_message_general);
            	msg = Message.obtain(parentActivity.activityHandler, AKBookDetailView.MESSAGE_ENCOUNTERED_ERROR, 0, 0, errMsg);
            	parentActivity.activityHandler.sendMessage(msg);
            }
            else{
            	// Progress counts whole KB, so a file under 1024 bytes counts as failed and is
            	// deleted, as is an error page sent with any status but 200.
            	if (totalReadInKB> 0 && status_code == 200){
            		msg = Message.obtain(parentActivity.activityHandler, AKBookDetailView.MESSAGE_DOWNLOAD_COMPLETE);
                    parentActivity.activityHandler.sendMessage(msg);
            	}
            	else{
            		fileLoc.delete();
            		errMsg = "Download failed...Please try again later!";
                	msg = Message.obtain(parentActivity.activityHandler, AKBookDetailView.MESSAGE_DOWNLOAD_FAILED_ERROR, 0, 0, errMsg);
                	parentActivity.activityHandler.sendMessage(msg);
            	}
            }
        } catch (SocketTimeoutException e){
        	//Unable to connect, or the transfer stalled: a partial file is deleted
        	if (fileLoc != null) fileLoc.delete();
        	errMsg = "Server not responding...Please try again later!";
            msg = Message.obtain(parentActivity.activityHandler, AKBookDetailView.MESSAGE_ENCOUNTERED_ERROR, 0, 0, errMsg);
            parentActivity.activityHandler.sendMessage(msg);
        } catch (ConnectTimeoutException e){
        	//Unable to connect
        	errMsg = "Server not responding...Please try again later!";
            // Raised while connecting, before the file is created, so there is nothing to delete
            // here.
            msg = Message.obtain(parentActivity.activityHandler, AKBookDetailView.MESSAGE_ENCOUNTERED_ERROR, 0, 0, errMsg);
            parentActivity.activityHandler.sendMessage(msg);
        } catch (MalformedURLException e) {
            //Error in server url
            errMsg = parentActivity.getString(R.string.error_message_bad_url);
            msg = Message.obtain(parentActivity.activityHandler, AKBookDetailView.MESSAGE_ENCOUNTERED_ERROR, 0, 0, errMsg);
            parentActivity.activityHandler.sendMessage(msg);
        } catch (FileNotFoundException e){
        	//File could not be opened
        	errMsg = parentActivity.getString(R.string.error_message_file_not_found);
            msg = Message.obtain(parentActivity.activityHandler, AKBookDetailView.MESSAGE_ENCOUNTERED_ERROR, 0, 0, errMsg);
            parentActivity.activityHandler.sendMessage(msg);
        } 
        
        catch (Exception e) {
            //All other exceptions with display generic error, after deleting a partial file
        	if (fileLoc != null) fileLoc.delete();
        	errMsg = parentActivity.getString(R.string.error_message_general);
            msg = Message.obtain(parentActivity.activityHandler, AKBookDetailView.MESSAGE_ENCOUNTERED_ERROR, 0, 0, errMsg);
            parentActivity.activityHandler.sendMessage(msg);
            
        } finally {
            try {
                // The buffered stream is closed first so its remaining buffered bytes are flushed
                // into fop before fop closes.
                if (out != null) {
                    out.close();
                }
                if (fop != null){
                	fop.close();
                }
                if (in != null) {
                    in.close();
                }
            } catch (IOException ioe) {
                // Nothing to do here
            }
        }
    }

}

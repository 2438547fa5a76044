/*
 * Sends HTTP requests and returns the whole response body as one String with its line breaks
 * removed. The two POST variants open an HTTPS connection, stream the given body with a fixed
 * length, then read the reply line by line. Their two-argument overloads pass a timeout factor of
 * 2. The GET variant reads from any URL with fixed timeouts. Failures come back as return values
 * rather than exceptions: null for I/O, timeout or other errors, and for a malformed URL an empty
 * string from RequestWithHttpUrlConn and RequestDataFromFile but null from
 * authenticateUserWithHttpUrlConn.
 */
package com.quaridor.assamkart.parser;

import android.content.Context;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.net.URL;
import java.util.Scanner;

import javax.net.ssl.HttpsURLConnection;

import org.apache.http.conn.ConnectTimeoutException;

public class AKJSONRequest{
	private Context context;
	public AKJSONRequest(Context httpContext){
		this.context=httpContext;
	}
	
	public String RequestWithHttpUrlConn(String inUrl, String jsonStr){
		return RequestWithHttpUrlConn(inUrl,jsonStr,2);
	}

	public String RequestWithHttpUrlConn(String inUrl, String jsonStr,int timeout){

		String result = "";
		HttpsURLConnection conn=null;
	    PrintWriter out = null;
	    Scanner inStream=null;
		try {
			URL url = new URL(inUrl);
			conn = (HttpsURLConnection) url.openConnection();
			conn.setConnectTimeout(timeout*10*1000);
			conn.setDoOutput(true);
			conn.setRequestMethod("POST");
			if (null != jsonStr) {
				// Declaring the length up front lets the body stream as it is written, and the
				// bytes written must then match this count. With a null body this step is skipped
				// and an empty body is sent.
				conn.setFixedLengthStreamingMode(jsonStr.getBytes().length);
			}
			conn.setRequestProperty("Content-Type","application/x-www-form-urlencoded");
	        out = new PrintWriter(conn.getOutputStream());
	 
	        if (null != jsonStr) {
	            out.print(jsonStr);
	        }
	 
	        out.flush();
	        // The body is closed before getInputStream is called. That call waits for the server's
	        // reply.
	        out.close();
			
	        inStream = new Scanner(conn.getInputStream());
	 
	        while (inStream.hasNextLine()) {
	            // Lines are joined with no separator, so a reply of "a\nb" comes back as "ab".
	            result += (inStream.nextLine());
	        }
		}catch (MalformedURLException e) {
            return result;
        }catch (SocketTimeoutException e) {
            return null;
        } catch (IOException e) {
            return null;
        } catch (Exception e) {
            return null;
        }finally {
            // The finally block runs on every path, including the early returns in the catch
            // blocks, so the connection is disconnected and both streams are closed even after a
            // failure.
            if(conn!=null){ 
            	conn.disconnect();
            }
            if(inStream!=null){
            	inStream.close();
            }
            if(out!=null){
            	out.flush();
                out.close();
            }
        }
	    return result;
	}
	
	
	
	/**
	 * Issues a GET to webUrl with an 8 s connect timeout and a 10 s read timeout, and joins the
	 * body's lines without separators. A syntax error from new URI falls to the catch-all and
	 * returns null, while a MalformedURLException from toURL returns the still-empty data.
	 */
	public String RequestDataFromFile(String webUrl,String filePath){
		
		String data = "";
		BufferedReader bufferReader = null;
		HttpURLConnection conn = null;
		try{
			InputStream is = null;
				URI fileURI=new URI(webUrl);
						URL path = fileURI.toURL();
				conn = (HttpURLConnection) path.openConnection();
				conn.setConnectTimeout(8 * 1000);
				conn.setReadTimeout(10 * 1000);
				is = conn.getInputStream();
			bufferReader = new BufferedReader(new InputStreamReader(is));
			String line = "";
		
			while ((line = bufferReader.readLine()) != null)
				data += line;
		}catch (MalformedURLException e) {
           return data;
       }catch (SocketTimeoutException e) {
           return null;
       } catch (ConnectTimeoutException e) {
           return null;
       } catch (IOException e) {
           return null;
       }catch (Exception e) {
           return null;
       }finally {
           if (bufferReader != null) {
               try {
                   bufferReader.close();
               } catch (IOException e) {	}
           }
           if(conn != null){
        	   conn.disconnect();
           }
       }
		return data;
	}
	
	public String authenticateUserWithHttpUrlConn(String inUrl, String jsonStr){
		return authenticateUserWithHttpUrlConn(inUrl,jsonStr,2);
	}

	/**
	 * Follows the same request sequence and timeout scaling as RequestWithHttpUrlConn. The only
	 * difference in behaviour is that a malformed URL returns null instead of an empty string.
	 */
	public String authenticateUserWithHttpUrlConn(String inUrl, String jsonStr,int timeout){
		String result = "";
		HttpsURLConnection conn=null;
	    PrintWriter out = null;
	    Scanner inStream=null;
		try {
			URL url = new URL(inUrl);
			conn = (HttpsURLConnection) url.openConnection();
			conn.setConnectTimeout(timeout*10*1000);
			conn.setDoOutput(true);
			conn.setRequestMethod("POST");
			if (null != jsonStr) {
				conn.setFixedLengthStreamingMode(jsonStr.getBytes().length);
			}
			conn.setRequestProperty("Content-Type","application/x-www-form-urlencoded");
	        out = new PrintWriter(conn.getOutputStream());
	 
	        if (null != jsonStr) {
	            out.print(jsonStr);
	        }
	 
	        out.flush();
	        out.close();
			
	        inStream = new Scanner(conn.getInputStream());
	 
	        while (inStream.hasNextLine()) {
	            result += (inStream.nextLine());
	        }
		}catch (MalformedURLException e) {
            return null;
        }catch (SocketTimeoutException e) {
            return null;
        } catch (IOException e) {
            return null;
        } catch (Exception e) {
            return null;
        }finally {
            if(conn!=null){ 
            	conn.disconnect();
            }
            if(inStream!=null){
            	inStream.close();
            }
            if(out!=null){
            	out.flush();
                out.close();
            }
        }
	    return result;
	}
}

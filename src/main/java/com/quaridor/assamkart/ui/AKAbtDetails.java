/*
 * Shows a static HTML page from the app's assets under a header, choosing the page by the "tag"
 * string extra. Only the four exact tag values load a page; a missing or other tag leaves the
 * header and web view empty.
 */
package com.quaridor.assamkart.ui;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;
import android.widget.TextView;

public class AKAbtDetails extends Activity  {

	private WebView webView;
	private TextView headerText;	

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);		
		setContentView(R.layout.info);
		webView = (WebView) findViewById(R.id.infoWebView);
		headerText = (TextView) findViewById(R.id.infoNotifyText);
		// Zoom controls are turned on before any page loads, so every page shown here can be
		// zoomed.
		webView.getSettings().setBuiltInZoomControls(true);
		String tag=null;
		// getExtras() can be null when the activity starts without extras, so tag stays null and
		// nothing loads.
		Bundle extras = getIntent().getExtras();
		if(extras !=null)
		{
			tag= extras.getString("tag");
		}
		if(tag!=null)
		{
			if(tag.equals("User Guide")) {
			    headerText.setText(tag);
				webView.loadUrl("file:///android_asset/Guide.htm");
			} else if(tag.equals("Credits & CopyRights")) {
                headerText.setText(tag);
				webView.loadUrl("file:///android_asset/Credits.htm");
			} else if(tag.equals("EULA")) {
                headerText.setText(tag);
				webView.loadUrl("file:///android_asset/EULA.htm");
			} else if(tag.equals("About Us")) {
			    headerText.setText(tag);
				webView.loadUrl("file:///android_asset/AboutUs.htm");
			}

		}			
	}
}

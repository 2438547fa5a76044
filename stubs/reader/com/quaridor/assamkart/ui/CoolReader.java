/*
 * Reads container.xml for the package file, takes the first spine item's href relative to that
 * file's folder, and shows only its body text. Any failure leaves the unreadable-book title, and
 * closing the screen turns preview mode off.
 */
package com.quaridor.assamkart.ui;

/*
 * Stand-in for the app's e-book reader engine, which is a renderer and is not rebuilt here. It
 * opens the EPUB named by the "path" extra and shows the book's title and the text of its first
 * content document, or says plainly that the book cannot be read.
 */

import android.app.Activity;
import android.os.Bundle;
import android.text.Html;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class CoolReader extends Activity
{
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		TextView title = new TextView(this);
		TextView text = new TextView(this);
		title.setTextSize(22);
		try
		{
			ZipFile epub = new ZipFile(getIntent().getStringExtra("path"));
			try
			{
				String opfPath = find(read(epub, "META-INF/container.xml"), "full-path=\"([^\"]+)\"");
				String opf = read(epub, opfPath);
				String folder = opfPath.contains("/") ? opfPath.substring(0, opfPath.lastIndexOf('/') + 1) : "";
				String firstId = find(opf, "<itemref[^>]*idref=\"([^\"]+)\"");
				String href = find(opf, "<item[^>]*id=\"" + Pattern.quote(firstId) + "\"[^>]*href=\"([^\"]+)\"");
				title.setText(Html.fromHtml(find(opf, "<dc:title[^>]*>(.*?)</dc:title>")).toString());
				String body = read(epub, folder + href).replaceAll("(?s).*<body[^>]*>|</body>.*", "");
				text.setText(Html.fromHtml(body).toString().trim());
			}
			finally
			{
				epub.close();
			}
		}
		catch(Exception e)
		{
			title.setText("This book cannot be read.");
		}
		LinearLayout page = new LinearLayout(this);
		page.setOrientation(LinearLayout.VERTICAL);
		page.setPadding(24, 24, 24, 24);
		page.addView(title);
		page.addView(text);
		ScrollView scroller = new ScrollView(this);
		scroller.addView(page);
		setContentView(scroller);
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		((AKApplication)getApplication()).setPreviewMode(false);
	}

	private static String read(ZipFile zip, String name) throws IOException
	{
		ZipEntry entry = zip.getEntry(name);
		if(entry == null)
			throw new IOException("No " + name + " in the book");
		InputStream in = zip.getInputStream(entry);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		for(int n; (n = in.read(buffer)) > 0; )
			out.write(buffer, 0, n);
		in.close();
		return out.toString("UTF-8");
	}

	private static String find(String text, String regex) throws IOException
	{
		Matcher m = Pattern.compile(regex, Pattern.DOTALL).matcher(text);
		if(!m.find())
			throw new IOException("Unreadable book");
		return m.group(1);
	}
}

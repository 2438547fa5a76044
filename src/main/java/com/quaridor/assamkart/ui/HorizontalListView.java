package com.quaridor.assamkart.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Gallery;

/**
 * The horizontal row of recommended books; the platform's Gallery scrolls it and reports item
 * clicks.
 */
public class HorizontalListView extends Gallery
{
	public HorizontalListView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}
}

package com.quaridor.assamkart.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ListView;

/**
 * A ListView that asks its listener to refresh when the user pulls down from the top of the list;
 * it asks once until onRefreshComplete is called.
 */
public class PullToRefreshListView extends ListView
{
	public interface OnRefreshListener
	{
		void onRefresh();
	}

	private static final int PULL_DISTANCE_DP = 60;

	private OnRefreshListener onRefreshListener;
	private boolean refreshing = false;
	private float pullStartY = -1;

	public PullToRefreshListView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	public void setOnRefreshListener(OnRefreshListener onRefreshListener)
	{
		this.onRefreshListener = onRefreshListener;
	}

	public void onRefreshComplete()
	{
		refreshing = false;
	}

	/** Sees every event of the gesture, also when a row takes the finger's down. */
	@Override
	public boolean dispatchTouchEvent(MotionEvent event)
	{
		switch(event.getAction())
		{
			case MotionEvent.ACTION_DOWN:
				pullStartY = isAtTop() ? event.getY() : -1;
				break;
			case MotionEvent.ACTION_UP:
				float pulled = event.getY() - pullStartY;
				if(pullStartY >= 0 && !refreshing && onRefreshListener != null
						&& pulled >= PULL_DISTANCE_DP * getResources().getDisplayMetrics().density)
				{
					refreshing = true;
					onRefreshListener.onRefresh();
				}
				pullStartY = -1;
				break;
		}
		return super.dispatchTouchEvent(event);
	}

	private boolean isAtTop()
	{
		return getFirstVisiblePosition() == 0 && (getChildCount() == 0 || getChildAt(0).getTop() >= getPaddingTop());
	}
}

package com.quaridor.assamkart.ui;

import android.app.Activity;
import android.app.ActivityGroup;
import android.app.LocalActivityManager;
import android.content.Intent;
import android.view.Window;

import java.util.ArrayList;

/**
 * Hosts a stack of child activities inside one tab: each child started here is shown in place of
 * the one before, and finishing it (or back) shows the previous one again.
 */
public class TabGroupActivity extends ActivityGroup
{
	private ArrayList<String> idList = new ArrayList<String>();

	public void startChildActivity(String id, Intent intent)
	{
		Window window = getLocalActivityManager().startActivity(id, intent);
		if(window != null)
		{
			idList.add(id);
			setContentView(window.getDecorView());
		}
	}

	@Override
	public void finishFromChild(Activity child)
	{
		LocalActivityManager manager = getLocalActivityManager();
		int index = idList.size() - 1;
		for(int i = 0; i < idList.size(); i++)
		{
			if(manager.getActivity(idList.get(i)) == child)
				index = i;
		}
		if(idList.size() <= 1)
		{
			finish();
			return;
		}
		manager.destroyActivity(idList.remove(index), true);
		String lastId = idList.get(idList.size() - 1);
		Window window = manager.startActivity(lastId, manager.getActivity(lastId).getIntent());
		setContentView(window.getDecorView());
	}

	@Override
	public void onBackPressed()
	{
		if(idList.size() > 1)
			getLocalActivityManager().getCurrentActivity().finish();
		else
			finish();
	}
}

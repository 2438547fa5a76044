package com.quaridor.assamkart.category;

import android.content.Context;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.PopupMenu;

import java.util.ArrayList;

/**
 * A pop-up list of ActionItems shown at the view that opened it; choosing an item hands its
 * position and action id to the OnActionItemClickListener.
 */
public class QuickAction {

	public interface OnActionItemClickListener {
		void onItemClick(QuickAction source, int pos, int actionId);
	}

	private Context context;
	private ArrayList<ActionItem> actionItems = new ArrayList<ActionItem>();
	private OnActionItemClickListener listener;

	/**
	 * The orientation is accepted for its callers; the platform pop-up lays the items out itself.
	 */
	public QuickAction(Context context, int orientation) {
		this.context = context;
	}

	public void addActionItem(ActionItem action) {
		actionItems.add(action);
	}

	public void setOnActionItemClickListener(OnActionItemClickListener listener) {
		this.listener = listener;
	}

	public void show(View anchor) {
		PopupMenu popup = new PopupMenu(context, anchor);
		for (int pos = 0; pos < actionItems.size(); pos++) {
			popup.getMenu().add(Menu.NONE, actionItems.get(pos).getActionId(), pos, actionItems.get(pos).getTitle());
		}
		popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
			public boolean onMenuItemClick(MenuItem item) {
				if (listener != null) {
					listener.onItemClick(QuickAction.this, item.getOrder(), item.getItemId());
				}
				return true;
			}
		});
		popup.show();
	}
}

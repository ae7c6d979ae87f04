/*
 * Abstract data source for a grouped list: it gives the number of groups and the children in each,
 * and builds head and child views per position.
 */
package com.fentato.widget;

import android.view.View;
import android.view.ViewGroup;

public abstract class GroupListAdapter {
	public abstract int getGroupCount();

	public abstract int getChildCount(int groupPosition);

	public abstract Object getItem(int groupPosition);

	public abstract long getItemId(int groupPosition);

	public abstract View getGroupHead(int groupPosition, View convertView,
			ViewGroup parent);

	public abstract View getChildView(int groupPosition, int childPosition, View convertView,
			ViewGroup parent);

}

/*
 * Uses a GridView as the pull-to-refresh content. The top edge is read from the grid's first child
 * on demand, while the bottom edge is a flag kept up to date by the grid's scroll callbacks. The
 * remaining public methods forward to the grid.
 */
package com.fentato.pullrefreshex;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;

public class PRGridView extends AbsPullRefresh implements AbsListView.OnScrollListener{
	private static final String TAG = "PRGridView";
	
	private boolean mRefreshable = true;
	private boolean mReachBottom = false;
	@Override
	protected boolean isRefreshable() {
		boolean refreshable = false;
		if (mRefreshable) {
			// At the top when the first item is visible and its top sits at 0; an empty grid with
			// no children counts as at the top, and setRefreshable(false) turns pull-down off.
			if (mGridView.getFirstVisiblePosition() == 0) {
				View firstVisibleChild = mGridView.getChildAt(0);
				if (firstVisibleChild != null) {
					refreshable = (firstVisibleChild.getTop() == 0);
				} else {
					refreshable = true;
				}
			}
		}
		return refreshable;
	}

	@Override
	protected boolean isReachButtomEdge() {
		return mReachBottom;
	}
	
	private int mLastBottomVisibleY = 0; 
	@Override
    public void onScroll(
				AbsListView view, int firstVisibleItem,
				int visibleItemCount, int totalItemCount) {
		int itemCount = view.getCount();
        
        if (itemCount > 0) {
        	// The last child index is visibleItemCount - 1; the edge holds when the last item is
        	// shown and its bottom is not below the grid's height, that is, not cut off. With no
        	// items, or no such child, the flag keeps its value.
        	if(view.getLastVisiblePosition()==view.getCount()-1){
        		View lastView = view.getChildAt(visibleItemCount-1);
        		if(null!=lastView){
        			// the child's bottom is in the grid's coordinates, so it is compared with its height
        			int bottom = mGridView.getHeight();
        			if(lastView.getBottom()>bottom){
        				mReachBottom = false;
        			}
        			else{
        				mReachBottom = true;
        			}
        		}
        	}
        	else{
				mReachBottom = false;
			}
        }
    }

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		if(scrollState==AbsListView.OnScrollListener.SCROLL_STATE_IDLE){
			if(view.getLastVisiblePosition()==view.getCount()-1){
			}
		}
	}

	public void setRefreshable(boolean ref)
	{
		mRefreshable = ref;
	}
	
	/**
	 * Lets callers set the flag directly; the next scroll callback may overwrite it.
	 */
	public void reachBottom(boolean bottom)
	{
		mReachBottom = bottom;
	}
	
	@Override
	public View getContentView() {
		// Runs from the base constructor; mGridView has no initializer, so the grid made here
		// survives the subclass's own initialization, and later calls return the same instance.
		if(mGridView==null){
			mGridView = new GridView(mContext);
	        mGridView.setOnScrollListener(this);
		}
        return mGridView;
	}

	private GridView mGridView;
	public void setNumColumns(int numColumns)
	{
		mGridView.setNumColumns(numColumns);
	}
	public void setVerticalSpacing(int vspacing)
	{
		mGridView.setVerticalSpacing(vspacing);
	}
	public void setAdapter(BaseAdapter adapter)
	{
		mGridView.setAdapter(adapter);
	}
	public void setOnItemClickListener(AdapterView.OnItemClickListener listener){
		mGridView.setOnItemClickListener(listener);
	}
	public PRGridView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public PRGridView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public PRGridView(Context context) {
		super(context);
	}
}

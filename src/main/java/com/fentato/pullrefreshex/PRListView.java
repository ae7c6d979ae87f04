/*
 * Supplies a ListView as the pull-to-refresh content for AbsPullRefresh and tells it whether a
 * pull may start and whether the list's bottom is reached. getContentView creates the list lazily
 * and registers this class as its scroll listener. From then on, onScroll keeps mReachBottom
 * current, isReachButtomEdge returns it, and reachBottom can set it directly. isRefreshable and
 * setAdapter use mListView without a null check, so getContentView must have run before either is
 * called.
 */
package com.fentato.pullrefreshex;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ListView;

public class PRListView extends AbsPullRefresh implements AbsListView.OnScrollListener {
	private static final String TAG = "PRListView";
	protected ListView mListView;
	/**
	 * Gates isRefreshable and is changed through setRefreshable; it starts as true.
	 */
	private boolean mRefreshable = true;
	private boolean mReachBottom = false;

	public PRListView(Context context) {
		super(context);
	}

	public PRListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public PRListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public View getContentView() {
		if (mListView == null) {
			mListView = new ListView(mContext);

			mListView.setOnScrollListener(this);
			// A transparent cache color hint lets the background behind the list show while
			// scrolling.
			mListView.setCacheColorHint(Color.TRANSPARENT);
		}
		return mListView;
	}

	@Override
	protected boolean isReachButtomEdge() {
		return mReachBottom;
	}

	@Override
	protected boolean isRefreshable() {
		boolean ret = false;
		// A pull may start only when adapter item 0 is on screen and its view sits flush at the
		// top. A list with no child views also counts as at the top.
		if (mRefreshable && mListView.getFirstVisiblePosition() == 0) {
			View view = mListView.getChildAt(0);
			if (view != null && view.getTop() == 0) {
				ret = true;
			} else if (view == null) {
				ret = true;
			}
		}
		return ret;
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
		// With an empty adapter, mReachBottom keeps its previous value.
		if (view.getCount() > 0) {
			if (view.getLastVisiblePosition() == view.getCount() - 1) {
				// getChildAt counts from the first visible view, so visibleItemCount - 1 is the
				// last child on screen.
				View lastView = view.getChildAt(visibleItemCount - 1);
				if (lastView != null) {
					// bottom reached when the last child ends within the list's bottom edge; both are in
					// the list's own coordinates
					int temp = mListView.getHeight();
					if (lastView.getBottom() > temp) {
						mReachBottom = false;
					} else {
						mReachBottom = true;
					}
				}
			} else {
				mReachBottom = false;
			}
		}
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE
				&& view.getLastVisiblePosition() == view.getCount() - 1) {
		}
	}

	/**
	 * Overrides the flag set in onScroll until the next scroll callback on a non-empty list
	 * recomputes it.
	 */
	public void reachBottom(boolean reach) {
		mReachBottom = reach;
	}

	public void setAdapter(BaseAdapter adapter) {
		mListView.setAdapter(adapter);
	}

	public void setRefreshable(boolean enable) {
		mRefreshable = enable;
	}

}

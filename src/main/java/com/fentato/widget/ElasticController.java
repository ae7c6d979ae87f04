/*
 * Gives a view a damped, rubber-band scroll by turning drag distances into Scroller animations of
 * that view's scroll offset. Touch events reach a GestureDetector through onTouch. Its onScroll
 * callback divides each distance by mSplit and queues the result with smoothScrollBy. The owning
 * view must call computeScroll on each frame so the Scroller's current position is applied with
 * scrollTo. The constructor's direction decides which axes move: HORIZONTAL, VERTICAL or ALL, and
 * any other value moves nothing.
 */
package com.fentato.widget;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Scroller;

public class ElasticController implements GestureDetector.OnGestureListener {
	private static final String TAG = ElasticController.class.getName();

	public static final int HORIZONTAL = 0x01;
	public static final int VERTICAL = 0x02;
	public static final int ALL = HORIZONTAL | VERTICAL;

	private Context mContext;
	private View mContentView;

	private Scroller mScroller;
	private GestureDetector mGestureDetector;
	private int mDirection;
	/**
	 * The divisor that damps drag distance; the default of 2 roughly halves each step.
	 */
	private int mSplit = 2;

	public ElasticController(Context context, View content, int direction) {
		mContext = context;
		mContentView = content;
		mScroller = new Scroller(context);
		mGestureDetector = new GestureDetector(context, this);
		mDirection = direction;
	}

	public void computeScroll() {
		if (mScroller.computeScrollOffset() && (mContentView != null)) {
			mContentView.scrollTo(mScroller.getCurrX(), mScroller.getCurrY());
			mContentView.postInvalidate();
		}
	}

	@Override
	public boolean onDown(MotionEvent e) {
		// Claims the down event, so onTouch returns true for it.
		return true;
	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
			float velocityY) {
		return false;
	}

	@Override
	public void onLongPress(MotionEvent e) {

	}

	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
			float distanceY) {
		// scroll distance is damped by mSplit to give the elastic feel
		int dx = (int) ((distanceX - 0.5) / mSplit);
		int dy = (int) ((distanceY - 0.5) / mSplit);
		if (mDirection == HORIZONTAL) {
			smoothScrollBy(dx, 0);
		} else if (mDirection == VERTICAL) {
			smoothScrollBy(0, dy);
		} else if (mDirection == ALL) {
			smoothScrollBy(dx, dy);
		}
		return false;
	}

	@Override
	public void onShowPress(MotionEvent e) {

	}

	@Override
	public boolean onSingleTapUp(MotionEvent e) {
		return false;
	}

	public boolean onTouch(MotionEvent event) {
		return mGestureDetector.onTouchEvent(event);
	}

	public void setSplit(int split) {
		mSplit = split;
	}

	public void smoothScrollBy(int dx, int dy) {
		// The new animation starts at the previous animation's end point, so consecutive deltas
		// add up. An animation still running restarts from that end point.
		int x = mScroller.getFinalX();
		int y = mScroller.getFinalY();

		mScroller.startScroll(x, y, dx, dy);
		if (mContentView != null) {
			// The redraw leads to computeScroll being called, which steps the animation.
			mContentView.invalidate();
		}
	}

	public void smoothScrollTo(int fx, int fy) {
		// Converts an absolute target into a delta from the last animation's end. For example,
		// final x 30 and target 0 give dx -30.
		int dx = fx - mScroller.getFinalX();
		int dy = fy - mScroller.getFinalY();
		smoothScrollBy(dx, dy);
	}

}

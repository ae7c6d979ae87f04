/*
 * A HorizontalScrollView whose single child is a horizontal LinearLayout of items, with an elastic
 * stretch at either end. While the scroll position sits at the left or right edge, touch events
 * also go to an ElasticController that moves the inner layout's own scroll offset. On ACTION_UP
 * that offset animates back to 0,0. The inner layout's computeScroll override drives the animation
 * each frame.
 */
package com.fentato.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;

public class HScrollView extends HorizontalScrollView {
	private static final String TAG = HScrollView.class.getName();
	
	private Context mContext;
	private LinearLayout mContent;
	private ElasticController mElastic;

	public HScrollView(Context context) {
		super(context);
		initView(context);
	}

	public HScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initView(context);
	}

	public HScrollView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initView(context);
	}

	private void initView(Context context) {
		mContext = context;

		// The controller scrolls this inner view, so this view's computeScroll must step the
		// Scroller whenever it redraws.
		mContent = new LinearLayout(context) {
			@Override
			public void computeScroll() {
				if (mElastic != null) {
					mElastic.computeScroll();
				}
				super.computeScroll();
			}
		};
		mContent.setLayoutParams(new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.FILL_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT));
		mContent.setOrientation(LinearLayout.HORIZONTAL);
		mContent.setGravity(Gravity.CENTER_VERTICAL);

		mElastic = new ElasticController(context, mContent,
				ElasticController.HORIZONTAL);
		// With a split of 3, about a third of each drag step is passed on.
		mElastic.setSplit(3);

		addView(mContent);
	}

	private void release() {
		mElastic.smoothScrollTo(0, 0);
	}

	public void addItem(View view) {
		// Existing params must be LinearLayout.LayoutParams or the cast fails. A view without
		// params gets WRAP_CONTENT on both axes.
		LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) view.getLayoutParams();
		if (params == null) {
			params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
					LinearLayout.LayoutParams.WRAP_CONTENT);
		}

		// Margins of 5 pixels replace any left and right margins the view already had.
		params.leftMargin = 5;
		params.rightMargin = 5;
		view.setLayoutParams(params);

		mContent.addView(view);
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent event) {
		if (event.getAction() == MotionEvent.ACTION_UP) {
			// Every finger lift springs the content back, whether or not it was stretched.
			release();
		} else if (getScrollX() == 0
				|| getScrollX() == mContent.getWidth() - getWidth()) {
			mElastic.onTouch(event);
		}
		// The event always reaches the normal horizontal scroll handling as well.
		return super.dispatchTouchEvent(event);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		return super.onTouchEvent(event);
	}

	public void removeAllItems() {
		mContent.removeAllViews();
	}
}

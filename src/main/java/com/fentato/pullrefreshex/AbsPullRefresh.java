/*
 * Pull-to-refresh container: a header, a content view supplied by the subclass and a footer are
 * stacked vertically and shifted together by the offset curY, positive to reveal the header and
 * negative to reveal the footer. Touches go through dispatchTouchEvent to onScroll, which starts a
 * drag at an edge, cancels the children's gesture and turns finger motion into damped move()
 * calls. move updates curY and the item states, and onLayout places all three views from curY. On
 * release, release() either scrolls back with MyScroller or holds the item open and calls the
 * listener, and the caller ends that with onRefreshComplete.
 */
package com.fentato.pullrefreshex;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Scroller;
import android.widget.TextView;

import com.fentato.listentogether.R;

import java.util.Date;

public abstract class AbsPullRefresh extends FrameLayout{
	public static final String TAG = "AbsPullDownView";

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// Tracking runs whenever an edge is reached or a drag is active, so onScroll sees
		// ACTION_DOWN and records the start Y. The action is read first, as onScroll may turn
		// the event into a CANCEL for the children.
		int action = ev.getAction();
		if (isRefreshable() || isReachButtomEdge() || isRefreshMode()) {
        	onScroll(ev);
        }
		
		boolean consumed = true;
		// While a drag or its settle is active, children get no events, so the content cannot
		// scroll. Only ACTION_UP or ACTION_CANCEL acts, and the event always counts as consumed.
		if(isRefreshMode()){
			if(action==MotionEvent.ACTION_UP || action==MotionEvent.ACTION_CANCEL){
				release();
			}
	    }
	    else{
	    	// Outside refresh mode, including while an edge holds but no drag has started yet,
	    	// children get events normally.
	    	consumed = super.dispatchTouchEvent(ev);
	    }
		
		return consumed;
	}
	/**
	 * Screen height in pixels, read once in init; it sets the drag limit in onScroll.
	 */
	private int mScreenHeight;
	/**
	 * Called once from init inside the base constructor, before the subclass's field initializers
	 * and constructor body run; it must not return null, because setTag is called on the result.
	 */
	public abstract View getContentView();
	//协助curY处理回滚
	private class MyScroller implements Runnable {
        private Scroller mScroller = null;
        private int mLastY = 0;

        public MyScroller() {
            mScroller = new Scroller(mContext);
        }

        /**
         * Each frame passes only the change since the last frame to move(), so curY ends shifted
         * by exactly the distance given to startScroll; frames are reposted every 33 ms (1000/30
         * in integer division) until the Scroller finishes.
         */
        @Override
        public void run() {
            boolean more = mScroller.computeScrollOffset();
            final int y = mScroller.getCurrY();
            int dy = y - mLastY;
            move(dy);

            if (more) {
                mLastY = y;
                AbsPullRefresh.this.postDelayed(this, 1000/30);
            } else {
            	AbsPullRefresh.this.removeCallbacks(this);
            }
        }

        /**
         * The distance is relative to the current curY: a scroll in progress is dropped and the
         * baseline reset, so with curY at 120, startScroll(-120) animates curY to 0; a zero
         * distance does nothing.
         */
        public void startScroll(int dis) {
            if (dis == 0) {
                return;
            }
            AbsPullRefresh.this.removeCallbacks(this);
            mLastY = 0;
            mScroller.startScroll(0, 0, 0, dis);
            AbsPullRefresh.this.post(this);
        }
    }
    
	/**
	 * REFRESH and MORE mark a drag from the top or bottom edge, ENDING a settle after release that
	 * has not yet brought curY back to 0, NONE no gesture.
	 */
	private static final int	REFRESH_MODE_NONE = -1;
	private static final int	REFRESH_MODE_REFRESH = 0;
	private static final int	REFRESH_MODE_MORE = 1;
	private static final int	REFRESH_MODE_ENDING = 2;
	
	private static final int STATE_CLOSE = -1;
	private static final int STATE_PULL = 1;
	private static final int STATE_RELEASE_TO_REFRESH = 0;
	private static final int STATE_REFRESHING = 2;	
	private static final int	STATE_REFRESHING_COMPLETE = 3;
	private static final int STATE_NOMORE = 4;
	
	/**
	 * Extra pixels past the item's full height that must be pulled before a release triggers a
	 * refresh.
	 */
	private static final int DISTANCE_REFRESHABLE = 5;

	/**
	 * Header shown above the content while curY is positive; setState filters transitions so each
	 * arrow animation runs once per change and drags cannot reset it while it is refreshing.
	 */
	private class PullDownItem extends FrameLayout
	{
		private TextView mText;
		private TextView mLastUpdate;
		private ImageView mArrow;
		private ProgressBar mProgressBar;
		private Animation mArrorAnim;
		private Animation mArrorReverseAnim;
		public int mState = STATE_CLOSE;

		public PullDownItem(Context context) 
		{
			super(context);
			
			init();
		}
		
		private void init()
		{
			LayoutInflater inflater = LayoutInflater.from(AbsPullRefresh.this.mContext);
			View view = inflater.inflate(R.layout.fresh_head, this);
			
			mArrow = (ImageView) view.findViewById(R.id.head_arrowImageView);
			mProgressBar = (ProgressBar) view.findViewById(R.id.head_progressBar);
			
			mText = (TextView) view.findViewById(R.id.head_tipsTextView);
			mLastUpdate = (TextView) view.findViewById(R.id.head_lastUpdatedTextView);
			
			// Half-turn flip about the arrow's center when entering release range, with the
			// reverse flip below; fill-after keeps the final angle once each animation ends.
			mArrorAnim=new RotateAnimation(0, -180, Animation.RELATIVE_TO_SELF,0.5f,Animation.RELATIVE_TO_SELF,0.5f);
			LinearInterpolator lir = new LinearInterpolator();  
            mArrorAnim.setInterpolator(lir); 
            mArrorAnim.setDuration(250);  
            mArrorAnim.setFillAfter(true);
            
            mArrorReverseAnim=new RotateAnimation(-180, 0, Animation.RELATIVE_TO_SELF,0.5f,Animation.RELATIVE_TO_SELF,0.5f);
            lir = new LinearInterpolator();  
            mArrorReverseAnim.setInterpolator(lir); 
            mArrorReverseAnim.setDuration(200);  
            mArrorReverseAnim.setFillAfter(true);
			
			setState(STATE_CLOSE);
		}
		
		/**
		 * PULL and RELEASE are refused while refreshing or complete, COMPLETE is applied from any
		 * state, and CLOSE leaves any other state; move() requests CLOSE only when curY reaches 0,
		 * which is how a finished refresh resets the header.
		 */
		public void setState(int newState)
		{
			switch(newState){
			case STATE_RELEASE_TO_REFRESH:
				if(mState!=STATE_RELEASE_TO_REFRESH&&mState!=STATE_REFRESHING&&mState!=STATE_REFRESHING_COMPLETE){
					mArrow.setVisibility(VISIBLE);
					mProgressBar.setVisibility(INVISIBLE);
					mArrow.clearAnimation();
					mArrow.startAnimation(mArrorAnim);
					mText.setText(mTopReleaseStr);
					mState = newState;
				}
				break;
			case STATE_PULL:
				if(mState!=STATE_PULL&&mState!=STATE_REFRESHING&&mState!=STATE_REFRESHING_COMPLETE){
					mText.setText(mTopPullStr);
					mProgressBar.setVisibility(INVISIBLE);
					mArrow.setVisibility(VISIBLE);
					mArrow.clearAnimation();
					mArrow.startAnimation(mArrorReverseAnim);
					mState = newState;
				}
				break;
			case STATE_REFRESHING:
	            if (mState != STATE_REFRESHING) {
					mText.setText(mTopLoadStr);
					mProgressBar.setVisibility(VISIBLE);
					mArrow.clearAnimation();
					mArrow.setVisibility(INVISIBLE);
					mState = newState;
	            }
	            break;
			case STATE_REFRESHING_COMPLETE:
				mText.setText(mTopLoadFinished);
				mProgressBar.setVisibility(INVISIBLE);
				mArrow.setVisibility(VISIBLE);
				mArrow.clearAnimation();
				mState = newState;
                break;
			case STATE_CLOSE:
				if(mState!=STATE_CLOSE){
					mText.setText("已关闭");
					mState = newState;
				}
				break;
			}
			
		}
	}
	
	/**
	 * refresh、more、ending
	 */
	private int mRefreshMode = REFRESH_MODE_NONE;
	
	/**
	 * top、bottom
	 */
	private int	mMoveMode = REFRESH_MODE_NONE;
	
	//顶部下拉刷新项
	private PullDownItem mPullDownItem;	
	
	/**
	 * Footer shown below the content while curY is negative; while mHaveMore is false it accepts
	 * only NOMORE and always shows the no-more text.
	 */
	private class MoreItem extends FrameLayout
	{
		private TextView mText;
		private ProgressBar mProgressBar;

		public int mState = STATE_CLOSE;
		
		public MoreItem(Context context) {
			super(context);
			
			init();
		}
		
		private void init()
		{
			LayoutInflater inflater = (LayoutInflater) AbsPullRefresh.this.mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View view = inflater.inflate(R.layout.moreitem, this);
			
			mText = (TextView) view.findViewById(R.id.lmi_moretext);
			mProgressBar = (ProgressBar) view.findViewById(R.id.lmi_progressbar);
		}
		
		public void setState(int newState)
		{
			switch(newState){
			case STATE_NOMORE:				
				if(mState!=STATE_NOMORE){
					mText.setText(mBottomNoMoreStr);
					mProgressBar.setVisibility(GONE);
					mState = newState;
				}
				break;
			case STATE_RELEASE_TO_REFRESH:
				if(mState!=STATE_RELEASE_TO_REFRESH&&mState!=STATE_REFRESHING&&
						mHaveMore){
					mText.setText(mBottomReleaseStr);
					mProgressBar.setVisibility(GONE);
					mState = newState;
				}
				break;
			case STATE_PULL:
				if(mState!=STATE_PULL&&mState!=STATE_REFRESHING&&mHaveMore){
					mText.setText(mBottomPullStr);
					mProgressBar.setVisibility(GONE);
					mState = newState;
				}
				break;
			case STATE_REFRESHING:
	            if (mState != STATE_REFRESHING&&mHaveMore) {
					mText.setText(mBottomLoadStr);
					mProgressBar.setVisibility(VISIBLE);
					mState = newState;
	            }
	            break;
			case STATE_REFRESHING_COMPLETE:
                break;
			case STATE_CLOSE:
				if(mState!=STATE_CLOSE&&mHaveMore){
					mProgressBar.setVisibility(GONE);
					mState = newState;
				}
				break;
			}
			// Runs after the switch, so with mHaveMore false the no-more text wins whatever state
			// was asked for.
			if(!mHaveMore){
				mText.setText(mBottomNoMoreStr);
				mProgressBar.setVisibility(GONE);
			}
		}
	}
	
	/**
	 * 底部“正在加载”等项目
	 */
	private MoreItem mMoreItem;
	
	/**
	 * 当前偏移量, 0为无偏移
	 */
	private int curY = 0;
	
	/**
	 * 移动的增量
	 * @param dy
	 */
	public void move(int dy)
	{
		if (dy == 0) return;
		
		curY += dy;
		// mMoveMode, not mRefreshMode, picks the item, because release sets mRefreshMode to ENDING
		// while the settle animation still has to update the same item.
		if (mMoveMode==REFRESH_MODE_REFRESH){
			// With a 60 px header the threshold is 65: curY 40 shows PULL, curY 70 shows RELEASE.
			int refreshable = mPullDownItem.getMeasuredHeight() + DISTANCE_REFRESHABLE;
			// Clamped so a header drag cannot push the content past its rest position; only this
			// branch returns the header to CLOSE.
			if (curY <= 0) {
				curY = 0;
				mPullDownItem.setState(STATE_CLOSE);
			} else if (curY <= refreshable){
				mPullDownItem.setState(STATE_PULL);
			} else {
				mPullDownItem.setState(STATE_RELEASE_TO_REFRESH);
			}
		}
		else if (mMoveMode==REFRESH_MODE_MORE){
			int refreshable = mMoreItem.getMeasuredHeight() + DISTANCE_REFRESHABLE;
			// Mirror of the header case with curY negative: a 60 px footer and curY -70 give
			// RELEASE, and curY cannot rise above 0.
			if (curY >= 0) {
				curY = 0;
				mMoreItem.setState(STATE_CLOSE);
			} else if (-curY <= refreshable){
				mMoreItem.setState(STATE_PULL);
			} else {
				mMoreItem.setState(STATE_RELEASE_TO_REFRESH);
			}
		}
		// Reaching 0 ends the settle, so children receive touches again.
		if (curY == 0 && mRefreshMode == REFRESH_MODE_ENDING) 
			mRefreshMode = REFRESH_MODE_NONE;
		// onLayout places the children from curY, so each change needs a new layout pass.
		requestLayout();
		
	}
	
	private MyScroller mMyScroller;
	
	public AbsPullRefresh(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

		// mContext must be set before init(), since MyScroller, both items and getContentView read
		// it.
		mContext = context;
		
		init();
	}
	
	public AbsPullRefresh(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		mContext = context;
		
		init();
	}
	
	public AbsPullRefresh(Context context) {
		super(context);
		
		mContext = context;
		
		init();
	}
	
	private void init()
	{
		mMyScroller = new MyScroller();
		// Added in the order header, content, footer; FrameLayout measures them, but onLayout
		// below replaces its placement and positions them from curY.
		mPullDownItem = new PullDownItem(mContext);
		
		mPullDownItem.setTag(TAG);
	    ViewGroup.LayoutParams topParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
	    mPullDownItem.setLayoutParams(topParams);
	    
	    addView(mPullDownItem);
	    
	    mContent = getContentView();
	    mContent.setTag(TAG);
	    ViewGroup.LayoutParams contentParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT);
	    mContent.setLayoutParams(contentParams);
		addView(mContent);
		
		mMoreItem = new MoreItem(mContext);
		mMoreItem.setTag(TAG);
		ViewGroup.LayoutParams moreParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		mMoreItem.setLayoutParams(moreParams);
		addView(mMoreItem);
	    
		setBackgroundColor(Color.TRANSPARENT);
	    setClickable(true);
	    mScreenHeight = mContext.getResources().getDisplayMetrics().heightPixels; 
	}
	
	/**
	 * 是否处于滚动状态？
	 * @return
	 */
	public boolean isRefreshMode()
	{
		// Also true during ENDING, so touches stay blocked until curY is back to 0.
		return mRefreshMode != REFRESH_MODE_NONE;
	}
	
	/**
	 * Y of the previous event, updated on every MOVE, so dy is a per-event step; a positive dy
	 * means the finger moved up.
	 */
	private float mLastMotionY;
	public void onScroll(MotionEvent ev)
	{
		if (ev.getAction() == MotionEvent.ACTION_DOWN) {
			mLastMotionY=ev.getY();
		}
		if(ev.getAction() == MotionEvent.ACTION_MOVE)
		{
			float y = ev.getY();
			float dy = mLastMotionY - y;
			if(!isRefreshMode()){
				// Starts pull-down only after more than 5 px of downward motion at the top edge
				// with a listener set; the event is rewritten to CANCEL and sent to the children
				// so they drop their own gesture, and this first step moves nothing.
				if(dy<-5&&isRefreshable()&&mOnRefreshListener!=null){
					mRefreshMode = REFRESH_MODE_REFRESH;
					mMoveMode = REFRESH_MODE_REFRESH;
					ev.setAction(MotionEvent.ACTION_CANCEL);
					super.dispatchTouchEvent(ev);
				}
				else if(dy>5&&isReachButtomEdge()&&mOnMoreListener!=null ){
					mRefreshMode = REFRESH_MODE_MORE;
					mMoveMode = REFRESH_MODE_MORE;
					ev.setAction(MotionEvent.ACTION_CANCEL);
					super.dispatchTouchEvent(ev);
				}
			} else {
				// 如果在滚动刷新动画正在播放的过程中,则不能完全由移动的距离决定滚动的视图的距离,而应该适当缩小。
				int flag = 0;
				// Motion counts only while the active item is still being pulled; once it is
				// refreshing, or during ENDING, drags are ignored.
				if (mRefreshMode == REFRESH_MODE_REFRESH) {
					if (mPullDownItem.mState == STATE_PULL
						|| mPullDownItem.mState == STATE_RELEASE_TO_REFRESH
						|| mPullDownItem.mState == STATE_CLOSE) {
						flag = 1;
					}
				} else if (mRefreshMode == REFRESH_MODE_MORE) {
					if (mMoreItem.mState == STATE_PULL
						|| mMoreItem.mState == STATE_RELEASE_TO_REFRESH
						|| mMoreItem.mState == STATE_CLOSE
						|| mMoreItem.mState == STATE_NOMORE) {
						flag = 1;
					}
				} 
				
				if (flag == 1) {
					float dimen = Math.abs(curY);
					if (dimen>mScreenHeight*0.4f) {
						dimen = mScreenHeight*0.4f;
					}
					// The pull is damped as it grows: on a 1000 px screen, scale is 0.8 at curY 0
					// and 0.4 at curY 200, so a 10 px finger move shifts the content by 4 px; at
					// 400 px (0.4 of the screen) scale is 0 and the pull stops.
					float scale = 0.8f-dimen/(mScreenHeight*0.5f);
					// The sign flip turns a downward step (negative dy) into a positive curY
					// change; the int cast drops fractions, so small steps near the limit move
					// nothing.
					move(-(int)(scale*dy));
				} 
			}
			mLastMotionY = y;
	        
		}
	}
	
	/**
	 * 标记显示文字
	 */
	private String mTopPullStr="下拉刷新";
	private String mTopReleaseStr="松开刷新";
	private String mTopLoadStr="正在刷新...";
	private String mTopLoadFinished="刷新完成";
	/**
	 * Null arguments keep the current text; new texts show at the header's next state change, not
	 * at once.
	 */
	public void setTopPullMessage(String pull, String release, String load, String finished)
	{
		if(pull!=null)
			mTopPullStr=pull;
		if(release!=null)
			mTopReleaseStr=release;
		if (load!=null) 
			mTopLoadStr=load;
		if(finished!=null)
			mTopLoadFinished=finished;
	}
	
	private String mBottomNoMoreStr="没有更多内容";
	private String mBottomPullStr="上拉获取更多";
	private String mBottomReleaseStr="释放获取更多";
	private String mBottomLoadStr="正在加载中...";
	/**
	 * The same rules apply to the footer; its no-more text has no setter here.
	 */
	public void setBottomPullMessage(String pull, String release, String load)
	{
		if(pull!=null)
			mBottomPullStr=pull;
		if (release!=null) 
			mBottomReleaseStr=release;
		if(load!=null)
			mBottomLoadStr=load;
	}
	
	/**
	 * Starts false, so the footer cannot reach refreshing until setHaveMore(true).
	 */
	private boolean mHaveMore=false;
	public void setHaveMore(boolean have)
	{
		mHaveMore=have;
		// Switching to true moves the footer to CLOSE, which changes no text, so the no-more text
		// stays until the next pull.
		if(!mHaveMore){
			mMoreItem.setState(STATE_NOMORE);
		}else{
			mMoreItem.setState(STATE_CLOSE);
		}
	}
	
	/**
	 * A null listener disables pulling at that edge, because onScroll checks for it.
	 */
	private OnRefreshListener mOnRefreshListener;
	public interface OnRefreshListener{
		void onRefresh();
	}
	
	public void setOnRefreshListener(OnRefreshListener l)
	{
		mOnRefreshListener = l;
	}
	
	private OnMoreListener mOnMoreListener;
	public interface OnMoreListener{	
		void onMore();
	}
	
	public void setOnMoreListener(OnMoreListener l)
	{
		mOnMoreListener=l;
	}
	
	/**
	 * Called on UP or CANCEL in refresh mode. The mode becomes ENDING unless curY is already 0, so
	 * input stays blocked until the offset returns to 0; when a refresh starts, that lasts until
	 * onRefreshComplete scrolls back.
	 */
	private void release()
	{
		int oldMode = mRefreshMode;
		if (curY == 0) {
			mRefreshMode = REFRESH_MODE_NONE;
		} else {
			mRefreshMode = REFRESH_MODE_ENDING;
		}
		
		// Only a release that ends an active drag acts; in ENDING the switch is skipped.
		if (oldMode==REFRESH_MODE_REFRESH) {
			switch (mPullDownItem.mState) {
			case STATE_CLOSE:
			case STATE_PULL:
				scrollToClose();
				break;
			case STATE_RELEASE_TO_REFRESH:
				if (mOnRefreshListener != null) {
					// The header enters refreshing and starts scrolling to stay open before the
					// listener is called, on the thread that delivered the touch.
					mPullDownItem.setState(STATE_REFRESHING);
					scrollToUpdate();
					mOnRefreshListener.onRefresh();
				} else {
					scrollToClose();
				}
				break;
			case STATE_REFRESHING_COMPLETE:
			case STATE_REFRESHING:
			default:
				break;
			}
		} else if (oldMode==REFRESH_MODE_MORE) { // more item
			switch (mMoreItem.mState) {
			case STATE_CLOSE:
			case STATE_PULL:
			case STATE_NOMORE:
				scrollToClose();
				break;
			case STATE_RELEASE_TO_REFRESH:
				if(mOnMoreListener != null&&mHaveMore){
					mMoreItem.setState(STATE_REFRESHING);
					scrollToUpdate();
					mOnMoreListener.onMore();
				}else{
					scrollToClose();
				}
				break;
			case STATE_REFRESHING_COMPLETE:
			case STATE_REFRESHING:
			default:
				break;
			}
		}
	}
	
	private void scrollToClose()
	{
		mMyScroller.startScroll(-curY);
	}
	
	/**
	 * Leaves the item fully in view: with a 60 px header and curY 90, startScroll(-30) settles
	 * curY at 60; a 60 px footer at curY -90 scrolls +30 to -60.
	 */
	private void scrollToUpdate()
	{
		if(mMoveMode==REFRESH_MODE_REFRESH){
			mMyScroller.startScroll(-curY + mPullDownItem.getMeasuredHeight());
		}else if(mMoveMode==REFRESH_MODE_MORE){
			mMyScroller.startScroll(-curY - mMoreItem.getMeasuredHeight());
		}
	}
	
	/**
	 * 刷新完成
	 */
	public void onRefreshComplete()
	{
		// Stamps the header with the device's local time and scrolls back; curY reaching 0 then
		// closes the item and ends ENDING. It also ends a load-more, since scrollToClose uses only
		// curY.
		mPullDownItem.mLastUpdate.setText("最近更新:" + new Date().toLocaleString());
		
		scrollToClose();
	}
	public void onRefreshComplete(boolean hasmore)
	{
		mPullDownItem.mLastUpdate.setText("最近更新:" + new Date().toLocaleString());
		// hasmore is applied first, so the footer already shows the no-more text as it scrolls
		// away.
		setHaveMore(hasmore);
		scrollToClose();
	}
	/**
	 * Set by every constructor before init; subclasses read it in getContentView.
	 */
	protected Context mContext;
	private View mContent;
	
	@Override
	protected void onLayout(boolean changed, int left, int top, int right,int bottom) {
		//求具体mould在本视图中的中心部位
		int contentWidth = mContent.getMeasuredWidth();
		int contentHeight = mContent.getMeasuredHeight();
		int contentTop = curY;
		int contentLeft = 0;
		mContent.layout(contentLeft, contentTop, contentLeft+contentWidth, contentTop+contentHeight);
		
		int refreshItemWidth = mPullDownItem.getMeasuredWidth();
	    int refreshItemHeight = mPullDownItem.getMeasuredHeight();
	    int refreshItemLeft = (right - left - refreshItemWidth) / 2;
	    
	    // The header sits directly above the content, with its bottom edge at curY: at curY 0 it
	    // is fully hidden above, and at curY equal to its height it is fully shown.
	    contentTop = curY - refreshItemHeight;
	    mPullDownItem.layout(refreshItemLeft, contentTop, refreshItemLeft + refreshItemWidth, contentTop + refreshItemHeight);
	    
	    int moreItemWidth = mMoreItem.getMeasuredWidth();
	    int moreItemHeight = mMoreItem.getMeasuredHeight();
	    int moreItemLeft = (right - left - moreItemWidth) / 2;
	    
	    // The footer starts at the content's bottom edge, so it shows once curY is negative.
	    contentTop = contentHeight+curY;
	    mMoreItem.layout(moreItemLeft, contentTop, moreItemLeft+moreItemWidth, contentTop+moreItemHeight);
	}
	
	/**
	 * Whether the content is at its top; asked on touch events to decide whether a pull may start.
	 */
	protected abstract boolean isRefreshable();
	
	/**
	 * Whether the content is at its bottom; asked on touch events to decide whether a pull-up may
	 * start.
	 */
	protected abstract boolean isReachButtomEdge();
}

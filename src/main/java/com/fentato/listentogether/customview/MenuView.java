package com.fentato.listentogether.customview;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;

import com.fentato.listentogether.R;

/**
 * Wraps a PopupWindow holding the app menu and turns taps on its four items into calls on an
 * OnMenuViewListener. The owner builds it once, shows it anchored under a view, and checks or
 * closes it through isShowing and dismiss. A tap only notifies the listener, so the popup stays
 * open unless the listener or the owner dismisses it.
 */
public class MenuView implements View.OnClickListener {
    
    public static final int OPEN_SHARE_ITEM = 0;
    public static final int WIFI_HOTSPOT_ITEM = 1;
    public static final int FEEDBACK_ITEM = 2;
    public static final int ABOUT_ITEM = 3;
    public static final int QUIT_ITEM = 4;

    private Context mContext;

    private OnMenuViewListener mListener;

    private PopupWindow mPopWin;

    int[] items = { R.string.open_share, R.string.wifi_hotspot,
            R.string.feedback, R.string.about, R.string.quit };

    private RelativeLayout mItemAppwall, mItemFeedback, mItemAbout, mItemQuit;
    
    private boolean mIsShared = true;

    public MenuView(Context c) {
        mContext = c;
        // Inflated without a parent. The PopupWindow below becomes its only container and sizes it
        // to its content.
        View popView = LayoutInflater.from(mContext).inflate(
                R.layout.popup_menu, null);
        mPopWin = new PopupWindow(popView, LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT);
        mPopWin.setAnimationStyle(R.style.PopupAnimation);
        // Together with focusable, this lets a touch outside the menu reach the popup window
        // instead of passing through to the screen beneath.
        mPopWin.setOutsideTouchable(true);
        mPopWin.setFocusable(true);
        // The window gets a ColorDrawable background with alpha 0, so nothing visible is drawn
        // behind the menu items.
        ColorDrawable dw = new ColorDrawable();
        dw.setAlpha(0);
        mPopWin.setBackgroundDrawable(dw);

        mItemAppwall = (RelativeLayout) popView.findViewById(R.id.item_appwall);
        mItemAppwall.setOnClickListener(this);
        mItemFeedback = (RelativeLayout) popView.findViewById(R.id.item_feedback);
        mItemFeedback.setOnClickListener(this);
        mItemAbout = (RelativeLayout) popView.findViewById(R.id.item_about);
        mItemAbout.setOnClickListener(this);
        mItemQuit = (RelativeLayout) popView.findViewById(R.id.item_quit);
        mItemQuit.setOnClickListener(this);
    }

    public boolean isShared() {
        return mIsShared;
    }
    
    public boolean isShowing() {
        return mPopWin.isShowing();
    }

    public void dismiss() {
        mPopWin.dismiss();
    }

    public void showAsDropDown(View anchor) {
        mPopWin.showAsDropDown(anchor);
    }

    public void showAsDropDown(View anchor, int xoff, int yoff) {
        mPopWin.showAsDropDown(anchor, xoff, yoff);
    }

    public void setOnMenuViewListener(OnMenuViewListener listener) {
        mListener = listener;
    }

    public interface OnMenuViewListener {
        public void onAppwallClick();

        public void onFeedbackClick();

        public void onAboutClick();

        public void onQuitClick();
    }

    @Override
    public void onClick(View v) {
        // Dispatch goes by view id. A tap with no listener set does nothing.
        switch (v.getId()) {
        case R.id.item_appwall:
            if (mListener != null) {
                mListener.onAppwallClick();
            }
            break;
        case R.id.item_feedback:
            if (mListener != null) {
                mListener.onFeedbackClick();
            }
            break;
        case R.id.item_about:
            if (mListener != null) {
                mListener.onAboutClick();
            }
            break;
        case R.id.item_quit:
            if (mListener != null) {
                mListener.onQuitClick();
            }
            break;
        }
    }
}

package com.fentato.listentogether.customview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.fentato.listentogether.R;
import com.fentato.listentogether.service.AudioPlayerService;

/**
 * Shows the state of a shared-listening connection: a status line, a headset icon and the name of
 * what is playing, plus a hotspot button whose taps go to a listener. The host drives it by
 * calling setShareState with one of the pane's state codes and setPlayName with new names. Names
 * pass through a ViewFlipper that alternates between two text views, so each change animates in.
 */
public class SharePlayerPane extends FrameLayout {

    /**
     * Codes for setShareState. Any other value changes nothing.
     */
    public static final int STATE_CONNECTING = 10;

    public static final int STATE_CONNECTED = 11;

    public static final int STATE_NOT_CONNECTED = 12;

    public static final int STATE_NOPLAY = 13;

    public static final int STATE_ERROR = 14;

    private Context mContext;

    private ViewFlipper mFlipper;

    private TextView mPlayName1, mPlayName2;

    private TextView mStateText;

    private ImageView mShareStateIV;

    private ImageView mHotspotBtn, mHotspotBtnIV;

    private AudioPlayerService mService;

    /**
     * Either 0 or 1, picking which of the two name views setPlayName writes next. It flips on
     * every call.
     */
    private int mCurrentMusicText = 0;

    private OnSharePlayerPaneListener mListener;

    public interface OnSharePlayerPaneListener {
        public void onHotspotBtnClick();
    }

    public void setSharePlayerPaneListener(OnSharePlayerPaneListener listener) {
        mListener = listener;
    }

    public SharePlayerPane(Context c) {
        super(c);
        initView(c);
    }

    public SharePlayerPane(Context c, AttributeSet attrs) {
        super(c, attrs);
        initView(c);
    }

    public SharePlayerPane(Context c, AttributeSet attrs, int defStyle) {
        super(c, attrs, defStyle);
        initView(c);
    }

    private void initView(Context c) {
        mContext = c;
        LayoutInflater inflater = LayoutInflater.from(c);
        inflater.inflate(R.layout.share_player_pane, this);

        mFlipper = (ViewFlipper) findViewById(R.id.share_flipper);
        Animation inAnim = AnimationUtils.loadAnimation(c, R.anim.push_up_in);
        Animation outAnim = AnimationUtils.loadAnimation(c, R.anim.push_up_out);
        mFlipper.setInAnimation(inAnim);
        mFlipper.setOutAnimation(outAnim);
        mPlayName1 = (TextView) findViewById(R.id.share_music_name1);
        mPlayName2 = (TextView) findViewById(R.id.share_music_name2);

        mStateText = (TextView) findViewById(R.id.share_state);
        mShareStateIV = (ImageView) findViewById(R.id.share_play_btn);

        mHotspotBtnIV = (ImageView) findViewById(R.id.hotspot_btn_view);
        mHotspotBtn = (ImageView) findViewById(R.id.hotspot_btn);
        mHotspotBtn.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // The listener runs before the click animation starts. With no listener, only the
                // animation plays.
                if (mListener != null) {
                    mListener.onHotspotBtnClick();
                }
                mHotspotBtnIV.startAnimation(AnimationUtils.loadAnimation(mContext,
                        R.anim.click_alpha));
            }
        });
    }

    public void setService(AudioPlayerService service) {
        mService = service;
    }

    public void setShareState(int state) {
        switch (state) {
            // Connecting changes only the status text and leaves the icon and the name from the
            // previous state.
            case STATE_CONNECTING:
                mStateText.setText(mContext.getString(R.string.status_connecting));
                break;
            // Connected switches to the active headset icon but keeps the current name, so the
            // host sets the track name separately.
            case STATE_CONNECTED:
                mStateText.setText(mContext.getString(R.string.status_connected));
                mShareStateIV.setImageResource(R.drawable.headset_active);
                break;
            // Each of the three non-playing states replaces the name with the none text through
            // setPlayName, which also flips the view and the index. Each also restores the plain
            // headset icon.
            case STATE_NOT_CONNECTED:
                mStateText.setText(mContext.getString(R.string.status_not_connected));
                setPlayName(mContext.getString(R.string.status_none));
                mShareStateIV.setImageResource(R.drawable.headset);
                break;
            case STATE_NOPLAY:
                mStateText.setText(mContext.getString(R.string.status_conn_noplay));
                setPlayName(mContext.getString(R.string.status_none));
                mShareStateIV.setImageResource(R.drawable.headset);
                break;
            case STATE_ERROR:
                mStateText.setText(mContext.getString(R.string.status_conn_failed));
                setPlayName(mContext.getString(R.string.status_none));
                mShareStateIV.setImageResource(R.drawable.headset);
                break;
        }
    }

    public void setPlayName(String name) {
        // Example: starting at 0, a name goes into mPlayName2 and the flipper moves forward,
        // making the index 1. The next name goes into mPlayName1 and the flipper moves back,
        // making the index 0.
        if (mCurrentMusicText == 0) {
            mPlayName2.setText(name);
            mFlipper.showNext();
            mCurrentMusicText = 1;
        } else {
            mPlayName1.setText(name);
            mFlipper.showPrevious();
            mCurrentMusicText = 0;
        }
    }
}

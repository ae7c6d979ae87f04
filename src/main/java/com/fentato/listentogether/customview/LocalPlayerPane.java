/*
 * Shows the local player's track name, play controls and a seek bar with elapsed and total time,
 * and forwards button taps to a listener. A host supplies the AudioPlayerService and pushes player
 * events through updateState. A start event begins a Handler loop that reads the service position
 * once a second and moves the bar. A drag on the bar pauses that updating through mIsSeeking and
 * ends with a seek on the service. setMusicName alternates between two text views in a
 * ViewFlipper, so each new name slides in.
 */
package com.fentato.listentogether.customview;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.fentato.listentogether.R;
import com.fentato.listentogether.service.AudioPlayerService;

public class LocalPlayerPane extends FrameLayout implements
        SeekBar.OnSeekBarChangeListener, View.OnClickListener {

    private static final String TAG = "LocalPlayerPane";

    /**
     * States for updateState that belong to this pane. STATE_PAUSE shows the pause icon and
     * STATE_PLAY the play icon, and neither touches the bar or the polling loop.
     */
    public static final int STATE_PAUSE = 1;

    public static final int STATE_PLAY = 2;

    private Context mContext;

    private ViewFlipper mFlipper;

    private TextView mMusicName1, mMusicName2;

    private ImageButton mPlayBtn, mPrevBtn, mNextBtn;

    private ImageView mPlayIv, mPrevIv, mNextIv;

    private TextView mCurrentPositionText, mDurationText;

    private SeekBar mSeekBar;

    /**
     * Must be set through setService before runSeekTime, updateState(PLAYER_START_COMPLETE) or a
     * seek-bar drag, because those use it without a null check.
     */
    private AudioPlayerService mService;

    /**
     * Duration in milliseconds, read at the last runSeekTime. The loop treats a position at or
     * past it as the end of the track.
     */
    private int mDuration;

    /**
     * Created in each constructor on the thread that builds the view, so the polling runnable runs
     * on that thread and may touch the views.
     */
    private Handler mHandler;

    /**
     * True between the start and end of a user drag. While it is set, the loop skips progress
     * updates so it does not move the thumb under the finger.
     */
    private boolean mIsSeeking = false;

    /**
     * Shared by every polling runnable. Clearing it makes each one stop at its next tick instead
     * of posting itself again.
     */
    private boolean mSeekTimeRunning = false;

    /**
     * Either 0 or 1, telling setMusicName which of the two name views receives the next name.
     */
    private int mCurrentMusicText = 0;

    private OnLocalPlayerPaneListener mListener;

    public interface OnLocalPlayerPaneListener {
        public void onPlayClick();

        public void onPrevClick();

        public void onNextClick();
    }

    public void setOnLocalPlayerPaneListener(OnLocalPlayerPaneListener listener) {
        mListener = listener;
    }

    public LocalPlayerPane(Context c) {
        super(c);
        mHandler = new Handler();
        initView(c);
    }

    public LocalPlayerPane(Context c, AttributeSet attrs) {
        super(c, attrs);
        mHandler = new Handler();
        initView(c);
    }

    public LocalPlayerPane(Context c, AttributeSet attrs, int defStyle) {
        super(c, attrs, defStyle);
        mHandler = new Handler();
        initView(c);
    }

    private void initView(Context c) {
        mContext = c;
        LayoutInflater inflater = LayoutInflater.from(c);
        inflater.inflate(R.layout.local_player_pane, this);

        mFlipper = (ViewFlipper) findViewById(R.id.flipper);
        Animation inAnim = AnimationUtils.loadAnimation(c, R.anim.push_up_in);
        Animation outAnim = AnimationUtils.loadAnimation(c, R.anim.push_up_out);
        mFlipper.setInAnimation(inAnim);
        mFlipper.setOutAnimation(outAnim);

        mMusicName1 = (TextView) findViewById(R.id.music_name1);
        mMusicName2 = (TextView) findViewById(R.id.music_name2);
        mPlayBtn = (ImageButton) findViewById(R.id.play_btn);
        mPrevBtn = (ImageButton) findViewById(R.id.prev_btn);
        mNextBtn = (ImageButton) findViewById(R.id.next_btn);
        mPlayIv = (ImageView) findViewById(R.id.play_iv);
        mPrevIv = (ImageView) findViewById(R.id.prev_iv);
        mNextIv = (ImageView) findViewById(R.id.next_iv);
        mCurrentPositionText = (TextView) findViewById(R.id.now_time);
        mDurationText = (TextView) findViewById(R.id.all_time);
        mSeekBar = (SeekBar) findViewById(R.id.play_seek_bar);

        mSeekBar.setOnSeekBarChangeListener(this);
        mPlayBtn.setOnClickListener(this);
        mPrevBtn.setOnClickListener(this);
        mNextBtn.setOnClickListener(this);
    }

    public void setService(AudioPlayerService service) {
        mService = service;
    }

    /**
     * PLAYER_COMPLETION and PLAYER_STOP reset the bar and both times to 00:00 and stop polling.
     * PLAYER_START_COMPLETE shows the pause icon and starts polling. Values other than these and
     * the two pane states are ignored.
     */
    public void updateState(int state) {
        switch (state) {
            // Completion and stop clear the flag rather than removing callbacks, so a runnable
            // that is already posted ends on its next tick.
            case AudioPlayerService.PLAYER_COMPLETION:
                mPlayBtn.setImageResource(R.drawable.play_no);
                mPlayIv.setImageResource(R.drawable.play_no);
                mSeekBar.setProgress(0);
                mDurationText.setText("00:00");
                mCurrentPositionText.setText("00:00");
                mSeekTimeRunning = false;
                break;
            case AudioPlayerService.PLAYER_STOP:
                mPlayBtn.setImageResource(R.drawable.play_no);
                mPlayIv.setImageResource(R.drawable.play_no);
                mSeekBar.setProgress(0);
                mDurationText.setText("00:00");
                mCurrentPositionText.setText("00:00");
                mSeekTimeRunning = false;
                break;
            case AudioPlayerService.PLAYER_START_COMPLETE:
                mPlayBtn.setImageResource(R.drawable.pause_no);
                mPlayIv.setImageResource(R.drawable.pause_no);
                runSeekTime();
                break;
            case STATE_PAUSE:
                mPlayBtn.setImageResource(R.drawable.pause_no);
                mPlayIv.setImageResource(R.drawable.pause_no);
                break;
            case STATE_PLAY:
                mPlayBtn.setImageResource(R.drawable.play_no);
                mPlayIv.setImageResource(R.drawable.play_no);
                break;
        }
    }

    public void setMusicName(String name) {
        // Example: the first call writes the name into mMusicName2, shows the next child and sets
        // the index to 1. The second call writes mMusicName1, shows the previous child and sets it
        // back to 0. Writing the text before flipping means the animation carries the new name in.
        if (mCurrentMusicText == 0) {
            mMusicName2.setText(name);
            mFlipper.showNext();
            mCurrentMusicText = 1;
        } else {
            mMusicName1.setText(name);
            mFlipper.showPrevious();
            mCurrentMusicText = 0;
        }
    }

    @Override
    public void onClick(View v) {
        // Each tap fades the matching image with the click animation even when no listener is set.
        // The listener call is skipped if none was registered.
        switch (v.getId()) {
            case R.id.play_btn:
                mPlayIv.startAnimation(AnimationUtils.loadAnimation(mContext, R.anim.click_alpha));
                if (mListener != null)
                    mListener.onPlayClick();
                break;
            case R.id.prev_btn:
                mPrevIv.startAnimation(AnimationUtils.loadAnimation(mContext, R.anim.click_alpha));
                if (mListener != null)
                    mListener.onPrevClick();
                break;
            case R.id.next_btn:
                mNextIv.startAnimation(AnimationUtils.loadAnimation(mContext, R.anim.click_alpha));
                if (mListener != null)
                    mListener.onNextClick();
                break;
        }
    }

    /**
     * Times are milliseconds, shown as minutes and seconds. For example, a duration of 185000
     * shows "03:05", and one of 3900000 shows "65:00". Each call posts a new loop.
     */
    public void runSeekTime() {
        mSeekTimeRunning = true;
        // The bar's maximum is the duration in milliseconds, so progress and position share one
        // unit.
        mDuration = mService.getDuration();
        mSeekBar.setMax(mService.getDuration());
        mDurationText.setText(formatTime(mDuration));
        int currentPosition = mService.getCurrentPosition();
        mSeekBar.setProgress(currentPosition);
        // The first tick is posted with no delay. It posts itself again every 1000 ms while the
        // flag stays set, including while the player is paused or the user is seeking, when it
        // only waits.
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (mService == null || !mSeekTimeRunning) {
                    mSeekTimeRunning = false;
                } else {
                    if (!mIsSeeking && mService.isPlaying()) {
                        int currentPosition = mService.getCurrentPosition();
                        // Example: with mDuration at 200000, a position of 200000 resets the bar
                        // and both labels and ends the loop without posting again.
                        if (currentPosition >= mDuration) {//audio play over
                            mSeekBar.setProgress(0);
                            mDurationText.setText("00:00");
                            mCurrentPositionText.setText("00:00");
                            mSeekTimeRunning = false;
                        } else {
                            mSeekBar.setProgress(currentPosition);
                            mHandler.postDelayed(this, 1000);
                        }

                    } else {
                        mHandler.postDelayed(this, 1000);
                    }
                }
            }
        }, 0);
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress,
            boolean fromUser) {
        // Fires both for user drags and for the loop's setProgress calls, so the elapsed label
        // always follows the bar. For example, progress 59999 shows "00:59".
        mCurrentPositionText.setText(formatTime(progress));
    }

    private static String formatTime(int msec) {
        return String.format("%02d:%02d", msec / 60000, msec / 1000 % 60);
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        mIsSeeking = true;
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        // The service jumps to the dragged position first. Clearing mIsSeeking then lets the loop
        // resume updating from there on its next tick.
        mService.seekTo(seekBar.getProgress());
        mCurrentPositionText.setText(formatTime(seekBar.getProgress()));
        mIsSeeking = false;
    }
}

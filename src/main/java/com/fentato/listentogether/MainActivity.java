/*
 * Hosts the three pages and the two player panes, and routes user actions and service messages
 * between them. onCreate adds the three fragments, finds the panes, builds the two popups and
 * wires every listener to this activity. Once the service is bound, onServiceBind hands mService
 * to each part, registers mHandler for player and client-state messages, turns sharing on and
 * refreshes the host list. From then on mHandler forwards service events to the panes and lists,
 * and pane and menu callbacks drive the play list or the service. The callbacks that call mService
 * directly rely on onServiceBind having run first.
 */
package com.fentato.listentogether;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;

import com.dorvelin.AudioPlayer;
import com.dorvelin.HostStateInfo;
import com.fentato.listentogether.customview.AboutDialog;
import com.fentato.listentogether.customview.CustomDialog;
import com.fentato.listentogether.customview.LocalPlayerPane;
import com.fentato.listentogether.customview.MenuView;
import com.fentato.listentogether.customview.SharePlayerPane;
import com.fentato.listentogether.customview.SocialShareMenu;
import com.fentato.listentogether.service.AudioPlayerService;
import com.fentato.listentogether.utils.Update;

/**
 * The app's start: a top bar with the menu and share popups, the host list, music list and play
 * list as pages, and the local and share player panes. The bound service is handed to all of them.
 */
public class MainActivity extends ServiceActivity implements View.OnClickListener,
        MusicListFragment.OnMusicListItemOperal, LocalPlayerPane.OnLocalPlayerPaneListener,
        HostListFragment.OnHostListListener, SharePlayerPane.OnSharePlayerPaneListener,
        MenuView.OnMenuViewListener {

    /**
     * The fragments are built at construction, so the same instances reach both the transaction in
     * onCreate and the service hand-off in onServiceBind.
     */
    private HostListFragment mHostListFragment = new HostListFragment();
    private MusicListFragment mMusicListFragment = new MusicListFragment();
    private PlayListFragment mPlayListFragment = new PlayListFragment();
    private LocalPlayerPane mLocalPlayerPane;
    private SharePlayerPane mSharePlayerPane;
    private MenuView mMenuView;
    private SocialShareMenu mSocialShareMenu;
    private CustomDialog mUpdateDialog;
    /**
     * PAGES and TABS are parallel arrays: the tab at index i shows the page at index i, so
     * music_tab at 1 shows music_page. Reordering one without the other pairs tabs with the wrong
     * pages.
     */
    private static final int[] PAGES = { R.id.hosts_page, R.id.music_page, R.id.play_list_page };
    private static final int[] TABS = { R.id.hosts_tab, R.id.music_tab, R.id.play_list_tab };

    /**
     * Player, server and client messages from the service.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Only these seven message kinds are handled; any other what value is ignored.
            switch (msg.what) {
                case AudioPlayerService.PLAYER_START_COMPLETE:
                    mLocalPlayerPane.updateState(AudioPlayerService.PLAYER_START_COMPLETE);
                    // For this message, obj carries the started track's name as a String.
                    mLocalPlayerPane.setMusicName((String) msg.obj);
                    break;
                case AudioPlayerService.PLAYER_COMPLETION:
                    mLocalPlayerPane.updateState(AudioPlayerService.PLAYER_COMPLETION);
                    // Automatic advance: when a track ends, the play list starts the next one.
                    mPlayListFragment.playNextAudio();
                    break;
                case AudioPlayerService.PLAYER_STOP:
                    mLocalPlayerPane.updateState(AudioPlayerService.PLAYER_STOP);
                    break;
                case AudioPlayerService.SERVER_ON_ACCEPT:
                    // The message's arg1, String obj and arg2 are passed unchanged to the host
                    // list, together with the connected state.
                    mHostListFragment.changeConnState(msg.arg1, (String) msg.obj, msg.arg2,
                            HostListFragment.HostInfo.STATE_CONNECT);
                    break;
                case AudioPlayerService.SERVER_ON_CONN_CLOSED:
                    // A closed connection only needs arg1; the name and the second number are
                    // cleared to null and 0.
                    mHostListFragment.changeConnState(msg.arg1, null, 0,
                            HostListFragment.HostInfo.STATE_UNCONNECT);
                    break;
                case AudioPlayerService.CLIENT_CONNECT:
                    mSharePlayerPane.setShareState(SharePlayerPane.STATE_CONNECTED);
                    break;
                case AudioPlayerService.CLIENT_ERROR:
                    // arg2 carries the cause: AudioPlayer.CONN_NOPLAY shows the not-playing state,
                    // and any other value shows the error state.
                    mSharePlayerPane.setShareState(msg.arg2 == AudioPlayer.CONN_NOPLAY
                            ? SharePlayerPane.STATE_NOPLAY : SharePlayerPane.STATE_ERROR);
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main);
        // All three fragments are added at once, each into its own page container; showPage then
        // decides which container is visible.
        getSupportFragmentManager().beginTransaction()
                .add(R.id.hosts_page, mHostListFragment)
                .add(R.id.music_page, mMusicListFragment)
                .add(R.id.play_list_page, mPlayListFragment).commit();
        mMusicListFragment.setListener(this);
        mHostListFragment.setOnHostInfoChangedListener(this);
        mLocalPlayerPane = (LocalPlayerPane) findViewById(R.id.local_player_pane);
        mLocalPlayerPane.setOnLocalPlayerPaneListener(this);
        mSharePlayerPane = (SharePlayerPane) findViewById(R.id.share_player_pane);
        mSharePlayerPane.setSharePlayerPaneListener(this);
        // Both popups are built once and reused each time their button is clicked.
        mMenuView = new MenuView(this);
        mMenuView.setOnMenuViewListener(this);
        mSocialShareMenu = new SocialShareMenu(this);
        findViewById(R.id.menu_btn).setOnClickListener(this);
        findViewById(R.id.share_btn).setOnClickListener(this);
        for (int tab : TABS) {
            findViewById(tab).setOnClickListener(this);
        }

        // The listener runs on Update's own thread.
        Update.checkUpdate(this, new Update.OnUpdateNotify() {
            @Override
            public void updateNotify(boolean sucess) {
                if (sucess) {
                    // showUpdateDialog touches views, so it is posted to the UI thread. When
                    // sucess is false, no dialog is shown.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            showUpdateDialog();
                        }
                    });
                }
            }
        });
    }

    private void showUpdateDialog() {
        // The dialog is kept in mUpdateDialog so its click handlers can dismiss it. The first
        // button opens share_url with ACTION_VIEW and then dismisses; the second only dismisses.
        mUpdateDialog = CustomDialog.createDialog(this, getString(R.string.update_title),
                getString(R.string.update_message), CustomDialog.DOUBLE_BTN_STYLE,
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        startActivity(new Intent(Intent.ACTION_VIEW,
                                Uri.parse(getString(R.string.share_url))));
                        mUpdateDialog.dismiss();
                    }
                }, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        mUpdateDialog.dismiss();
                    }
                });
        mUpdateDialog.show();
    }

    /**
     * Exactly the matching page becomes VISIBLE and the rest become GONE. An id that is not in
     * PAGES hides all three.
     */
    private void showPage(int page) {
        for (int id : PAGES) {
            findViewById(id).setVisibility(id == page ? View.VISIBLE : View.GONE);
        }
    }

    @Override
    public void onServiceBind() {
        mHostListFragment.setAudioPlayerService(mService);
        mMusicListFragment.setAudioPlayerService(mService);
        mPlayListFragment.setAudioPlayerService(mService);
        mLocalPlayerPane.setService(mService);
        mSharePlayerPane.setService(mService);
        // mHandler was created without a looper while the activity was being constructed on the
        // main thread, so the service's messages are handled there and may touch views.
        mService.setPlayerListener(mHandler);
        mService.setClientStateListener(mHandler);
        // Sharing is switched on at every bind, whatever onAppwallClick left it at before.
        mService.setShared(true);
        // The refresh comes last, after the host list has received the service it needs.
        mHostListFragment.onRefresh();
    }

    @Override
    public void onServcieUnBind() {
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.menu_btn) {
            mMenuView.showAsDropDown(v);
        } else if (id == R.id.share_btn) {
            mSocialShareMenu.showAsDropDown(v);
        } else {
            // The view id is looked up in TABS and the page at the same index is shown; an id that
            // is not in TABS does nothing.
            for (int i = 0; i < TABS.length; i++) {
                if (TABS[i] == id) {
                    showPage(PAGES[i]);
                }
            }
        }
    }

    @Override
    public void onAddToList(AudioInfo info) {
        mPlayListFragment.addAudio(info);
    }

    @Override
    public void onPlay(AudioInfo info) {
        mPlayListFragment.playAudio(info);
    }

    @Override
    public void onPlayClick() {
        // There are three cases. If the service is playing, it is paused and the pane is set to
        // STATE_PLAY. If it has started but is not playing, it is resumed and the pane is set to
        // STATE_PAUSE. If nothing has started, the current file is played, and the pane's state
        // then comes from the PLAYER_START_COMPLETE message in mHandler.
        if (mService.isPlaying()) {
            mService.pausePlayer();
            mLocalPlayerPane.updateState(LocalPlayerPane.STATE_PLAY);
        } else if (mService.isPlayerStart()) {
            mService.resumePlayer();
            mLocalPlayerPane.updateState(LocalPlayerPane.STATE_PAUSE);
        } else {
            mService.playCurrentFile();
        }
    }

    @Override
    public void onPrevClick() {
        mPlayListFragment.playPrevAudio();
    }

    @Override
    public void onNextClick() {
        mPlayListFragment.playNextAudio();
    }

    @Override
    public void onHostListItemClickListener(HostStateInfo info) {
        // A null info means no host is selected any more, so the pane shows not connected.
        // Otherwise it shows connecting and that host's current track.
        if (info == null) {
            mSharePlayerPane.setShareState(SharePlayerPane.STATE_NOT_CONNECTED);
        } else {
            mSharePlayerPane.setShareState(SharePlayerPane.STATE_CONNECTING);
            mSharePlayerPane.setPlayName(info.playMusicNameCur);
        }
    }

    @Override
    public void onHostInfoChanged(HostStateInfo info) {
        // Unlike the click handler, a non-null change here updates only the track name and leaves
        // the share state as it is.
        if (info == null) {
            mSharePlayerPane.setShareState(SharePlayerPane.STATE_NOT_CONNECTED);
        } else {
            mSharePlayerPane.setPlayName(info.playMusicNameCur);
        }
    }

    @Override
    public void onHotspotBtnClick() {
        // The hotspot button toggles the pane. It switches to the hosts page before showing the
        // pane, so the pane is never opened on a hidden page.
        if (mHostListFragment.isHotspotPaneShowing()) {
            mHostListFragment.dismissHotspotPane();
        } else {
            showPage(R.id.hosts_page);
            mHostListFragment.showHotspotPane();
        }
    }

    @Override
    public void onAppwallClick() {
        mMenuView.dismiss();
        // Each click inverts the service's shared flag.
        mService.setShared(!mService.getShared());
    }

    @Override
    public void onFeedbackClick() {
        mMenuView.dismiss();
        SocialShareMenu.sendEmail(this);
    }

    @Override
    public void onAboutClick() {
        mMenuView.dismiss();
        AboutDialog.showDialog(this);
    }

    @Override
    public void onQuitClick() {
        mMenuView.dismiss();
        // The service's own shutdown runs first, then the service is stopped, and only then does
        // the activity finish.
        mService.exit();
        stopService();
        finish();
    }
}

/*
 * Shows hosts found by SSDP discovery as a pull-to-refresh list, and shows a sliding pane with a
 * row of nearby Wi-Fi hotspots the user can join or leave, plus a button that opens or closes this
 * device's own hotspot. Service events arrive as messages in mHandler, which keeps mHostList and
 * mHostIpList in step by index and hands the IP list back to the service after each change.
 * Tapping a host starts the service's client and requests that host's stream, and mCurHostIndex
 * marks the selection that the adapter draws and the listener hears about. Wi-Fi join progress
 * lives in mConnSSID, mCurrentState and the current item views, which the hotspot item clicks and
 * the STATE_WIFI_CONNECT message share. setAudioPlayerService registers mHandler with the service,
 * and that is how service events reach it.
 */
package com.fentato.listentogether;

import android.app.Activity;
import android.content.Context;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.dorvelin.HostStateInfo;
import com.fentato.listentogether.service.AudioPlayerService;
import com.fentato.pullrefreshex.AbsPullRefresh;
import com.fentato.pullrefreshex.PRListView;
import com.fentato.widget.HScrollView;
import com.utils.Utils;
import com.utils.WifiHotspotManager;

import java.util.ArrayList;
import java.util.List;

public class HostListFragment extends BaseFragment
        implements
            AdapterView.OnItemClickListener,
            AbsPullRefresh.OnRefreshListener {
    private static String TAG = "HostListFragment";
    /**
     * Number of discovery rounds in one search. With the 2-second gap in searchDevices, rounds go
     * out at 0, 2, 4, 6 and 8 seconds, and the refresh ends at about 10 seconds.
     */
    private static int SSDP_DISCOVER_TIMES = 5;

    /**
     * Wi-Fi join states held in mCurrentState. This class only assigns NONE, CONNECTING and
     * CONNECTED, and only CONNECTING is read, to redraw a spinner after a rescan.
     */
    public static final int STATE_NONE = 0x00;
    public static final int STATE_OPENING = 0x01;
    public static final int STATE_OPENED = 0x02;
    public static final int STATE_CLOSING = 0x03;
    public static final int STATE_CLOSED = 0x04;
    public static final int STATE_CONNECTING = 0x05;
    public static final int STATE_CONNECTED = 0x06;
    public static final int STATE_DISCONNECTING = 0x07;
    public static final int STATE_DISCONNECTED = 0x08;

    private PRListView mPRListView;
    private ListAdapter mAdapter;
    /**
     * Hosts in display order. Index i here is the same host as index i in mHostIpList and adapter
     * position i, so every add or remove must touch both lists at the same index.
     */
    private ArrayList<HostInfo> mHostList = new ArrayList<HostInfo>();
    private OnHostListListener mHostInfoListener;
    private Activity mActivity;
    /**
     * Rounds done in the current search. It is reset when a search starts and again when it ends.
     */
    private int mSSDPDiscoverTimes = 0;
    /**
     * Index into mHostList of the host the user picked, or -1 for none. Removals before it must
     * shift it down by one or it would point at the wrong host.
     */
    private int mCurHostIndex = -1;
    private TextView mNetworkInfoText;

    private HScrollView mHScrollView;
    private List<ScanResult> mWifiHotspots = new ArrayList<ScanResult>();
    private WifiManager mWifiManager;
    private LinearLayout mCreateHotspot;
    private ImageView mHotspotImage;
    private TextView mHotspotText;
    private ViewGroup mHotspotsPane;
    /**
     * Set by showHotspotPane and cleared by dismissHotspotPane, so isHotspotPaneShowing reports
     * the last call, not what is on screen mid-animation.
     */
    private boolean mIsHotspotPaneShow = false;

    /**
     * Only ever NONE, CONNECTING or CONNECTED here. A rescan reads it to keep the spinner on an
     * item that is still joining.
     */
    private int mCurrentState = STATE_NONE;
    /**
     * Item view and spinner of the hotspot being joined or matching mConnSSID. STATE_WIFI_CONNECT
     * uses them to stop the spinner and re-enable the item.
     */
    private View mCurrentWifiItem;
    private View mCurrentWifiProgressView;
    private ViewGroup mHotspotProgressView;
    /**
     * SSID without quotes of the network being joined or last seen as connected, or null when
     * none. It is compared with raw scan result SSIDs.
     */
    private String mConnSSID;

    // save host ip list
    private List<String> mHostIpList = new ArrayList<String>();

    /**
     * Slides the hotspot pane up from one of its own heights below into place (Y goes from 1.0 to
     * 0.0 of its own height). Duration and fill are set in onCreateView.
     */
    TranslateAnimation showAnim = new TranslateAnimation(
            TranslateAnimation.RELATIVE_TO_SELF, 0.0f,
            TranslateAnimation.RELATIVE_TO_SELF, 0.0f,
            TranslateAnimation.RELATIVE_TO_SELF, 1.0f,
            TranslateAnimation.RELATIVE_TO_SELF, 0.0f);

    /**
     * Reverse of showAnim: Y goes from 0.0 down to 1.0 of its own height, so the pane slides out
     * downward.
     */
    TranslateAnimation dismissAnim = new TranslateAnimation(
            TranslateAnimation.RELATIVE_TO_SELF, 0.0f,
            TranslateAnimation.RELATIVE_TO_SELF, 0.0f,
            TranslateAnimation.RELATIVE_TO_SELF, 0.0f,
            TranslateAnimation.RELATIVE_TO_SELF, 1.0f);

    /**
     * Fades used for the spinners. They share one instance each, so starting one on a new view
     * moves it off any view still running it.
     */
    AlphaAnimation showAlpha = new AlphaAnimation(0.0f, 1.0f);
    AlphaAnimation hideAlpha = new AlphaAnimation(1.0f, 0.0f);

    /**
     * GONE also takes the view out of layout. fillAfter keeps alpha at 0 if it is shown again
     * without showAlpha.
     */
    private void hideHotspotProgressView() {
        mHotspotProgressView.startAnimation(hideAlpha);
        mHotspotProgressView.setVisibility(View.GONE);
    }

    /**
     * Runs discovery rounds on mHandler, so each round is on the handler's thread. The first runs
     * at once and then one runs every 2 seconds; a round only sends when SSDP is started. After
     * the last round the pull-refresh indicator completes.
     */
    private void searchDevices() {
        mSSDPDiscoverTimes = 0;
        mPRListView.setRefreshable(true);
        mHandler.postDelayed(new Runnable() {

            @Override
            public void run() {
                // Post-increment compares the old count, so counts 0 to 4 send and the sixth run,
                // seeing 5, ends the search.
                if (mSSDPDiscoverTimes++ < SSDP_DISCOVER_TIMES) {
                    if (mService.ssdpIsStart()) {
                        Utils.logi(TAG, "DDP Discover");
                        mService.ssdpDiscover();
                    }
                    mHandler.postDelayed(this, 2 * 1000);
                } else {
                    mSSDPDiscoverTimes = 0;
                    mPRListView.onRefreshComplete();
                    // Pulling stays enabled after a search, so the user can start another with a
                    // pull.
                    mPRListView.setRefreshable(true);
                }
            }
        }, 0);
    }

    private void searchHotspot() {
        // Only asks for a scan. The results are read later, when STATE_WIFI_RECEIVE arrives and
        // calls getScanResults.
        mWifiManager.startScan();
    }

    private void showHotspotProgressView() {
        mHotspotProgressView.setVisibility(View.VISIBLE);
        mHotspotProgressView.startAnimation(showAlpha);
    }

    /**
     * Receives service events and the discovery runnables. It binds to the looper of the thread
     * that creates the fragment, so list and view changes happen there.
     */
    private Handler mHandler = new Handler() {
        public void handleMessage(android.os.Message msg) {
            switch (msg.what) {
                // Updates or adds a host by hostId. A known host is replaced only when its play
                // state, track name or share flag differ; an unknown one is appended.
                case AudioPlayerService.UPDATE_HOST_INFO : {
                    Utils.logi(TAG, "UPDATE_HOST_INFO");
                    HostStateInfo hostStateInfo = (HostStateInfo) msg.obj;
                    // i is declared outside the loop so that after it, i == size means no host had
                    // this id.
                    int i = 0;
                    for (; i < mHostList.size(); i++) {
                        HostInfo hostItemInfo = mHostList.get(i);
                        HostStateInfo tmpStateInfo = hostItemInfo.hostStateInfo;
                        if (tmpStateInfo.hostId == hostStateInfo.hostId) {
                            // Example: host 7 at index 2 is selected and its track name changes,
                            // so index 2 gets the new state and the listener receives it. If
                            // nothing differs, the stored state is kept and nothing is sent.
                            if ((tmpStateInfo.playState != hostStateInfo.playState)
                                    || !tmpStateInfo.playMusicNameCur.equals(hostStateInfo.playMusicNameCur)
                                    || (tmpStateInfo.isShared != hostStateInfo.isShared)) {
                                hostItemInfo.hostStateInfo = hostStateInfo;
                                mHostList.set(i, hostItemInfo);
                                // Only the selected host's changes go to the listener. Changes to
                                // other hosts only redraw the list.
                                if (mCurHostIndex == i && mHostInfoListener != null) {
                                    mHostInfoListener.onHostInfoChanged(hostStateInfo);
                                }
                            }
                            break;
                        }
                    }

                    // A new host is appended to both lists at the same index, and the full IP list
                    // goes back to the service.
                    if (i == mHostList.size()) {
                        HostInfo hostItemInfo = new HostInfo();
                        hostItemInfo.hostStateInfo = (HostStateInfo) msg.obj;
                        mHostList.add(hostItemInfo);
                        mHostIpList.add(hostItemInfo.hostStateInfo.hostIp);
                        mService.updateHostIpList(mHostIpList);
                    }
                    // Redraws even when nothing changed.
                    mAdapter.notifyDataSetChanged();
                }
                    break;
                // Removes by hostId at the same index in both lists. Dropping the selected host
                // clears the selection and tells the listener with null; dropping one before it
                // moves the selection down with its host.
                case AudioPlayerService.HOST_OFFLINE : {
                    HostStateInfo info = (HostStateInfo) msg.obj;
                    for (int i = 0; i < mHostList.size(); i++) {
                        if (mHostList.get(i).hostStateInfo.hostId == info.hostId) {
                            mHostList.remove(i);
                            mHostIpList.remove(i);
                            mService.updateHostIpList(mHostIpList);
                            if (mCurHostIndex == i) {
                                if (mHostInfoListener != null) {
                                    mHostInfoListener.onHostInfoChanged(null);
                                }
                                mCurHostIndex = -1;
                            } else if (mCurHostIndex > i) {
                                mCurHostIndex--;
                            }
                            break;
                        }
                    }
                    mAdapter.notifyDataSetChanged();
                }
                    break;
                // Registers mHandler again as the SSDP listener, then acts only if Wi-Fi is on. If
                // the current SSID matches the one being joined, the item's spinner stops, the
                // item becomes clickable again and the state becomes CONNECTED. Either way the
                // current SSID becomes mConnSSID, the label shows it and a discovery search
                // starts.
                case AudioPlayerService.STATE_WIFI_CONNECT : {
                    mService.setSSDPListener(mHandler);
                    if (mWifiManager.isWifiEnabled()) {
                        WifiInfo wifiInfo = mWifiManager.getConnectionInfo();
                        // WifiInfo quotes the SSID, scan results do not.
                        String ssid = wifiInfo.getSSID() == null ? null : wifiInfo.getSSID().replace("\"", "");
                        Utils.logi(TAG, "Connect ssid: " + ssid);
                        // Both must be non-null before equals. A null on either side skips the
                        // spinner handling but still records the new SSID below.
                        if (mConnSSID != null && ssid != null) {
                            if (mConnSSID.equals(ssid)) {
                                if (mCurrentWifiProgressView != null) {
                                    mCurrentWifiProgressView.startAnimation(hideAlpha);
                                    mCurrentWifiProgressView.setVisibility(View.GONE);
                                }
                                if (mCurrentWifiItem != null) {
                                    mCurrentWifiItem.setClickable(true);
                                }
                                mCurrentState = STATE_CONNECTED;
                            }
                        }
                        // Set even when it differs from the SSID being joined, so joining some
                        // other network makes that one current and leaves the old spinner as it
                        // was.
                        mConnSSID = ssid;
                        String connectedStr = mActivity.getString(R.string.connect_wifi) + mConnSSID;
                        mNetworkInfoText.setText(connectedStr);
                        searchDevices();
                    }
                }
                    break;
                // Both codes drop every host and push an empty IP list to the service so it stops
                // tracking old hosts. The selected host goes too, as with HOST_OFFLINE.
                case AudioPlayerService.STATE_WIFI_DISABLE :
                case AudioPlayerService.STATE_WIFI_DISCONNECT : {
                    // The listener hears null only when a host was selected, then the selection is
                    // cleared before the lists empty.
                    if (mCurHostIndex != -1 && mHostInfoListener != null) {
                        mHostInfoListener.onHostInfoChanged(null);
                    }
                    mCurHostIndex = -1;
                    mHostList.clear();
                    mHostIpList.clear();
                    mService.updateHostIpList(mHostIpList);
                    mAdapter.notifyDataSetChanged();
                    mNetworkInfoText.setText(R.string.no_wifi);
                }
                    break;
                // Starts a new hotspot scan and turns the service's hotspot mode off.
                case AudioPlayerService.STATE_WIFI_ENABLE : {
                    mWifiManager.startScan();
                    mService.enableHotspotModel(false);
                }
                    break;
                // A null or empty scan result is ignored, so the previous hotspot row stays on
                // screen.
                case AudioPlayerService.STATE_WIFI_RECEIVE : {
                    if (mWifiManager != null) {
                        List<ScanResult> scanResultsInfo = mWifiManager.getScanResults();
                        if (scanResultsInfo != null && scanResultsInfo.size() > 0) {
                            updateWifiHotspots(scanResultsInfo);
                        }
                    }
                }
                    break;
                default :
                    break;
            }

        };
    };

    /**
     * One list entry: the host's last reported state, plus connState, which changeConnState sets.
     * A new entry starts at 0, which is STATE_UNCONNECT.
     */
    class HostInfo {
        public static final int STATE_UNCONNECT = 0x00;
        public static final int STATE_CONNECT = 0x01;
        HostStateInfo hostStateInfo = new HostStateInfo();
        int connState;
    }

    /**
     * Reads mHostList directly instead of a copy, so each list change must be followed by
     * notifyDataSetChanged before the list view next asks for rows.
     */
    class ListAdapter extends BaseAdapter {
        private LayoutInflater mInflater;

        public class ViewHolder {
            public TextView mHostName;
            public TextView mHostStatus;
            public TextView mPlayingName;
            public ImageView mShareState;
        }

        public ListAdapter(Context context) {
            mInflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount() {
            return mHostList.size();
        }

        @Override
        public Object getItem(int position) {
            return mHostList.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The position is the id, so ids change when earlier hosts are removed.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder viewHolder;
            // A new row is inflated only when there is no recycled view. The holder in the tag
            // saves the four lookups on reuse.
            if (convertView == null) {
                convertView = mInflater.inflate(R.layout.host_list_item, null);
                viewHolder = new ViewHolder();
                viewHolder.mHostName = (TextView) convertView.findViewById(R.id.host_name_text);
                viewHolder.mHostStatus = (TextView) convertView.findViewById(R.id.host_status);
                viewHolder.mPlayingName = (TextView) convertView.findViewById(R.id.playing_name);
                viewHolder.mShareState = (ImageView) convertView.findViewById(R.id.share_state);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }

            HostInfo hostInfo = mHostList.get(position);
            HostStateInfo info = hostInfo.hostStateInfo;
            viewHolder.mHostName.setText(info.hostName);
            // STATUS_PLAY gets the play status and STATUS_PAUSE the pause status. Any other value
            // shows no status and clears the track name.
            if (info.playState == HostStateInfo.STATUS_PLAY) {
                viewHolder.mHostStatus.setText(R.string.status_play);
                viewHolder.mPlayingName.setText(info.playMusicNameCur);
            } else if (info.playState == HostStateInfo.STATUS_PAUSE) {
                viewHolder.mHostStatus.setText(R.string.status_pause);
                viewHolder.mPlayingName.setText(info.playMusicNameCur);
            } else {
                viewHolder.mHostStatus.setText(R.string.status_none);
                viewHolder.mPlayingName.setText("");
            }

            // Icon precedence: a connected host shows the headset, otherwise the selected host
            // shows the wave, otherwise the icon is hidden. INVISIBLE keeps its space so rows stay
            // aligned.
            if (hostInfo.connState == HostInfo.STATE_CONNECT) {
                viewHolder.mShareState.setImageResource(R.drawable.headset_active);
                viewHolder.mShareState.setVisibility(View.VISIBLE);
            } else if (mCurHostIndex == position) {
                viewHolder.mShareState.setImageResource(R.drawable.wave);
                viewHolder.mShareState.setVisibility(View.VISIBLE);
            } else {
                viewHolder.mShareState.setVisibility(View.INVISIBLE);
            }

            return convertView;
        }

    }

    /**
     * onHostInfoChanged reports state changes of the selected host and null when it goes away.
     * onHostListItemClickListener reports the host a tap selects, or null when a tap deselects.
     */
    public interface OnHostListListener {
        void onHostInfoChanged(HostStateInfo hostStateInfo);

        void onHostListItemClickListener(HostStateInfo hostStateInfo);
    }

    @Override
    public void onAttach(Activity activity) {
        mActivity = activity;
        // Taken here because onActivityCreated, the handler and the refresh paths all use
        // mWifiManager without checking it.
        mWifiManager = (WifiManager) activity.getSystemService(Context.WIFI_SERVICE);
        super.onAttach(activity);
    }

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup container,
            Bundle savedInstanceState) {
        // All four animations last 400 ms and keep their last frame when done.
        showAnim.setDuration(400);
        showAnim.setFillAfter(true);
        dismissAnim.setDuration(400);
        dismissAnim.setFillAfter(true);
        showAlpha.setDuration(400);
        showAlpha.setFillAfter(true);
        hideAlpha.setDuration(400);
        hideAlpha.setFillAfter(true);
        return layoutInflater.inflate(R.layout.host_list_layout, null);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Views are found through the activity, so this layout must already be in the activity's
        // hierarchy when onActivityCreated runs.
        mNetworkInfoText = (TextView) getActivity().findViewById(R.id.network_info);
        mPRListView = (PRListView) getActivity().findViewById(R.id.host_list);
        ListView hostListView = (ListView) mPRListView.getContentView();
        // Single choice with a transparent selector, so the row highlight comes only from the
        // share icon that getView draws.
        hostListView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        hostListView.setOnItemClickListener(this);
        hostListView.setDividerHeight(0);
        hostListView.setSelector(R.color.transparent);
        mPRListView.setOnRefreshListener(this);
        mPRListView.setClickable(true);
        mPRListView.setTopPullMessage(getString(R.string.hostlist_pull_str),
                getString(R.string.hostlist_release_str), getString(R.string.searching_host),
                getString(R.string.search_complete));
        mAdapter = new ListAdapter(getActivity());
        mPRListView.setAdapter(mAdapter);
        // Pulling is off until a search starts. searchDevices turns it on.
        mPRListView.setRefreshable(false);
        mHScrollView = (HScrollView) getActivity().findViewById(R.id.hscrollview);
        mCreateHotspot = (LinearLayout) getActivity().findViewById(R.id.create_hotspot);
        mHotspotProgressView = (ViewGroup) getActivity().findViewById(R.id.hotspot_progress);
        mHotspotsPane = (ViewGroup) getActivity().findViewById(R.id.hotspot_pane);
        mHotspotImage = (ImageView) getActivity().findViewById(R.id.hotspot_image);
        mHotspotText = (TextView) getActivity().findViewById(R.id.hotspot_text);

        mHotspotText.setText(R.string.open_hotspot);
        // Both callbacks hide the spinner and make the button clickable again. Each then sets the
        // service's hotspot mode, the button text, the icon and the network label to match the new
        // state.
        WifiHotspotManager.getInstance(mActivity)
                .setOnWifiApListener(new WifiHotspotManager.OnWifiApListener() {

                    @Override
                    public void onWifiApCreate() {
                        hideHotspotProgressView();
                        mCreateHotspot.setClickable(true);
                        mService.enableHotspotModel(true);
                        mHotspotText.setText(R.string.close_hotspot);
                        mHotspotImage.setImageResource(R.drawable.wifi_hotspot_open);

                        String networkInfo = mActivity.getString(R.string.connect_wifi)
                                + WifiHotspotManager.getInstance(mActivity).getApSSID();
                        mNetworkInfoText.setText(networkInfo);
                    }

                    @Override
                    public void onWifiApClosed() {
                        hideHotspotProgressView();
                        mCreateHotspot.setClickable(true);
                        mService.enableHotspotModel(false);
                        mHotspotText.setText(R.string.open_hotspot);
                        mHotspotImage.setImageResource(R.drawable.wifi_hotspot_closed);
                        mNetworkInfoText.setText(R.string.no_wifi);
                    }
                });

        // The button is disabled and the spinner shown until one of the hotspot callbacks fires,
        // so a second tap can't start a toggle while one is running.
        mCreateHotspot.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (WifiHotspotManager.getInstance(mActivity).isWifiHotspotEnabled()) {
                    mCreateHotspot.setClickable(false);
                    showHotspotProgressView();
                    WifiHotspotManager.getInstance(mActivity).closeWifiHotspot();
                } else {
                    mCreateHotspot.setClickable(false);
                    showHotspotProgressView();
                    WifiHotspotManager.getInstance(mActivity).createWifiHotspot();
                }
            }
        });

        // A station SSID wins over the hotspot's SSID when both are available. With no station
        // connection the SSID reads as WifiManager.UNKNOWN_SSID.
        WifiInfo wifiInfo = mWifiManager.getConnectionInfo();
        if (wifiInfo != null && wifiInfo.getSSID() != null
                && !WifiManager.UNKNOWN_SSID.equals(wifiInfo.getSSID())) {
            // Quotes are stripped so the value compares with scan result SSIDs in
            // updateWifiHotspots.
            mConnSSID = wifiInfo.getSSID().replace("\"", "");
            String connectedStr = mActivity.getString(R.string.connect_wifi) + mConnSSID;
            mNetworkInfoText.setText(connectedStr);
        } else {
            if (WifiHotspotManager.getInstance(mActivity).isWifiHotspotEnabled()) {
                String networkInfo = mActivity.getString(R.string.connect_wifi)
                        + WifiHotspotManager.getInstance(mActivity).getApSSID();
                mNetworkInfoText.setText(networkInfo);
            } else {
                mNetworkInfoText.setText(R.string.no_wifi);
            }
        }
    }

    /**
     * The flag is cleared before the slide starts, so isHotspotPaneShowing is false during the
     * animation.
     */
    public void dismissHotspotPane() {
        mIsHotspotPaneShow = false;
        mHotspotsPane.startAnimation(dismissAnim);
        mHotspotsPane.setVisibility(View.GONE);
    }

    public boolean isHotspotPaneShowing() {
        return mIsHotspotPaneShow;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // position indexes mHostList directly, which holds because getItemId and getItem use the
        // same indices.
        HostInfo info = mHostList.get(position);
        HostStateInfo hostInfo = info.hostStateInfo;
        String host = hostInfo.hostIp;
        int port = hostInfo.hostPort;
        // A tap on a host whose connState is STATE_CONNECT, or any tap without a service, does
        // nothing.
        if (info.connState != HostInfo.STATE_CONNECT) {
            if (mService != null) {
                // The client is started on the first tap that needs it.
                if (!mService.isClientStarted()) {
                    mService.clientStart();
                }

                // Tapping the selected host again deselects it and closes client playback if it is
                // playing.
                if (mCurHostIndex == position) {
                    mCurHostIndex = -1;
                    if (mService.isClientPlaying()) {
                        mService.clientClose();
                    }
                    mAdapter.notifyDataSetChanged();
                    if (mHostInfoListener != null) {
                        mHostInfoListener.onHostListItemClickListener(null);
                    }
                } else {
                    // Choosing a different host first stops the local player and any client
                    // stream, then requests the new host's stream and selects it. Example: with
                    // index 1 selected, tapping index 3 closes host 1's stream, requests host 3
                    // and sets the selection to 3.
                    if (mService.isPlayerStart()) {
                        mService.stopPlayer();
                    }
                    if (mService.isClientPlaying()) {
                        mService.clientClose();
                    }
                    mService.clientRequest(host, port, 0);
                    mCurHostIndex = position;
                    mAdapter.notifyDataSetChanged();
                    if (mHostInfoListener != null) {
                        mHostInfoListener.onHostListItemClickListener(hostInfo);
                    }
                }
            }
        }
    }

    @Override
    public void onRefresh() {
        if (mWifiManager.isWifiEnabled()
                || WifiHotspotManager.getInstance(mActivity).isWifiHotspotEnabled()) {
            searchHotspot();
            searchDevices();
        }
    }

    @Override
    public void onStart() {
        // Searches only once a service is set. Pulling is disabled first and searchDevices turns
        // it back on.
        if (mService != null) {
            mPRListView.setRefreshable(false);
            if (mWifiManager.isWifiEnabled()
                    || WifiHotspotManager.getInstance(mActivity).isWifiHotspotEnabled()) {
                searchHotspot();
                searchDevices();
            }
        }
        super.onStart();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    /**
     * Clears the selection and redraws. It neither closes the client nor tells the listener.
     */
    public void reset() {
        mCurHostIndex = -1;
        mAdapter.notifyDataSetChanged();
    }

    public void setOnHostInfoChangedListener(OnHostListListener listener) {
        this.mHostInfoListener = listener;
    }

    /**
     * Starts a scan so the row refreshes while the pane slides in. The button text and icon are
     * set from the current hotspot state, not from the last callback.
     */
    public void showHotspotPane() {
        mIsHotspotPaneShow = true;
        searchHotspot();
        mHotspotsPane.setVisibility(View.VISIBLE);
        mHotspotsPane.startAnimation(showAnim);

        if (WifiHotspotManager.getInstance(mActivity).isWifiHotspotEnabled()) {
            mHotspotText.setText(R.string.close_hotspot);
            mHotspotImage.setImageResource(R.drawable.wifi_hotspot_open);
        } else {
            mHotspotText.setText(R.string.open_hotspot);
            mHotspotImage.setImageResource(R.drawable.wifi_hotspot_closed);
        }
    }

    /**
     * Rebuilds the hotspot row from scratch and keeps only SSIDs containing a fixed substring. An
     * item whose SSID equals mConnSSID becomes the current item, so STATE_WIFI_CONNECT can find
     * it. If that item is still joining, its spinner shows and it is disabled again.
     */
    private void updateWifiHotspots(List<ScanResult> wifiHotspots) {
        mWifiHotspots.clear();
        mHScrollView.removeAllItems();
        for (ScanResult scanResultInfo : wifiHotspots) {
            Utils.log(TAG, "Searched wifi: " + scanResultInfo.SSID);
            if (scanResultInfo.SSID.contains("9zlab")) {
                mWifiHotspots.add(scanResultInfo);
                View wifiHotspotItemView = mActivity.getLayoutInflater().inflate(
                        R.layout.wifi_item, null);
                final View wifiItem = wifiHotspotItemView.findViewById(R.id.wifi_item_view);
                final View wifiProgressView = wifiHotspotItemView.findViewById(R.id.wifi_progress);
                TextView ssidView = (TextView) wifiHotspotItemView.findViewById(R.id.wifi_ssid);
                ssidView.setText(scanResultInfo.SSID);
                // Final copies let each click listener keep its own item's SSID and views after
                // the loop moves on.
                final String ssid = scanResultInfo.SSID;

                wifiItem.setClickable(true);
                if (mConnSSID != null && mConnSSID.equals(ssid)) {
                    mCurrentWifiProgressView = wifiProgressView;
                    mCurrentWifiItem = wifiItem;
                    if (mCurrentState == STATE_CONNECTING) {
                        wifiProgressView.setVisibility(View.VISIBLE);
                        wifiItem.setClickable(false);
                    }
                }
                wifiItem.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        // Clicking the current network forgets it and disconnects. Clicking any
                        // other one makes it the target: its spinner shows, it is disabled and the
                        // state becomes CONNECTING until STATE_WIFI_CONNECT reports a matching
                        // SSID.
                        if (mConnSSID != null && mConnSSID.equals(ssid)) {
                            mCurrentWifiProgressView = null;
                            mConnSSID = null;
                            WifiHotspotManager.getInstance(mActivity).disconnectHotspot();
                        } else {
                            wifiItem.setClickable(false);
                            wifiProgressView.setVisibility(View.VISIBLE);
                            wifiProgressView.startAnimation(showAlpha);
                            mCurrentWifiProgressView = wifiProgressView;
                            mCurrentWifiItem = wifiItem;
                            mConnSSID = ssid;
                            mCurrentState = STATE_CONNECTING;
                            WifiHotspotManager.getInstance(mActivity).connectWifiHotspot(ssid);
                        }
                    }
                });
                mHScrollView.addItem(wifiHotspotItemView);
            }
        }
    }

    /**
     * Sets connState on every host with this id, not just the first, then redraws so getView shows
     * or hides the headset icon.
     */
    public void changeConnState(int hostId, String hostIp, int hostPort, int state) {
        for (int i = 0; i < mHostList.size(); i++) {
            HostInfo info = mHostList.get(i);
            if (info.hostStateInfo.hostId == hostId) {
                info.connState = state;
            }
        }
        mAdapter.notifyDataSetChanged();
    }

    /**
     * hostIp must not be null. Match is on IP and port, and only the first match is removed, from
     * both lists at the same index. A selection after it moves down with its host.
     */
    public void rmHost(String hostIp, int hostPort) {
        // Stops at the first match, so a duplicate IP and port pair later in the list stays.
        for (int i = 0; i < mHostList.size(); i++) {
            HostInfo info = mHostList.get(i);
            HostStateInfo hostStateInfo = info.hostStateInfo;
            if (hostIp.equals(hostStateInfo.hostIp) && hostPort == hostStateInfo.hostPort) {
                mHostList.remove(i);
                mHostIpList.remove(i);
                // Unlike HOST_OFFLINE, dropping the selected host here clears the selection
                // without telling the listener.
                mService.updateHostIpList(mHostIpList);
                if (mCurHostIndex == i) {
                    mCurHostIndex = -1;
                } else if (mCurHostIndex > i) {
                    mCurHostIndex--;
                }
                mAdapter.notifyDataSetChanged();
                break;
            }
        }
    }

    @Override
    public void setAudioPlayerService(AudioPlayerService service) {
        super.setAudioPlayerService(service);
        mService.setSSDPListener(mHandler);
        mService.setWifiStateListener(mHandler);
    }
}

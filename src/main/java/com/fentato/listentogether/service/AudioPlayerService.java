/*
 * Bound service that owns a single AudioPlayer and relays its playback, server, client and
 * discovery callbacks, plus Wi-Fi receiver events, to Handlers the bound UI registers, as Message
 * codes. The UI reaches it through ServiceBinder.getService and drives local playback, a server on
 * a fixed port, a client and discovery announcements through its methods. Each pause, resume,
 * prepare or completion writes a static HostStateInfo, which the player reads back through
 * onGetHostStateInfo. While discovery is running, the same change also starts a short burst of
 * notifies. In hotspot mode, discovery messages go to each address in the list given to
 * updateHostIpList rather than through the player's own ssdp calls. onCreate must run before any
 * other method, because it builds the player, and exit undoes what onCreate and setShared started.
 */
package com.fentato.listentogether.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.widget.Toast;

import com.dorvelin.AudioPlayer;
import com.dorvelin.HostStateInfo;
import com.fentato.JniUtils;
import com.fentato.listentogether.AudioInfo;
import com.fentato.listentogether.R;
import com.fentato.listentogether.utils.NotificationHelper;
import com.utils.SystemFacade;
import com.utils.Utils;
import com.utils.WifiHotspotManager;
import com.utils.WifiStateReceiver;

import java.util.List;

public class AudioPlayerService extends Service implements
		AudioPlayer.OnAudioPlayerListener, AudioPlayer.OnSSDPListener,
		AudioPlayer.OnClientStateListener, AudioPlayer.OnServerStateListener,
		WifiStateReceiver.OnWifiStateChangedListener {

	private static final String TAG = "AudioPlayerService";

	/**
	 * Returned from onBind, so bound clients call this instance directly.
	 */
	private IBinder mBinder = new ServiceBinder();

	public class ServiceBinder extends Binder {
		public AudioPlayerService getService() {
			return AudioPlayerService.this;
		}
	}

	@Override
	public void onStart(Intent intent, int startId) {
		super.onStart(intent, startId);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Each start command puts the service in the foreground again. Reusing NOTIFY_ID keeps one
		// notification, which onDestroy removes.
		startForeground(NotificationHelper.NOTIFY_ID,
				NotificationHelper.createNotification(this,
						R.drawable.play_on, getString(R.string.app_name), ""));
		return super.onStartCommand(intent, flags, startId);
	}
	
	/**
	 * exit is not called here, so the player, server, client and Wi-Fi receiver are torn down only
	 * through exit.
	 */
	@Override
	public void onDestroy() {
		// release notification
		stopForeground(true);
		super.onDestroy();
	}

	/**
	 * Created in onCreate, and nearly every method dereferences it without a null check.
	 */
	private AudioPlayer mPlayer;
	/**
	 * Set by startPlayer and playCurrentFile and cleared by stopPlayer; playCurrentFile and
	 * clientRequest read it to decide whether to stop the current track first.
	 */
	private boolean mIsPlayerStart = false;
	private boolean mIsClientStart = false;
	/**
	 * Created on the thread that builds the service, so the notify runnables and mSSDPNotifyTimes
	 * are used only on that thread's looper.
	 */
	private Handler mHandler = new Handler();
	/**
	 * Shared by all bursts, so a second ssdpNotify call during a running burst advances the same
	 * count instead of getting three sends of its own.
	 */
	private int mSSDPNotifyTimes = 0;
	private static final int SSDP_NOTIFY_TIMES = 3;
	/**
	 * Static, so the current track survives a new service instance in the same process.
	 */
	private static String mCurPlayFile = null;
	private static String mCurPlayName = null;
	private static String mCurArtist = null;
	private boolean mIsShared = true;

	/**
	 * The share flag is published to the host state first; each start or stop is guarded by its
	 * running check, so repeated calls do not double-start or double-stop. Disabling also stops a
	 * running client.
	 */
	public void setShared(boolean isShared) {
		mIsShared = isShared;
		GlobelHostStateInfo.updateShareState(isShared ? 1 : 0);
		if (isShared) {
			if (!ssdpIsStart()) {
				ssdpStart();
			}
			if (!serverIsRunning()) {
				serverStart();
			}
		} else {
			if (ssdpIsStart()) {
				ssdpStop();
			}
			if (isClientStarted()) {
				clientStop();
			}
			if (serverIsRunning()) {
				serverStop();
			}
		}
	}

	public boolean getShared() {
		return mIsShared;
	}

	/**
	 * One process-wide HostStateInfo, created when the class loads, which onGetHostStateInfo hands
	 * to the player.
	 */
	static class GlobelHostStateInfo {
		private static HostStateInfo mHostStateInfo;

		static {
			mHostStateInfo = new HostStateInfo();
		}

		public static HostStateInfo getGlobelHostStateInfo() {
			return mHostStateInfo;
		}

		public static void setUpdate(boolean update) {
			mHostStateInfo.updateInfo = update ? 1 : 0;
		}

		/**
		 * @param playState
		 *            STATUS_PAUSE：暂停 STATUS_PLAY：播放
		 */
		public static void updateMusicState(int playState,
				String playMusicNameCur, String playMusicSingerCur) {
			// Callers in this class pass null or an empty string as the singer, so each update
			// clears that field.
			mHostStateInfo.playMusicNameCur = playMusicNameCur;
			mHostStateInfo.playMusicSingerCur = playMusicSingerCur;
			mHostStateInfo.playState = playState;
		}

		public static void updateShareState(int isShared) {
			mHostStateInfo.isShared = isShared;
		}

		public static void updateVersion(int hostVersion,
				String hostVersionString) {
			mHostStateInfo.hostVersion = hostVersion;
			mHostStateInfo.hostVersionString = hostVersionString;
		}
	}

	/**
	 * Values for Message.what: discovery callbacks send the 30x codes to the SSDP handler, and
	 * player and server callbacks send the 10x codes to the player handler. PLAYER_START_COMPLETE
	 * carries a 20x result in arg1. Wi-Fi events send 50x to the Wi-Fi handler and client events
	 * 60x to the client handler.
	 */
	public static final int FIND_NEW_HOST = 300;
	public static final int UPDATE_HOST_INFO = 301;
	public static final int HOST_OFFLINE = 302;
	public static final int PLAY_LIST_CHANGED = 400;
	public static final int PLAYER_START_COMPLETE = 100;
	public static final int PLAYER_COMPLETION = 101;
	public static final int PLAYER_STOP = 102;
	public static final int PLAYER_RELEASE = 103;
	public static final int RESULT_PLAYER_START_OK = 200;
	public static final int RESULT_PLAYER_START_UNKNOWN_ERROR = 201;
	public static final int RESULT_PLAYER_START_NOT_AUDIO_FILE = 202;
	public static final int RESULT_PLAYER_START_UNSUPPORT = 203;
	public static final int SERVER_START_COMPLETE = 104;
	public static final int SERVER_ON_ACCEPT = 105;
	public static final int SERVER_ON_CONN_CLOSED = 106;
	public static final int STATE_WIFI_ENABLE = 500;
	public static final int STATE_WIFI_DISABLE = 501;
	public static final int STATE_WIFI_CONNECT = 502;
	public static final int STATE_WIFI_DISCONNECT = 503;
	public static final int STATE_WIFI_RECEIVE = 504;
	public static final int CLIENT_CONNECT = 600;
	public static final int CLIENT_ERROR = 601;
	/**
	 * Any handler may be null; every send checks first, so events that arrive before a handler is
	 * registered are dropped.
	 */
	private Handler mPlayerListener;
	private Handler mSSDPListener;
	private Handler mClientStateListener;
	private Handler mWifiStateListener;

	@Override
	public int getDeviceId() {
		return this.mPlayer.getDeviceId();
	}

	public void setPlayerListener(Handler listner) {
		mPlayerListener = listner;
	}

	public void setSSDPListener(Handler listener) {
		mSSDPListener = listener;
	}

	public void setClientStateListener(Handler listener) {
		mClientStateListener = listener;
	}
	
	public void setWifiStateListener(Handler listener) {
		mWifiStateListener = listener;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return mBinder;
	}

	/**
	 * stopPlayer runs first, which clears mIsPlayerStart and may start a notify burst, before STOP
	 * is written and PLAYER_COMPLETION is sent.
	 */
	@Override
	public void onCompletion() {
		Utils.logi(TAG, "onCompletion");
		stopPlayer();
		GlobelHostStateInfo.updateMusicState(HostStateInfo.STATUS_STOP, mCurPlayName, null);
		if (ssdpIsStart()) {
			ssdpNotify();
		}

		if (mPlayerListener != null) {
			mPlayerListener.sendEmptyMessage(PLAYER_COMPLETION);
		}
	}

	@Override
	public void onPrepareComplete(int result) {
		Utils.logi(TAG, "onPrepareComplete");
		// Status OK is success. Not-audio and unsupported get their own toast and code, and any
		// other status counts as unknown error. Even on failure the state is written as playing
		// and PLAYER_START_COMPLETE is sent, with msgResult in arg1 and the song name in obj.
		int msgResult = RESULT_PLAYER_START_OK;
		if (result == AudioPlayer.AUDIO_PREPARE_STATUS_NOT_AUDIO_FILE) {
			Toast.makeText(this, R.string.not_audio, Toast.LENGTH_SHORT).show();
			msgResult = RESULT_PLAYER_START_NOT_AUDIO_FILE;
		} else if (result == AudioPlayer.AUDIO_PREPARE_STATUS_UNSPPORT) {
			Toast.makeText(this, R.string.unknown_format, Toast.LENGTH_SHORT)
					.show();
			msgResult = RESULT_PLAYER_START_UNSUPPORT;
		} else if (result != AudioPlayer.AUDIO_PREPARE_STATUS_OK) {
			Toast.makeText(this, R.string.unknown_error, Toast.LENGTH_SHORT)
					.show();
			msgResult = RESULT_PLAYER_START_UNKNOWN_ERROR;
		}
		
		// 开始播放
		GlobelHostStateInfo.updateMusicState(HostStateInfo.STATUS_PLAY, mCurPlayName, null);
		if (ssdpIsStart()) {
			ssdpNotify();
		}

		if (mPlayerListener != null) {
			mPlayerListener.obtainMessage(PLAYER_START_COMPLETE, msgResult, 0,
					mCurPlayName).sendToTarget();
		}
	}

	@Override
	public void onSeekComplete() {
		Utils.logi(TAG, "onSeekComplete");
	}

	@Override
	public void onPlayerStoped() {
		if (mPlayerListener != null) {
			mPlayerListener.sendEmptyMessage(PLAYER_STOP);
		}
	}

	@Override
	public void onServerStart(int result) {
		if (mPlayerListener != null) {
			mPlayerListener.obtainMessage(SERVER_START_COMPLETE, result, 0)
					.sendToTarget();
		}
	}

	@Override
	public void onPlayerReleased() {
		Utils.logi(TAG, "onReleasePlayer");
		mPlayer.releaseMessageQueue();
		if (mPlayerListener != null) {
			mPlayerListener.sendEmptyMessage(PLAYER_RELEASE);
		}
	}

	@Override
	public void onAccept(int conn, String remoteIP, int remotePort) {
		if (mPlayerListener != null) {
			mPlayerListener.obtainMessage(SERVER_ON_ACCEPT, conn, remotePort,
					remoteIP).sendToTarget();
		}
	}

	@Override
	public void onConnClosed(int conn) {
		if (mPlayerListener != null) {
			mPlayerListener.obtainMessage(SERVER_ON_CONN_CLOSED, conn, 0)
					.sendToTarget();
		}
	}

	@Override
	public void onCreate() {
		super.onCreate();
		Utils.logi(TAG, "Service onCreate");
		JniUtils.init(this);
		GlobelHostStateInfo.updateVersion(SystemFacade.getVerCode(this), SystemFacade.getVerName(this));
		mPlayer = new AudioPlayer(this);
		mPlayer.setOnAudioPlayerListener(this);
		mPlayer.setOnSSDPListener(this);
		mPlayer.setOnClientStateListener(this);
		mPlayer.setOnServerStateListener(this);

		// register wifi receiver and set listener
		WifiStateReceiver.register(this);
		// Registration is static and undone in exit, which clears the listener before
		// unregistering.
		WifiStateReceiver.setOnWifiStateChangedListener(this);
	}

	public int getDuration() {
		return mPlayer.getDuration();
	}

	public int getCurrentPosition() {
		return mPlayer.getCurrentPosition();
	}

	/**
	 * In hotspot mode a byebye is sent to each listed IP, and a null or empty list sends nothing.
	 */
	public void ssdpByebye() {
		if (mIsHotspot) {
			if (mHostIpList == null) {
				return;
			}
			for (int i = 0; i < mHostIpList.size(); i++) {
				mPlayer.ddpByebyeTo(mHostIpList.get(i));
			}
		} else {
			mPlayer.ssdpByebye();
		}
	}

	/**
	 * Same split as ssdpByebye: per-IP discover in hotspot mode, otherwise the player's own
	 * discover.
	 */
	public void ssdpDiscover() {
		if (mIsHotspot) {
			if (mHostIpList == null) {
				return;
			}
			for (int i = 0; i < mHostIpList.size(); i++) {
				mPlayer.ddpDiscoverTo(mHostIpList.get(i));
			}
		} else {
			mPlayer.ssdpDiscover();
		}
	}

	public boolean isPlaying() {
		return mPlayer.isPlaying();
	}

	public boolean ssdpIsStart() {
		// The player reports state as an int, and only 1 counts as started.
		return this.mPlayer.ssdpIsStart() == 1 ? true : false;
	}

	public void ssdpNotify() {
		// send the notify SSDP_NOTIFY_TIMES times, 2 seconds apart
		mHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				// Trace: the first run comes at 0 ms with the count going 0→1 and a send, then
				// 2000 ms (1→2) and 4000 ms (2→3). At 6000 ms 3<3 fails and the count resets to 0,
				// so there are three sends in all.
				if (mSSDPNotifyTimes++ < SSDP_NOTIFY_TIMES) {
					GlobelHostStateInfo.setUpdate(false);
					// Read on every tick, so switching hotspot mode mid-burst changes where the
					// later notifies go.
					if (mIsHotspot) {
						if (mHostIpList != null) {
							for (int i = 0; i < mHostIpList.size(); i++) {
								mPlayer.ddpNotifyTo(mHostIpList.get(i));
							}
						}
					} else {
						mPlayer.ssdpNotify();
					}
					mHandler.postDelayed(this, 2000);
				} else {
					mSSDPNotifyTimes = 0;
				}
			}
		}, 0);
	}

	public void ssdpStart() {
		mPlayer.ssdpStart();
	}

	/**
	 * Calls the player's byebye directly rather than ssdpByebye, so hotspot targets get none here;
	 * exit calls ssdpByebye before this.
	 */
	public void ssdpStop() {
		mPlayer.ssdpByebye();
		mPlayer.ssdpStop();
	}

	public String getCurrentPlayFile() {
		return mCurPlayFile;
	}

	public String getCurrentPlayName() {
		return mCurPlayName;
	}

	/**
	 * Does not stop a track already playing; the outcome comes back through onPrepareComplete.
	 */
	public void startPlayer(AudioInfo audioInfo) {
		this.mIsPlayerStart = true;
		mCurPlayFile = audioInfo.musicPath;
		mCurPlayName = audioInfo.musicName;
		mCurArtist = audioInfo.artist;
		mPlayer.preparePlayer(mCurPlayFile);
	}

	/**
	 * Does nothing until startPlayer has stored a file and name; a started track is stopped before
	 * the same file is prepared again.
	 */
	public void playCurrentFile() {
		if (mCurPlayFile == null || mCurPlayName == null) {
			return;
		}
		if (mIsPlayerStart) {
			mPlayer.stopPlayer();
		}
		this.mIsPlayerStart = true;

		mPlayer.preparePlayer(mCurPlayFile);
	}

	/**
	 * Does not write a music state itself; onCompletion writes STOP after calling this, while
	 * other callers leave the earlier state in place.
	 */
	public void stopPlayer() {
		this.mPlayer.stopPlayer();
		this.mIsPlayerStart = false;
		if (ssdpIsStart()) {
			ssdpNotify();
		}
	}

	public void pausePlayer() {
		this.mPlayer.pausePlayer();
		// 暂停播放
		GlobelHostStateInfo.updateMusicState(HostStateInfo.STATUS_PAUSE, mCurPlayName, null);
		if (ssdpIsStart()) {
			ssdpNotify();
		}
	}

	public void resumePlayer() {
		this.mPlayer.resumePlayer();
		// 开始播放
		GlobelHostStateInfo.updateMusicState(HostStateInfo.STATUS_PLAY, mCurPlayName, "");
		if (ssdpIsStart()) {
			ssdpNotify();
		}
	}

	public void releasePlayer() {
		this.mPlayer.releasePlayer();
	}

	public void seekTo(int msec) {
		this.mPlayer.seekTo(msec);
	}

	public boolean serverIsRunning() {
		return this.mPlayer.serverIsRunning() == 1 ? true : false;
	}

	/**
	 * serverStart always listens on this port.
	 */
	private static final int SERVER_PORT = 5110;

	public void serverStart() {
		this.mPlayer.serverStart(SERVER_PORT);
	}

	public void serverStop() {
		this.mPlayer.serverStop();
	}

	public boolean isClientStarted() {
		return this.mPlayer.isClientStarted() == 1 ? true : false;
	}

	public boolean isClientPlaying() {
		return this.mPlayer.isClientPlaying() == 1 ? true : false;
	}

	@Override
	public void onClientConnect(int musicId) {
		mIsClientStart = true;
		if (mClientStateListener != null) {
			mClientStateListener.obtainMessage(CLIENT_CONNECT, musicId, 0)
					.sendToTarget();
		}
	}

	@Override
	public void onClientError(int clientId, String errString, int errId) {
		if (mClientStateListener != null) {
			mClientStateListener.obtainMessage(CLIENT_ERROR, clientId, errId,
					errString).sendToTarget();
		}
	}

	public boolean isPlayerStart() {
		return mIsPlayerStart;
	}

	/**
	 * If local playback was started, it is stopped (with a notify burst while discovery runs)
	 * before the request goes to ip:port.
	 */
	public void clientRequest(String ip, int port, int musicID) {
		Utils.logi(TAG, "is player start:" + isPlayerStart());
		if (isPlayerStart()) {
			stopPlayer();
		}
		mPlayer.clientRequest(ip, port, musicID);
	}

	public void clientStop() {
		mIsClientStart = false;
		mPlayer.clientStop();
	}

	public void clientStart() {
		mPlayer.clientStart();
	}

	public void clientClose() {
		mPlayer.clientClose();
	}

	private boolean mIsHotspot = false;

	/**
	 * Read on each discovery call, and switches them between the player's ssdp methods and the
	 * per-IP ddp methods.
	 */
	public void enableHotspotModel(boolean enable) {
		mIsHotspot = enable;
	}

	private List<String> mHostIpList;

	/**
	 * Keeps the caller's list reference, so later changes to that list reach the next discovery
	 * call.
	 */
	public void updateHostIpList(List<String> hostIpList) {
		mHostIpList = hostIpList;
	}

	/**
	 * Order: Wi-Fi events are cut off first, then discovery gets byebye and stop, then the client
	 * and server stop. The player is released next, and a hotspot is closed only if one is
	 * enabled. The service itself keeps running.
	 */
	public void exit() {
		WifiStateReceiver.setOnWifiStateChangedListener(null);
		WifiStateReceiver.unregister(this);
		if (ssdpIsStart()) {
			ssdpByebye();
			ssdpStop();
		}
		if (isClientStarted()) {
			clientStop();
		}
		if (serverIsRunning()) {
			serverStop();
		}
		releasePlayer();
		if (WifiHotspotManager.getInstance(this).isWifiHotspotEnabled()) {
			WifiHotspotManager.getInstance(this).closeWifiHotspot();
		}
	}

	@Override
	public void onWifiEnable() {
		if (mWifiStateListener != null) {
			mWifiStateListener.sendEmptyMessage(STATE_WIFI_ENABLE);
		}
	}

	@Override
	public void onWifiDisable() {
		if (mWifiStateListener != null) {
			mWifiStateListener.sendEmptyMessage(STATE_WIFI_DISABLE);
		}
	}

	@Override
	public void onWifiConnect() {
		if (mWifiStateListener != null) {
			mWifiStateListener.sendEmptyMessage(STATE_WIFI_CONNECT);
		}
	}

	@Override
	public void onWifiDisconnect() {
		if (mWifiStateListener != null) {
			mWifiStateListener.sendEmptyMessage(STATE_WIFI_DISCONNECT);
		}
	}

	@Override
	public void onWifiReceive(Context context) {
		if (mWifiStateListener != null) {
			mWifiStateListener.sendEmptyMessage(STATE_WIFI_RECEIVE);
		}
	}

	@Override
	public void onUpdateHostInfo(HostStateInfo hostState) {
		Utils.logi(TAG, "onUpdateHostInfo ddp listener:" + mSSDPListener);
		if (mSSDPListener != null) {
			mSSDPListener.obtainMessage(UPDATE_HOST_INFO, hostState)
					.sendToTarget();
		}
	}

	@Override
	public void onFindNewHost(HostStateInfo hostState) {
		if (mSSDPListener != null) {
			mSSDPListener.obtainMessage(FIND_NEW_HOST, hostState).sendToTarget();
		}
	}

	@Override
	public void onHostOffline(HostStateInfo hostState) {
		if (mSSDPListener != null) {
			mSSDPListener.obtainMessage(HOST_OFFLINE, hostState).sendToTarget();
		}
	}

	@Override
	public HostStateInfo onGetHostStateInfo() {
		return GlobelHostStateInfo.getGlobelHostStateInfo();
	}
}

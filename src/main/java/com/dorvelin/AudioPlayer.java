/*
 * Java front end for native audio playback, SSDP host discovery, a socket server and a client.
 * Public command methods post a message code to MessageQueue, a Handler on its own HandlerThread,
 * which calls the matching native method one at a time in posting order. Query methods such as
 * getDuration call native code directly on the caller's thread. Native code reports back through
 * the static on...Notify methods: player and SSDP events go to their listeners through mHandler,
 * while server and client events reach their listeners at once. Listeners, context and audio
 * manager are static, so every instance shares them and the last setter wins.
 */
package com.dorvelin;

import android.content.Context;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;

import com.utils.Utils;

public class AudioPlayer {

    static {
    	// Loaded once when the class initializes, so every native method resolves before any
    	// instance exists; a library that cannot load makes class initialization fail with
    	// UnsatisfiedLinkError.
    	System.loadLibrary("ffmpeg");
    	System.loadLibrary("jsonc");
    	System.loadLibrary("dorvelin");
    	System.loadLibrary("audioplayer");
    }

    private static final int CLIENT_PLAYER_SEEK     = 0;
    private static final int CLIENT_PLAYER_PAUSE    = 1;
    private static final int CLIENT_PLAYER_PLAY     = 2;
    private static final int CLIENT_PLAYER_STOP     = 3;
    /* Status to notify UI */
    public static final int AUDIO_PREPARE_STATUS_OK           = 0;        ///< prepare ok
    /**
     * Values a listener can compare with the status passed to onPrepareComplete.
     */
    public static final int AUDIO_PREPARE_STATUS_ERROR        = 10000;
    public static final int AUDIO_PREPARE_STATUS_UNSPPORT      = 10002;	   ///< can not support the file type
    public static final int AUDIO_PREPARE_STATUS_NOT_AUDIO_FILE	= 10003;   ///< is not an audio file
    
    /**
     * Worker command codes. They share one switch with the SSDP, server and client codes below, so
     * all of them must stay distinct.
     */
    private static final int AUDIO_PLAYER_INIT       = 1000;
    private static final int AUDIO_PLAYER_PREPARE    = 1001;
    private static final int AUDIO_PLAYER_START      = 1002;
    private static final int AUDIO_PLAYER_STOP       = 1003;
    private static final int AUDIO_PLAYER_PAUSE      = 1004;
    private static final int AUDIO_PLAYER_RESUME     = 1005;
    private static final int AUDIO_PLAYER_SEEKTO     = 1006;
    private static final int AUDIO_PLAYER_RELEASE    = 1007;
    
    /* SSDP msg */
    private static final int SSDP_START              = 1050;
    private static final int SSDP_STOP               = 1051;
    private static final int SSDP_DISCOVER           = 1052;
    private static final int SSDP_ONLINE             = 1053;
    private static final int SSDP_BYEBYE             = 1054;
    /**
     * The _TO variants carry the target host id String in Message.obj.
     */
    private static final int DDP_DISCOVER_TO         = 1055;
    private static final int DDP_ONLINE_TO           = 1056;
    private static final int DDP_BYEBYE_TO           = 1057;
    
    /* Server msg */
    private static final int SERVER_START            = 1070;
    private static final int SERVER_STOP             = 1071;
    private static final int CLIENT_START            = 1072;
    private static final int CLIENT_STOP             = 1073;
    /**
     * Carries music in obj, cmd in arg1 and param in arg2.
     */
    private static final int CLIENT_REQUEST          = 1074;
    private static final int CLIENT_CLOSE          	 = 1075;

    
    /**
     * Worker-thread handler. It is null before initMessageQueue and after releaseMessageQueue, and
     * in those states every command method only logs and drops the request.
     */
    private MessageQueue mMessageQueue;
    /**
     * Built with the no-argument constructor, so it binds to the Looper of the thread that
     * initializes the class and throws if that thread has none. It delivers native callbacks to
     * the player and SSDP listeners on that thread. A listener that is null when the message is
     * handled is skipped.
     */
    private static Handler mHandler = new Handler() {
        public void handleMessage(android.os.Message msg) {
            switch (msg.what) {
            case ON_COMPLETION_NOTIFY:
                if (mOnAudioPlayerListener != null)
                    mOnAudioPlayerListener.onCompletion();
                
                break;
                
            case ON_PREPARE_COMPLETE_NOTIFY:
            	if (mOnAudioPlayerListener != null) {
                    // arg1 carries the status, posted either by the worker's prepare step or by
                    // onPrepareCompleteNotify.
                    mOnAudioPlayerListener.onPrepareComplete(msg.arg1);
            	}
            	break;
            	
            case ON_SEEK_COMPLETE_NOTIFY:
                if (mOnAudioPlayerListener != null)
                    mOnAudioPlayerListener.onSeekComplete();
                
                break;

            case ON_FIND_NEW_HOST:
                if (mOnSSDPListener != null)
                    mOnSSDPListener.onFindNewHost((HostStateInfo)msg.obj);
                
                break;
                
            case ON_UPDATE_HOST_INFO:
                if (mOnSSDPListener != null)
                    mOnSSDPListener.onUpdateHostInfo((HostStateInfo)msg.obj);
                
                break;
                
            case ON_HOST_OFFLINE:
                if (mOnSSDPListener != null)
                    mOnSSDPListener.onHostOffline((HostStateInfo)msg.obj);
                
                break;
            }
        }
    };
    
    /** Init player *********************************************/
    private native void init_player();
    /**
     * Command natives are invoked only from MessageQueue. is_playing, get_duration,
     * get_current_position and get_device_id are called straight from the public getters on the
     * caller's thread.
     */
    private native int prepare_player(String file_path);
    private native void start_player();
    private native void stop_player();
    private native void pause_player();
    private native void resume_player();
    private native void seek_to(int msec);
    private native boolean is_playing();
    private native int get_duration();
    private native int get_current_position();
    private native void get_pcm_buffer(byte[] buf, int size);
    private native void release_player();
    private native int get_device_id();
    
    /**
     * The constructor calls this right after creating the queue, so native init is queued ahead of
     * any command the caller posts later.
     */
    public void init() {
        if (mMessageQueue != null) {
            mMessageQueue.sendEmptyMessage(AUDIO_PLAYER_INIT);
        } else {
            Utils.loge(TAG, "[init] mMessageQueue is null");
        }
    }
    
    public void preparePlayer(String file_path) {
        if (mMessageQueue != null) {
            // The path travels in Message.obj. The worker passes it to prepare_player and posts
            // the returned status to mHandler for onPrepareComplete.
            mMessageQueue.obtainMessage(AUDIO_PLAYER_PREPARE, file_path).sendToTarget();
        } else {
            Utils.loge(TAG, "[preparePlayer] mMessageQueue is null");
        }
    }

    public void startPlayer(int player_type, int bind_type, int channel) {
        Utils.logi(TAG, "start player");
        if (mMessageQueue != null) {
            mMessageQueue.sendEmptyMessage(AUDIO_PLAYER_START);
        } else {
            Utils.loge(TAG, "[startPlayer] mMessageQueue is null");
        }
    }
    
    /**
     * The worker calls onPlayerStoped directly on the worker thread, not through mHandler, so a
     * listener that updates UI must switch threads itself.
     */
    public void stopPlayer() {
        Utils.logi(TAG, "stop player");
        if (mMessageQueue != null) {
            mMessageQueue.sendEmptyMessage(AUDIO_PLAYER_STOP);
        } else {
            Utils.loge(TAG, "[stopPlayer] mMessageQueue is null");
        }
    }

    public void pausePlayer() {
        if (mMessageQueue != null) {
            mMessageQueue.sendEmptyMessage(AUDIO_PLAYER_PAUSE);
        } else {
            Utils.loge(TAG, "[pausePlayer] mMessageQueue is null");
        }
    }
    
    public void resumePlayer() {
        if (mMessageQueue != null) {
            mMessageQueue.sendEmptyMessage(AUDIO_PLAYER_RESUME);
        } else {
            Utils.loge(TAG, "[resumePlayer] mMessageQueue is null");
        }
    }
    
    public void seekTo(int msec) {
        if (mMessageQueue != null) {
            // msec rides in arg1; arg2 is 0.
            mMessageQueue.obtainMessage(AUDIO_PLAYER_SEEKTO, msec, 0).sendToTarget();
        } else {
            Utils.loge(TAG, "[seekTo] mMessageQueue is null");
        }
    }
    
    /**
     * Synchronous native call that bypasses the queue, so right after seekTo or preparePlayer it
     * can report state from before the queued command runs.
     */
    public int getDuration() {
        return get_duration();
    }
    
    public int getCurrentPosition() {
        return get_current_position();
    }
    
    public boolean isPlaying() {
        return is_playing();
    }

    /**
     * onPlayerReleased also fires on the worker thread. Let this message be handled before calling
     * releaseMessageQueue, because quitting the looper drops messages still pending.
     */
    public void releasePlayer() {
        Utils.logi(TAG, "release player");
        if (mMessageQueue != null) {
            mMessageQueue.sendEmptyMessage(AUDIO_PLAYER_RELEASE);
        } else {
            Utils.loge(TAG, "[releasePlayer] mMessageQueue is null");
        }
    }
    
    public int getDeviceId() {
    	return get_device_id();
    }
    
    /** Init and release queue *********************************************/
    private void initMessageQueue() {
        // Creates the worker only once per instance. getLooper blocks until the started thread has
        // prepared its Looper.
        if (null == mMessageQueue) {
            HandlerThread ht = new HandlerThread("msg_queue_thread");
            ht.start();
            mMessageQueue = new MessageQueue(ht.getLooper());
        }
    }

    /**
     * Looper.quit ends the worker without running queued messages. Nulling the field makes later
     * commands log instead of posting to a dead handler. The instance cannot rebuild its queue,
     * since initMessageQueue runs only from the constructor.
     */
    public void releaseMessageQueue() {
        if (mMessageQueue != null) {
            mMessageQueue.quit();
            mMessageQueue = null;
        }
    }

    /**
     * Handles queued commands one after another on the HandlerThread. Natives called from here
     * never overlap each other, but they can overlap the direct native getters.
     */
    class MessageQueue extends Handler {
        public MessageQueue(Looper looper) {
            super(looper);
        }

        public void quit() {
            getLooper().quit();
        }
        
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
            case AUDIO_PLAYER_INIT:
                init_player();
                break;
                
            case AUDIO_PLAYER_PREPARE:
            	// Posting to mHandler moves the result from the worker to mHandler's thread, where
            	// onPrepareComplete runs.
            	int status = prepare_player((String)msg.obj);
                mHandler.obtainMessage(ON_PREPARE_COMPLETE_NOTIFY, status, 0).sendToTarget();
                break;
                
            case AUDIO_PLAYER_START:
                start_player();
                break;
                
            case AUDIO_PLAYER_STOP:
                stop_player();
                
                // Called here on the worker thread, unlike the callbacks routed through mHandler.
                if (mOnAudioPlayerListener != null) {
                    mOnAudioPlayerListener.onPlayerStoped();
                }
                break;
                
            case AUDIO_PLAYER_PAUSE:
                pause_player();
               
                break;
                
            case AUDIO_PLAYER_RESUME:
                resume_player();
               
                break;
                
            case AUDIO_PLAYER_SEEKTO:
                seek_to(msg.arg1);
                
                break;
                
            case AUDIO_PLAYER_RELEASE:
                Utils.logi(TAG, "release player");
               
                release_player();
               
                if (mOnAudioPlayerListener != null) {
                    mOnAudioPlayerListener.onPlayerReleased();
                }
                break;

            case SSDP_START:
            	// The int returned by ssdp_start is discarded.
            	ssdp_start();
            	Utils.logi(TAG, "finish ssdp start");
            	break;
            	
            case SSDP_STOP:
            	ssdp_stop();
            	break;
            	
            case SSDP_DISCOVER:
            	ssdp_discover();
            	break;
            	
            case SSDP_ONLINE:
            	ssdp_online();
            	break;
            	
            case SSDP_BYEBYE:
            	ssdp_byebye();
            	break;

            case DDP_DISCOVER_TO:
            	ddp_discover_to((String)msg.obj);
            	break;

            case DDP_ONLINE_TO:
            	ddp_online_to((String)msg.obj);
            	break;
            	
            case DDP_BYEBYE_TO:
            	ddp_byebye_to((String)msg.obj);
            	break;
            	
            case SERVER_START:
            	// port comes from arg1, as posted by serverStart; the native int result is
            	// discarded.
            	server_start(msg.arg1);
            	break;
            	
            case SERVER_STOP:
            	server_stop();
            	break;
            	
            case CLIENT_START:
            	client_start();
            	break;
            	
            case CLIENT_STOP:
            	client_stop();
            	break;
            	
            case CLIENT_CLOSE:
            	client_close();
            	break;
            	
            case CLIENT_REQUEST:
            	// Argument order mirrors clientRequest's obtainMessage: obj is music, arg1 is cmd
            	// and arg2 is param.
            	client_request((String)msg.obj, msg.arg1, msg.arg2);
            	break;
            }
        }
    }
    
    /** Interface ************************************************************/
    public interface OnAudioPlayerListener {
        /**
         * onPlayerReleased and onPlayerStoped run on the worker thread; the other three arrive
         * through mHandler.
         */
        void onPlayerReleased();
        void onPlayerStoped();
        void onCompletion();
        public void onPrepareComplete(int status);
        void onSeekComplete();
    }
    
    /**
     * Static, so one listener serves every instance.
     */
    private static OnAudioPlayerListener mOnAudioPlayerListener;
    public void setOnAudioPlayerListener(OnAudioPlayerListener listener) {
        mOnAudioPlayerListener = listener;
    }

    private static final String TAG = "AudioPlayer";
    /**
     * Static, so each new instance replaces the context that clientRequest uses for all instances.
     */
    private static Context mContext;
    /**
     * Target level for mSmoothIncVolume. It stays 0 until clientRequest reads the music stream
     * volume.
     */
    private static int mCurrentValume = 0;
    private static AudioManager mAudioManager;

    /**
     * Order matters: the queue must exist before init posts AUDIO_PLAYER_INIT, otherwise init only
     * logs.
     */
    public AudioPlayer(Context context) {
        mContext = context;
        initMessageQueue();
        init();
    }

    /** Callback function for native codes ***********************************/
    static private final int ON_COMPLETION_NOTIFY      = 1100;
    static private final int ON_PREPARE_COMPLETE_NOTIFY = 1101;
    static private final int ON_SEEK_COMPLETE_NOTIFY   = 1102;
    /**
     * Native code may call this from any thread. It only posts to mHandler, so the listener runs
     * on mHandler's thread.
     */
    public static void onCompletionNotify() {
        Utils.logi(TAG, "onCompletionNotify");
        mHandler.sendEmptyMessage(ON_COMPLETION_NOTIFY);
    }
    /**
     * sample_rate, format and channels go into the message Bundle, but mHandler reads only arg1,
     * so the listener receives just status.
     */
    public static void onPrepareCompleteNotify(int status, int sample_rate, int format, int channels) {
    	Utils.logi(TAG, "onPrepareCompleteNotify");
    	Message message = mHandler.obtainMessage(ON_PREPARE_COMPLETE_NOTIFY, status, 0);
    	Bundle data = new Bundle();
    	data.putInt("sample_rate", sample_rate);
    	data.putInt("format", format);
    	data.putInt("channels", channels);
    	message.setData(data);
    	message.sendToTarget();
    }
    public static void onSeekCompleteNotify() {
        mHandler.sendEmptyMessage(ON_SEEK_COMPLETE_NOTIFY);
    }
    
    /* SSDP */
    private native int  ssdp_start();
    private native int  ssdp_isstart();
    private native void ssdp_stop();
    private native void ssdp_discover();
    private native void ssdp_online();
    private native void ssdp_byebye();
    private native void ddp_discover_to(String HostId);
    private native void ddp_online_to(String HostId);
    private native void ddp_byebye_to(String HostId);
    
    /**
     * Posts a code with no payload; the worker then calls ssdp_start.
     */
    public void ssdpStart() {
        if (mMessageQueue != null)
            mMessageQueue.sendEmptyMessage(SSDP_START);
        else
            Utils.loge(TAG, "[ssdpStart] mMessageQueue is null");
    }
    
    /**
     * Direct native call, so an ssdpStart still waiting in the queue is not yet reflected.
     */
    public int ssdpIsStart() {
    	return ssdp_isstart();
    }
    
    public void ssdpStop() {
        if (mMessageQueue != null)
            mMessageQueue.sendEmptyMessage(SSDP_STOP);
        else
            Utils.loge(TAG, "[ssdpStop] mMessageQueue is null");
    }
    
    public void ssdpDiscover() {
        if (mMessageQueue != null)
            mMessageQueue.sendEmptyMessage(SSDP_DISCOVER);
        else
            Utils.loge(TAG, "[ssdpDiscover] mMessageQueue is null");
    }
    
    /**
     * Posts SSDP_ONLINE, so the worker calls ssdp_online.
     */
    public void ssdpNotify() {
        if (mMessageQueue != null)
            mMessageQueue.sendEmptyMessage(SSDP_ONLINE);
        else
            Utils.loge(TAG, "[ssdpDiscover] mMessageQueue is null");
    }
    
    public void ssdpByebye() {
        if (mMessageQueue != null)
            mMessageQueue.sendEmptyMessage(SSDP_BYEBYE);
        else
            Utils.loge(TAG, "[ssdpByebye] mMessageQueue is null");
    }
    
    /**
     * HostId is passed through unchecked in Message.obj, so a null reaches ddp_discover_to as is.
     */
    public void ddpDiscoverTo(String HostId) {
        if (mMessageQueue != null)
            mMessageQueue.obtainMessage(DDP_DISCOVER_TO, HostId).sendToTarget();
        else
            Utils.loge(TAG, "[ssdpByebye] mMessageQueue is null");
    }
    
    public void ddpNotifyTo(String HostId) {
        if (mMessageQueue != null)
            mMessageQueue.obtainMessage(DDP_ONLINE_TO, HostId).sendToTarget();
        else
            Utils.loge(TAG, "[ssdpByebye] mMessageQueue is null");
    }
    
    public void ddpByebyeTo(String HostId) {
        if (mMessageQueue != null)
            mMessageQueue.obtainMessage(DDP_BYEBYE_TO, HostId).sendToTarget();
        else
            Utils.loge(TAG, "[ssdpByebye] mMessageQueue is null");
    }
    
    /* SSDP callbacks */
    private final static int FIND_NEW_HOST       = 1;
    private final static int UPDATE_HOST_INFO    = 2;
    private final static int HOST_OFFLINE        = 3;
    /**
     * mHandler message codes, in a range separate from the worker codes.
     */
    static private final int ON_FIND_NEW_HOST     = 1200;
    static private final int ON_UPDATE_HOST_INFO  = 1201;
    static private final int ON_HOST_OFFLINE      = 1202;
    
    /**
     * hostinfo must be non-null, because the log line reads hostId before the switch. An unknown
     * change value is logged and dropped. For example, change 2 posts ON_UPDATE_HOST_INFO, and
     * onUpdateHostInfo later runs on mHandler's thread with the same object.
     */
    public static void onHostChangedNotify(int change, HostStateInfo hostinfo) {
    	Utils.logi(TAG, "Host state changed " + change + "; host id " + hostinfo.hostId);
        switch (change) {
        case FIND_NEW_HOST:
        	mHandler.obtainMessage(ON_FIND_NEW_HOST, hostinfo).sendToTarget();
        	break;
        case UPDATE_HOST_INFO:
        	mHandler.obtainMessage(ON_UPDATE_HOST_INFO, hostinfo).sendToTarget();
        	break;
        case HOST_OFFLINE:
        	mHandler.obtainMessage(ON_HOST_OFFLINE, hostinfo).sendToTarget();
        	break;
        }
    }
    
    /**
     * Native calls this synchronously on its own thread, without mHandler, so the listener's
     * onGetHostStateInfo runs on that thread. Returns null when no SSDP listener is set.
     */
    public static HostStateInfo onGetHostStateInfo() {
    	if (mOnSSDPListener != null)
    	    return mOnSSDPListener.onGetHostStateInfo();
    	else 
    		return null;
    }
    
    /* Interface */
    public interface OnSSDPListener {
        void onFindNewHost(HostStateInfo info);
        void onHostOffline(HostStateInfo info);
        void onUpdateHostInfo(HostStateInfo info);
        /**
         * Unlike the other three methods, this one is called synchronously from
         * onGetHostStateInfo, not through mHandler.
         */
        HostStateInfo onGetHostStateInfo();
    }
    
    private static OnSSDPListener mOnSSDPListener;
    public void setOnSSDPListener(OnSSDPListener listener) {
        mOnSSDPListener = listener;
    }
    
    // Server API
    private native int server_start(int port);
    private native int server_isrunning();
    private native void server_stop();
    
	/**
	 * port goes in arg1. Nothing is returned to the caller, and the worker drops server_start's
	 * result.
	 */
	public void serverStart(int port) {
        if (mMessageQueue != null)
            mMessageQueue.obtainMessage(SERVER_START, port, 0).sendToTarget();
        else
            Utils.loge(TAG, "[serverStart] mMessageQueue is null");
	}
	
	/**
	 * Synchronous native call on the caller's thread, outside the queue.
	 */
	public int serverIsRunning() {
		return server_isrunning();
	}
	
	public void serverStop() {
        if (mMessageQueue != null)
            mMessageQueue.sendEmptyMessage(SERVER_STOP);
        else
            Utils.loge(TAG, "[serverStop] mMessageQueue is null");
	}
	
	/* Server Interface */
	public interface OnServerStateListener{
	    void onServerStart(int status);
	    void onAccept(int dev_id, String ip_addr, int port);
	    void onConnClosed(int dev_id);
	}
	
	private static OnServerStateListener mOnServerStateListener;
	public void setOnServerStateListener(OnServerStateListener listener) {
		mOnServerStateListener = listener;
	}
	
	/**
	 * Server notifications call the listener directly on the native caller's thread, with no hop
	 * through mHandler.
	 */
	public static void onServerStartNotify(int status) {
		if (mOnServerStateListener != null)
			mOnServerStateListener.onServerStart(status);
	}
	
	public static void onAcceptNotify(int dev_id, String dev_ip, int port) {
		if (mOnServerStateListener != null)
			mOnServerStateListener.onAccept(dev_id, dev_ip, port);
	}
	
	public static void onConnClosedNotify(int dev_id) {
		if (mOnServerStateListener != null)
		    mOnServerStateListener.onConnClosed(dev_id);
	}
	
	// Client API
    private native int client_start();
    private native int client_is_started();
    private native int client_is_playing();
    private native void client_stop();
    private native void client_close();
    private native void client_request(String music, int cmd, int param);
	
	/* CONN STATUS */
	public static final int CONN_OK          = 1;
	public static final int CONN_NOPLAY      = 2;
	public static final int CONN_ERROR       = 3;
	public static final int CONN_INIT_FAIL   = 4;
	
	public void clientStart() {
        if (mMessageQueue != null)
            mMessageQueue.sendEmptyMessage(CLIENT_START);
        else
            Utils.loge(TAG, "[clientStart] mMessageQueue is null");
	}
	
	public int isClientStarted() {
		return client_is_started();
	}
	
	public int isClientPlaying() {
		return client_is_playing();
	}
	
	public void clientStop() {
        if (mMessageQueue != null)
            mMessageQueue.sendEmptyMessage(CLIENT_STOP);
        else
            Utils.loge(TAG, "[clientStop] mMessageQueue is null");
	}
	
	/**
	 * obtainMessage(CLIENT_CLOSE).sendToTarget() queues an empty message, the same as
	 * sendEmptyMessage.
	 */
	public void clientClose() {
        if (mMessageQueue != null)
            mMessageQueue.obtainMessage(CLIENT_CLOSE).sendToTarget();
        else
            Utils.loge(TAG, "[clientClose] mMessageQueue is null");
	}

	/**
	 * The volume is read on the caller's thread before the request is queued, so mCurrentValume
	 * holds the level at call time.
	 */
	public void clientRequest(String music, int cmd, int param) {
        // Stores the AudioManager in the static field that the volume ramps read, and the music
        // volume as the level mSmoothIncVolume restores. Those ramps therefore need at least one
        // clientRequest call before they run.
        mAudioManager = (AudioManager)mContext.getSystemService(Context.AUDIO_SERVICE);  
        mCurrentValume = mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC);

        if (mMessageQueue != null)
            mMessageQueue.obtainMessage(CLIENT_REQUEST, cmd, param, music).sendToTarget();
        else
            Utils.loge(TAG, "[clientRequest] mMessageQueue is null");
	}
	
	/**
	 * Client notifications also reach the listener directly on the native caller's thread.
	 */
	public static void onClientConnectNotify(int snd_id) {
	    if (mOnClientStateListener != null)
	    	mOnClientStateListener.onClientConnect(snd_id);
	}
	
	public static void onClientErrorNotify(int client_id, String err_string, int err_id) {
	    if (mOnClientStateListener != null)
	    	mOnClientStateListener.onClientError(client_id, err_string, err_id);
	}
	
	public static void onClientPlayerStateChangeNotify(int player_state) {
	    switch (player_state) {

	    default:
	    	break;
	    }
	}
	
	/* Interface */
	public interface OnClientStateListener{
	    void onClientConnect(int client_id);
	    void onClientError(int client_id, String err_string, int err_id);
	}
	
	private static OnClientStateListener mOnClientStateListener;
	public void setOnClientStateListener(OnClientStateListener listener) {
		mOnClientStateListener = listener;
	}
	
    /**
     * Raises the music stream one step every 100 ms on mHandler's thread until it reaches
     * mCurrentValume. For example, going from 3 to 7 takes four steps, and the ramp stops on its
     * own at or above the target. FLAG_PLAY_SOUND plays the volume-change sound at each step.
     */
    static Runnable mSmoothIncVolume = new Runnable() {        
        public void run() {                                 
            if (mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC) < mCurrentValume) {
                mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC,
                        mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC) + 1, AudioManager.FLAG_PLAY_SOUND);
                // Reposts itself. Posting it again while a ramp is running starts a second chain
                // alongside the first.
                mHandler.postDelayed(this, 100);            
            }
        }
    };
    
    /**
     * Lowers the music stream one step every 100 ms until it reaches 0; from 5 that is five steps.
     * mCurrentValume is left unchanged, so mSmoothIncVolume can later climb back to the level
     * clientRequest captured.
     */
    static Runnable mSmoothDecVolume = new Runnable() {
        public void run() {
            if (mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC) > 0 ) {
                mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC,
                        mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC) - 1, AudioManager.FLAG_PLAY_SOUND);
                mHandler.postDelayed(this, 100);
            }
        }
    };
}

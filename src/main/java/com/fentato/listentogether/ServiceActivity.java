/*
 * Starts AudioPlayerService when it is not running, binds to it, and exposes it to subclasses and
 * fragments as mService once the binder arrives. onServiceBind and onServcieUnBind tell subclasses
 * about connection changes. mIsBinded records the binding so that stopService or onDestroy unbinds
 * it, and onDestroy skips the unbind if stopService already did it.
 */
package com.fentato.listentogether;

import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.app.FragmentActivity;

import com.fentato.listentogether.service.AudioPlayerService;
import com.utils.SystemFacade;
import com.utils.Utils;

public abstract class ServiceActivity extends FragmentActivity {
	/**
	 * Stays null until onServiceConnected runs.
	 */
	protected AudioPlayerService mService = null;
	private boolean mIsBinded = false;	
	
	private ServiceConnection mConn = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
			mService = ((AudioPlayerService.ServiceBinder)binder).getService();
			onServiceBind();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			onServcieUnBind();
		}
	};	
	
	protected void onCreate(Bundle savedInstanceState) {
		Intent i = new Intent(this, AudioPlayerService.class);
		// The bind below passes flags 0, without BIND_AUTO_CREATE, so the service must already be
		// started for the binding to connect.
		if(!SystemFacade.isServiceRunning(this, AudioPlayerService.class.getName())) {
			startService(new Intent(this, AudioPlayerService.class));
		}
        // A false return means no binding exists, so the activity closes its progress dialog and
        // finishes.
        if(!bindService(i, mConn, 0)) {
        	Utils.dismissProgressDialog();
        	finish();
        }        
        mIsBinded = true;
		super.onCreate(savedInstanceState);
	};
	
	/**
	 * Unbinds before stopping, and clears mIsBinded so onDestroy does not unbind again.
	 */
	protected void stopService() {
        unbindService(mConn);
        mIsBinded = false;
        stopService(new Intent(this, AudioPlayerService.class));
	}

	/**
	 * An activity that goes without stopService() still unbinds, so the connection does not leak.
	 */
	@Override
	protected void onDestroy() {
		if(mIsBinded) {
			unbindService(mConn);
			mIsBinded = false;
		}
		super.onDestroy();
	}
	
	public abstract void onServiceBind();
	public abstract void onServcieUnBind();
}

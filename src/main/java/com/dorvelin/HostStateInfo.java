/*
 * Mutable record of one discovered host and its playback state, carried in Message.obj to
 * OnSSDPListener or returned from onGetHostStateInfo to native code.
 */
package com.dorvelin;

public class HostStateInfo {
	public final static int STATUS_PAUSE = 2;
	public final static int STATUS_PLAY  = 3;
	public final static int STATUS_STOP  = 4;
	
	public int hostId;
	public String hostIp;
	
	public int updateInfo;
	public int hostPort;
	public int hostVersion;
	public String hostVersionString;
	public String hostOS;
	public String hostOSVersion;
	public String hostName;
	
	public int playState;
	public String playMusicNameCur;
	public String playMusicSingerCur;
	public int isShared;
}

/*
 * Test helpers that play the parts of Android the app needs around it. launch creates and starts
 * AudioPlayerService, makes binding to it return that same instance, and then sets up
 * MainActivity. The Wi-Fi helpers set the emulated WifiManager's state and send the same
 * broadcasts the system would send. Each send drains the main looper, so receivers have run by the
 * time it returns. writeWav makes playable audio files on disk.
 */
package com.fentato.listentogether;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;

import com.fentato.listentogether.service.AudioPlayerService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * The part of Android that Robolectric does not play: it creates, starts and binds the service,
 * switches Wi-Fi on and sends the system's broadcasts.
 */
public class AndroidHost {
    /**
     * Static, so tests can reach the service controller that launch created; each launch replaces
     * it.
     */
    public static ServiceController<AudioPlayerService> service;

    /**
     * Starts the service as Android would, launches MainActivity and runs what the main thread
     * has queued.
     */
    public static MainActivity launch() {
        Application app = RuntimeEnvironment.getApplication();
        // The service is created and then started, as a startService call would do, with flags 0
        // and start id 1.
        service = Robolectric.buildService(AudioPlayerService.class).create().startCommand(0, 1);
        // bindService for AudioPlayerService now returns this instance's binder, so the activity
        // connects to the running service instead of a new one.
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, AudioPlayerService.class), service.get().onBind(null));
        // setup takes the activity through create, start and resume until it is visible.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        // Draining the main looper delivers the work queued during setup, such as the service
        // connection callback, before the activity is returned.
        shadowOf(Looper.getMainLooper()).idle();
        return controller.get();
    }

    /**
     * Switches Wi-Fi on and connected to ssid, without the broadcasts.
     */
    public static void wifiOn(String ssid) {
        WifiManager wifi = wifiManager();
        // Only the emulated state changes here: nothing is broadcast, so receivers learn of it
        // only when the app queries WifiManager.
        wifi.setWifiEnabled(true);
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID(ssid);
        shadowOf(wifi).setConnectionInfo(info);
    }

    public static WifiManager wifiManager() {
        return (WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE);
    }

    public static void broadcastNetworkState(boolean connected) {
        // The shadow is built with type 1, ConnectivityManager.TYPE_WIFI, and is always available.
        // Its connected flag follows the argument, so the receiver's isConnected branch sees the
        // same value.
        NetworkInfo info = ShadowNetworkInfo.newInstance(connected ? NetworkInfo.DetailedState.CONNECTED
                : NetworkInfo.DetailedState.DISCONNECTED, 1, 0, true, connected);
        send(new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION).putExtra(WifiManager.EXTRA_NETWORK_INFO, info));
    }

    /**
     * The send and the idle together make the delivery synchronous: every registered receiver has
     * run by the time this returns.
     */
    public static void send(Intent intent) {
        RuntimeEnvironment.getApplication().sendBroadcast(intent);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * A mono 8-bit PCM WAV of the given length at 8000 Hz.
     */
    public static File writeWav(File dir, String name, int seconds) throws IOException {
        File file = new File(dir, name);
        // At 8000 samples a second and one byte per mono 8-bit sample, the data size is seconds
        // times 8000. For example, 45 s gives 360000 bytes.
        int size = seconds * 8000;
        try (DataOutputStream out = new DataOutputStream(new FileOutputStream(file))) {
            out.writeBytes("RIFF");
            // DataOutputStream writes big-endian and WAV headers are little-endian, hence
            // reverseBytes. The RIFF size is the bytes after this field: 36 header bytes plus the
            // data, so 45 s gives 360036.
            out.writeInt(Integer.reverseBytes(36 + size));
            out.writeBytes("WAVEfmt ");
            // The fmt chunk holds 16 bytes: format 1 (PCM), 1 channel, an 8000 Hz rate, a byte
            // rate of 8000 (8000 × 1 channel × 1 byte), a block align of 1 and 8 bits per sample.
            out.writeInt(Integer.reverseBytes(16));
            out.writeShort(Short.reverseBytes((short) 1));
            out.writeShort(Short.reverseBytes((short) 1));
            out.writeInt(Integer.reverseBytes(8000));
            out.writeInt(Integer.reverseBytes(8000));
            out.writeShort(Short.reverseBytes((short) 1));
            out.writeShort(Short.reverseBytes((short) 8));
            out.writeBytes("data");
            out.writeInt(Integer.reverseBytes(size));
            // The sample bytes are all zero; only the header sets the length the player reads.
            out.write(new byte[size]);
        }
        return file;
    }
}

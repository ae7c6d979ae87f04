/*
 * Tests the host list, the share pane and the sharing switch against a peer device that the test
 * plays over loopback sockets. beforeLaunch binds the peer's discovery sockets and a TCP server,
 * then names both discovery sockets in listentogether.ssdp.peers before the app starts. The
 * receive helpers advance the main looper's clock so the app's discovery rounds fire, then read
 * whatever the app sent. send builds the peer's answers in the same line-based format the app
 * sends. discoverPeer joins these into the step most tests start with: a single listed host whose
 * advertised TCP port the test chooses.
 */
package com.fentato.listentogether;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.wifi.SoftApConfiguration;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.time.Duration;

/**
 * Sharing, discovery, listening to a host and being listened to, against a peer device played by
 * the test: a UDP socket listed in listentogether.ssdp.peers and a TCP stream server.
 */
public class HostsTest extends AppTestBase {
    /**
     * The device id the peer advertises, and the id it sends when it connects to the app as a
     * listener.
     */
    private static final int PEER_ID = 777;
    /**
     * The peer's discovery socket, on 127.0.0.1. It sends every ONLINE and BYEBYE message.
     */
    private DatagramSocket mPeer;
    /**
     * A second device, at another address, that never answers.
     */
    private DatagramSocket mSilentPeer;
    /**
     * The TCP server at the port the peer advertises as hostPort, with a backlog of 1. The app
     * connects here when a host is tapped.
     */
    private ServerSocket mStreamServer;

    @Override
    protected void beforeLaunch() throws Exception {
        // The sockets must be bound here, before launch, because their ports go into the peers
        // property that the app reads as it starts.
        mPeer = new DatagramSocket(0, InetAddress.getLoopbackAddress());
        // The 100 ms timeout keeps each receive round short, so an empty round costs little real
        // time.
        mPeer.setSoTimeout(100);
        mSilentPeer = new DatagramSocket(0, InetAddress.getByName("127.0.0.2"));
        mSilentPeer.setSoTimeout(100);
        mStreamServer = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        // The property lists the peers as host:port entries separated by commas.
        System.setProperty("listentogether.ssdp.peers",
                "127.0.0.1:" + mPeer.getLocalPort() + ",127.0.0.2:" + mSilentPeer.getLocalPort());
    }

    @After
    public void closePeer() throws Exception {
        mPeer.close();
        mSilentPeer.close();
        mStreamServer.close();
    }

    /**
     * Runs the app's discovery rounds until the peer gets a message of that kind; returns its
     * sender.
     */
    private SocketAddress receive(String kind) throws Exception {
        // 50 rounds of 2 s each give the app up to 100 s of looper time to send the message.
        SocketAddress from = receive(mPeer, kind, 50);
        assertNotNull("no " + kind, from);
        return from;
    }

    /**
     * The same for that peer within the given number of rounds; null when none came.
     */
    private SocketAddress receive(DatagramSocket peer, String kind, int rounds) throws Exception {
        byte[] buf = new byte[2048];
        for (int i = 0; i < rounds; i++) {
            // idleFor moves the main looper's clock forward and runs what falls due, including the
            // app's periodic discover.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
            DatagramPacket packet = new DatagramPacket(buf, buf.length);
            try {
                peer.receive(packet);
            } catch (SocketTimeoutException e) {
                continue;
            }
            // The kind is the message's first line. A message of another kind still uses up the
            // round, and the loop goes on.
            if (new String(buf, 0, packet.getLength(), StandardCharsets.UTF_8).startsWith(kind + "\n")) {
                return packet.getSocketAddress();
            }
        }
        return null;
    }

    private void send(String kind, SocketAddress to, int playState, int hostPort) throws Exception {
        send(kind, PEER_ID, to, playState, hostPort);
    }

    private void send(String kind, int hostId, SocketAddress to, int playState, int hostPort) throws Exception {
        // The message is the kind line followed by key=value lines, each ending in a newline.
        // playState 3 shows as "Playing" and 2 as "Paused" in the host row.
        byte[] msg = (kind + "\nhostId=" + hostId + "\nhostPort=" + hostPort + "\nhostName=PeerPhone\nplayState="
                + playState + "\nplayMusicNameCur=Song X\nisShared=1\n").getBytes(StandardCharsets.UTF_8);
        mPeer.send(new DatagramPacket(msg, msg.length, to));
    }

    /**
     * The peer answers the app's discover; the host list then holds it.
     */
    private ListView discoverPeer(int hostPort) throws Exception {
        // The ONLINE answer goes to the address the DISCOVER came from, with playState 3 and the
        // given TCP port.
        send("ONLINE", receive("DISCOVER"), 3, hostPort);
        ListView hosts = list(R.id.host_list);
        // The wait is for exactly one row, so a second, duplicate listing of the same peer would
        // fail it.
        waitFor(() -> hosts.getAdapter().getCount() == 1);
        return laidOut(hosts);
    }

    private String shareState() {
        return ((TextView) view(R.id.share_player_pane).findViewById(R.id.share_state)).getText().toString();
    }

    private String rowText(ListView hosts, int id) {
        return ((TextView) laidOut(hosts).getChildAt(0).findViewById(id)).getText().toString();
    }

    @Test
    public void aPeerThatAnswersDiscoverIsListedUpdatedAndGoesWithItsByebye() throws Exception {
        ListView hosts = discoverPeer(mStreamServer.getLocalPort());
        assertEquals("PeerPhone", rowText(hosts, R.id.host_name_text));
        assertEquals("Playing", rowText(hosts, R.id.host_status));
        assertEquals("Song X", rowText(hosts, R.id.playing_name));

        // A second ONLINE from the same peer updates its existing row, here from Playing to
        // Paused.
        SocketAddress app = receive("DISCOVER");
        send("ONLINE", app, 2, mStreamServer.getLocalPort());
        waitFor(() -> "Paused".equals(rowText(hosts, R.id.host_status)));
        // BYEBYE removes the host whatever port and state it carries.
        send("BYEBYE", app, 2, 0);
        waitFor(() -> hosts.getAdapter().getCount() == 0);
    }

    @Test
    public void wifiLostClearsTheListAndWifiConnectedSearchesAgain() throws Exception {
        ListView hosts = discoverPeer(mStreamServer.getLocalPort());
        // Because send drains the looper, the list and the network label have changed by the time
        // it returns, with no waiting.
        AndroidHost.broadcastNetworkState(false);
        assertEquals(0, hosts.getAdapter().getCount());
        assertEquals("No Wi-Fi", text(R.id.network_info));

        AndroidHost.broadcastNetworkState(true);
        assertEquals("Wi-Fi: HomeWifi", text(R.id.network_info));
        // Reconnecting starts discovery again, so the peer is found and listed anew.
        discoverPeer(mStreamServer.getLocalPort());

        // Wi-Fi being switched off clears the list just as a lost network does.
        AndroidHost.send(new Intent(WifiManager.WIFI_STATE_CHANGED_ACTION)
                .putExtra(WifiManager.EXTRA_WIFI_STATE, WifiManager.WIFI_STATE_DISABLED));
        assertEquals(0, hosts.getAdapter().getCount());
    }

    /**
     * Plays the host's side of a listen. The app's first line must be its own device id, and the
     * test answers with one line. After PLAYING it blocks on another read, which keeps the
     * connection open until the app sends a line or closes it.
     */
    private void answerListener(String answer) throws Exception {
        try (Socket listener = mStreamServer.accept()) {
            BufferedReader in = new BufferedReader(new InputStreamReader(listener.getInputStream()));
            assertEquals(String.valueOf(activity.mService.getDeviceId()), in.readLine());
            listener.getOutputStream().write((answer + "\n").getBytes(StandardCharsets.UTF_8));
            if (answer.equals("PLAYING")) {
                in.readLine();
            }
        }
    }

    @Test
    public void tappingAHostAsksItAndShowsConnectedOrNotPlayingAndTappingAgainCloses() throws Exception {
        ListView hosts = discoverPeer(mStreamServer.getLocalPort());
        // The first tap shows connecting at once; the NOPLAY answer then moves the pane to the
        // not-playing state.
        hosts.performItemClick(hosts.getChildAt(0), 0, 0);
        idle();
        assertEquals("Connecting…", shareState());
        answerListener("NOPLAY");
        waitFor(() -> "Host is not playing".equals(shareState()));

        // A second tap on the same host deselects it; the third tap connects again.
        hosts.performItemClick(hosts.getChildAt(0), 0, 0);
        assertEquals("Not connected", shareState());
        hosts.performItemClick(hosts.getChildAt(0), 0, 0);
        // The PLAYING answer runs on its own thread because it blocks until the app closes the
        // connection, and that happens only after the fourth tap on the main thread.
        Thread closer = new Thread(() -> {
            try {
                answerListener("PLAYING");
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        closer.start();
        // Waits for both the label and the client actually playing.
        waitFor(() -> "Connected".equals(shareState()) && activity.mService.isClientPlaying());
        hosts.performItemClick(hosts.getChildAt(0), 0, 0);
        idle();
        assertEquals("Not connected", shareState());
        // join waits up to 5 s for the answering thread to finish.
        closer.join(5000);
    }

    private int shareMark(ListView hosts) {
        return laidOut(hosts).getChildAt(0).findViewById(R.id.share_state).getVisibility();
    }

    @Test
    public void theSelectionFollowsItsHostWhenAnEarlierOneLeavesAndGoesWithWifi() throws Exception {
        // Closing the server leaves the port unused, so the hosts here cannot be connected to, and
        // the port serves only as the advertised hostPort.
        int port = mStreamServer.getLocalPort();
        mStreamServer.close();
        ListView hosts = discoverPeer(port);
        SocketAddress app = receive("DISCOVER");
        // A second host with id PEER_ID + 1 comes from the same socket, so the list holds two
        // rows.
        send("ONLINE", PEER_ID + 1, app, 3, port);
        waitFor(() -> hosts.getAdapter().getCount() == 2);
        // The second row, index 1, is selected.
        laidOut(hosts).performItemClick(hosts.getChildAt(1), 1, 1);
        // The first host leaves, the selected host moves up to row 0, and its share mark must move
        // with it.
        send("BYEBYE", app, 2, 0);
        waitFor(() -> hosts.getAdapter().getCount() == 1);
        assertEquals(View.VISIBLE, shareMark(hosts));

        // Losing the network clears the selection as well as the list, so after the host is found
        // again its mark is hidden.
        AndroidHost.broadcastNetworkState(false);
        assertEquals("Not connected", shareState());
        AndroidHost.broadcastNetworkState(true);
        discoverPeer(port);
        assertEquals(View.INVISIBLE, shareMark(hosts));
    }

    @Test
    public void aHostThatCannotBeReachedShowsTheFailedState() throws Exception {
        // The port is freed before it is advertised, so the app's connection attempt is refused.
        int closedPort = mStreamServer.getLocalPort();
        mStreamServer.close();
        ListView hosts = discoverPeer(closedPort);
        hosts.performItemClick(hosts.getChildAt(0), 0, 0);
        waitFor(() -> "Connection failed".equals(shareState()));
    }

    @Test
    public void aListenerConnectedToThisServerMarksItsHostUntilItCloses() throws Exception {
        ListView hosts = discoverPeer(mStreamServer.getLocalPort());
        ImageView mark = (ImageView) hosts.getChildAt(0).findViewById(R.id.share_state);
        assertEquals(View.INVISIBLE, mark.getVisibility());
        // The app's own stream server listens on port 5110. The peer connects as a listener and
        // sends its device id; with nothing playing, the app answers NOPLAY.
        try (Socket listener = new Socket("127.0.0.1", 5110)) {
            listener.getOutputStream().write((PEER_ID + "\n").getBytes(StandardCharsets.UTF_8));
            assertEquals("NOPLAY", new BufferedReader(new InputStreamReader(listener.getInputStream())).readLine());
            waitFor(() -> laidOut(hosts).getChildAt(0).findViewById(R.id.share_state).getVisibility() == View.VISIBLE);
            // The mark must be the active headset drawable, not just any visible image.
            assertEquals(R.drawable.headset_active, shadowOf(mark.getDrawable()).getCreatedFromResId());
        }
        // Once the listener's socket closes, the host's mark is hidden again.
        waitFor(() -> laidOut(hosts).getChildAt(0).findViewById(R.id.share_state).getVisibility() == View.INVISIBLE);
    }

    @Test
    public void theOpenShareItemTurnsSharingOffWithAByebyeAndOnAgain() throws Exception {
        // The appwall item toggles sharing off: a BYEBYE goes out, and both discovery and the
        // server stop.
        view(R.id.menu_btn).performClick();
        View menu = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        menu.findViewById(R.id.item_appwall).performClick();
        receive("BYEBYE");
        waitFor(() -> !activity.mService.ssdpIsStart() && !activity.mService.serverIsRunning());

        view(R.id.menu_btn).performClick();
        // The popup's content view found after the first click is used again for the second click.
        menu.findViewById(R.id.item_appwall).performClick();
        waitFor(() -> activity.mService.ssdpIsStart() && activity.mService.serverIsRunning());
        assertTrue(activity.mService.getShared());
    }

    @Test
    public void inHotspotModeDiscoveryGoesOnlyToKnownHostsUntilWifiIsOnAgain() throws Exception {
        discoverPeer(mStreamServer.getLocalPort());
        // An access point SSID that holds 9zlab, followed by an AP-enabled broadcast, puts the app
        // into hotspot mode.
        AndroidHost.wifiManager().setSoftApConfiguration(new SoftApConfiguration.Builder().setSsid("Phone_9zlab").build());
        AndroidHost.send(new Intent(WifiManager.WIFI_AP_STATE_CHANGED_ACTION)
                .putExtra(WifiManager.EXTRA_WIFI_AP_STATE, WifiManager.WIFI_AP_STATE_ENABLED));
        // Discovers already sent to the silent peer before hotspot mode took hold are drained, so
        // the check below sees only new ones.
        while (receive(mSilentPeer, "DISCOVER", 6) != null) {
        }
        // In hotspot mode a discover still reaches the listed peer, but not the silent one, which
        // was never listed.
        activity.mService.ssdpDiscover();
        receive("DISCOVER");
        assertNull(receive(mSilentPeer, "DISCOVER", 6));

        // A Wi-Fi enabled broadcast ends hotspot mode, and the next discover reaches both
        // configured peers again.
        AndroidHost.send(new Intent(WifiManager.WIFI_STATE_CHANGED_ACTION)
                .putExtra(WifiManager.EXTRA_WIFI_STATE, WifiManager.WIFI_STATE_ENABLED));
        activity.mService.ssdpDiscover();
        assertNotNull(receive(mSilentPeer, "DISCOVER", 6));
    }
}

/*
 * Drives the hotspot pane of the launched main activity and checks what it shows after faked Wi-Fi
 * broadcasts sent through AndroidHost. apState plays the system's access-point state broadcast, so
 * each create or close click is followed by one to end the pane's waiting state. hotspotMode reads
 * the service's private hotspot flag from the service the activity holds. hotspotImage returns the
 * resource id the hotspot image was built from. The join test feeds scan results into the shadow
 * Wi-Fi manager and then a connected network state.
 */
package com.fentato.listentogether;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.fentato.listentogether.service.AudioPlayerService;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowScanResult;
import org.robolectric.shadows.ShadowWifiInfo;

import java.lang.reflect.Field;
import java.util.Arrays;

/**
 * The hotspot pane: creating and closing this phone's access point, and joining another's.
 */
public class HotspotTest extends AppTestBase {

    private static void apState(int state) {
        // Sends the access-point state change action with the given state in EXTRA_WIFI_AP_STATE,
        // as the system does when the hotspot turns on or off.
        AndroidHost.send(new Intent(WifiManager.WIFI_AP_STATE_CHANGED_ACTION)
                .putExtra(WifiManager.EXTRA_WIFI_AP_STATE, state));
    }

    private boolean hotspotMode() throws Exception {
        // The field is private, so it is read by reflection; renaming it fails this lookup with
        // NoSuchFieldException at run time, not at compile time.
        Field field = AudioPlayerService.class.getDeclaredField("mIsHotspot");
        field.setAccessible(true);
        return field.getBoolean(activity.mService);
    }

    private int hotspotImage() {
        // Robolectric's drawable shadow reports the resource the drawable came from, so tests
        // compare R.drawable ids rather than images.
        return shadowOf(((ImageView) view(R.id.hotspot_image)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void theHotspotButtonShowsThePaneAndTheCreateButtonWaitsForTheAccessPointState() throws Exception {
        view(R.id.hotspot_btn).performClick();
        assertEquals(View.VISIBLE, view(R.id.hotspot_pane).getVisibility());
        View create = view(R.id.create_hotspot);
        create.performClick();
        // Until a state broadcast arrives the pane waits: the button takes no clicks and the
        // progress stays visible.
        assertFalse(create.isClickable());
        assertEquals(View.VISIBLE, view(R.id.hotspot_progress).getVisibility());

        // Only after ENABLED do the label, image, network line and service flag switch to the open
        // state.
        apState(WifiManager.WIFI_AP_STATE_ENABLED);
        assertTrue(create.isClickable());
        assertEquals(View.GONE, view(R.id.hotspot_progress).getVisibility());
        assertEquals("Close hotspot", text(R.id.hotspot_text));
        assertEquals(R.drawable.wifi_hotspot_open, hotspotImage());
        assertEquals("Wi-Fi: ListenTogether_9zlab", text(R.id.network_info));
        assertTrue(hotspotMode());

        // The same button closes the hotspot and again waits, this time for DISABLED.
        create.performClick();
        assertFalse(create.isClickable());
        apState(WifiManager.WIFI_AP_STATE_DISABLED);
        assertEquals("Create hotspot", text(R.id.hotspot_text));
        assertEquals(R.drawable.wifi_hotspot_closed, hotspotImage());
        assertFalse(hotspotMode());

        // A second tap on the hotspot button hides the pane, so it toggles.
        view(R.id.hotspot_btn).performClick();
        assertEquals(View.GONE, view(R.id.hotspot_pane).getVisibility());
    }

    @Test
    public void aStartWithTheHotspotOnAndNoStationWifiShowsTheHotspot() {
        view(R.id.create_hotspot).performClick();
        apState(WifiManager.WIFI_AP_STATE_ENABLED);
        // An empty WifiInfo means no station network, so the relaunched activity is expected to
        // show the hotspot name instead.
        shadowOf(AndroidHost.wifiManager()).setConnectionInfo(ShadowWifiInfo.newInstance());
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals("Wi-Fi: ListenTogether_9zlab", text(R.id.network_info));
    }

    @Test
    public void markedHotspotsAreListedAndTappingOneJoinsItUntilConnected() throws Exception {
        WifiManager wifi = AndroidHost.wifiManager();
        // Of these two results only Phone_9zlab, whose name ends like the app's own hotspot name,
        // is expected in the list; Neighbour must be left out.
        shadowOf(wifi).setScanResults(Arrays.asList(
                ShadowScanResult.newInstance("Phone_9zlab", "02:00:00:00:00:01", "", -40, 2412),
                ShadowScanResult.newInstance("Neighbour", "02:00:00:00:00:02", "", -60, 2437)));
        AndroidHost.send(new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
        // The scroll view holds one container whose children are the listed hotspots.
        ViewGroup items = (ViewGroup) ((ViewGroup) view(R.id.hscrollview)).getChildAt(0);
        assertEquals(1, items.getChildCount());
        View item = items.getChildAt(0);
        assertEquals("Phone_9zlab", ((TextView) item.findViewById(R.id.wifi_ssid)).getText().toString());

        item.performClick();
        assertEquals(View.VISIBLE, item.findViewById(R.id.wifi_progress).getVisibility());
        assertFalse(item.isClickable());
        // The tap adds a configuration whose SSID is wrapped in double quotes, as
        // WifiConfiguration expects, and enables that network id.
        WifiConfiguration added = wifi.getConfiguredNetworks().get(0);
        assertEquals("\"Phone_9zlab\"", added.SSID);
        assertEquals(added.networkId, (int) shadowOf(wifi).getLastEnabledNetwork().first);

        // The item keeps its progress and stays unclickable until a connected state for that SSID
        // is broadcast.
        AndroidHost.wifiOn("Phone_9zlab");
        AndroidHost.broadcastNetworkState(true);
        assertEquals(View.GONE, item.findViewById(R.id.wifi_progress).getVisibility());
        assertTrue(item.isClickable());
        assertEquals("Wi-Fi: Phone_9zlab", text(R.id.network_info));
    }
}

/*
 * Checks the app right after the base launch: the service AndroidHost recorded is the one the
 * activity holds, it runs in the foreground with notification 101010, the main panes and buttons
 * exist, and the network line names the station Wi-Fi. A second activity destroyed without
 * quitting must release its service binding.
 */
package com.fentato.listentogether;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import com.fentato.listentogether.service.AudioPlayerService;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

public class StartTest extends AppTestBase {

    @Test
    public void startBindsTheForegroundServiceAndShowsTheMainScreen() {
        AudioPlayerService service = AndroidHost.service.get();
        assertSame(service, activity.mService);
        assertEquals(101010, shadowOf(service).getLastForegroundNotificationId());
        assertNotNull(shadowOf(service).getLastForegroundNotification());
        for (int id : new int[] { R.id.host_list, R.id.music_list, R.id.play_list, R.id.local_player_pane,
                R.id.share_player_pane, R.id.menu_btn, R.id.share_btn }) {
            assertNotNull(view(id));
        }
        assertEquals("Wi-Fi: HomeWifi", text(R.id.network_info));
    }

    @Test
    public void anActivityThatGoesWithoutQuittingUnbindsTheService() {
        // Destroying this second activity without the quit path should unbind its connection, so
        // Robolectric records exactly one unbound connection.
        ActivityController<MainActivity> again = Robolectric.buildActivity(MainActivity.class).setup();
        idle();
        again.destroy();
        assertEquals(1, shadowOf(RuntimeEnvironment.getApplication()).getUnboundServiceConnections().size());
    }
}

package com.fentato.listentogether;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.fentato.pullrefreshex.PRListView;
import com.utils.ScanMediaStoreReceiver;
import com.utils.WifiHotspotManager;
import com.utils.WifiStateReceiver;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.net.DatagramSocket;
import java.util.List;
import java.util.concurrent.Callable;

import stubs.MediaProvider;

/**
 * Launches MainActivity as the start does, with Wi-Fi on and a free UDP port for discovery, and
 * quits it afterwards. The app's static singletons outlive a test, so they are cleared first.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    protected MainActivity activity;

    @Before
    public void launchApp() throws Exception {
        clearStatic(WifiHotspotManager.class, "mInstance");
        clearStatic(WifiStateReceiver.class, "mReceiver");
        clearStatic(ScanMediaStoreReceiver.class, "mReceiver");
        ((List<?>) getStatic(PlayListFragment.class, "mPlayList")).clear();
        try (DatagramSocket free = new DatagramSocket(0)) {
            System.setProperty("listentogether.ssdp.port", String.valueOf(free.getLocalPort()));
        }
        MediaProvider.register();
        beforeLaunch();
        AndroidHost.wifiOn("HomeWifi");
        activity = AndroidHost.launch();
        waitFor(() -> activity.mService.ssdpIsStart() && activity.mService.serverIsRunning());
    }

    /**
     * Runs before the app starts, for settings and media rows.
     */
    protected void beforeLaunch() throws Exception {
    }

    /**
     * Quits as the menu does, unless that already happened, and waits until the player's queue
     * thread has run all of it: a later release would reach the next test's service.
     */
    @After
    public void quitApp() throws Exception {
        if (queueThreadAlive()) {
            activity.mService.exit();
        }
        waitFor(() -> !queueThreadAlive());
        System.clearProperty("listentogether.ssdp.peers");
        System.clearProperty("listentogether.update_url");
    }

    private static boolean queueThreadAlive() {
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread.getName().equals("msg_queue_thread") && thread.isAlive()) {
                return true;
            }
        }
        return false;
    }

    private static Field field(Class<?> type, String name) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }

    private static Object getStatic(Class<?> type, String name) throws Exception {
        return field(type, name).get(null);
    }

    private static void clearStatic(Class<?> type, String name) throws Exception {
        field(type, name).set(null, null);
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Runs the main looper until the condition holds; fails after five seconds.
     */
    protected static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 5000;
        while (true) {
            idle();
            if (condition.call()) {
                return;
            }
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
    }

    protected <T extends View> T view(int id) {
        return activity.findViewById(id);
    }

    protected String text(int id) {
        return ((TextView) view(id)).getText().toString();
    }

    protected ListView list(int prListId) {
        return (ListView) ((PRListView) view(prListId)).getContentView();
    }

    /**
     * Lays the list out again, so its rows show the adapter's data.
     */
    protected ListView laidOut(ListView list) {
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        return list;
    }

    protected void showPage(int tab) {
        view(tab).performClick();
        idle();
    }
}

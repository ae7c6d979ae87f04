/*
 * Opens the share and menu popups and checks the intent or dialog each item produces, plus the
 * update dialog at start. A local update server from stubs.UpdateServer is started before launch
 * and its url is passed in the listentogether.update_url system property.
 * relaunchWithServerVersion quits the app, replaces that server with one reporting another
 * versionCode and launches again. popupItem clicks a button first and then looks the item up in
 * the latest popup window, so every item tap reopens its popup.
 */
package com.fentato.listentogether;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.fentato.listentogether.service.AudioPlayerService;
import com.fentato.socialshare.SocialShareConfig;
import com.fentato.socialshare.SocialShareContentActivity;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.net.URI;

import stubs.UpdateServer;

/**
 * The share and menu popups, and the update check at start.
 */
public class MenuTest extends AppTestBase {
    /**
     * Kept so a relaunch can stop the old server before starting one with a new versionCode.
     */
    private HttpServer mUpdateServer;

    @Override
    protected void beforeLaunch() throws Exception {
        // the app's versionCode is 1; the update tests launch again with their own server
        mUpdateServer = UpdateServer.start(0, 1);
        System.setProperty("listentogether.update_url", UpdateServer.url(mUpdateServer));
    }

    private View popupItem(int button, int item) {
        view(button).performClick();
        // Robolectric records the latest popup window, so the button click must come first;
        // findViewById gives null if that popup lacks the id.
        return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(item);
    }

    private void assertMailChooser() {
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("mailto:support@app.example", mail.getDataString());
        assertEquals("Listen Together", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        // The body joins the SDK level the tests run at with Build.MODEL, so a different test SDK
        // changes this expected string.
        assertEquals("Android SDK 35, model " + Build.MODEL, mail.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void aShareItemOpensTheSharePageOnItsUrlAndEmailOpensTheMailChooser() throws Exception {
        popupItem(R.id.share_btn, R.id.item_facebook).performClick();
        Intent share = shadowOf(activity).getNextStartedActivity();
        // The expected url is built by the same SocialShareConfig call, so the test checks the
        // intent carries it rather than comparing with a hand-written url.
        String url = SocialShareConfig.buildShareUrl(activity.getString(R.string.share_content),
                activity.getString(R.string.share_url), SocialShareConfig.FACEBOOK);
        assertEquals(SocialShareContentActivity.class.getName(), share.getComponent().getClassName());
        assertEquals(url, share.getStringExtra("url"));
        // The java.net.URI constructor throws URISyntaxException on characters that are not
        // escaped, so a badly encoded url fails the test here.
        new URI(url);
        // The t query parameter must decode back to the exact share text, spaces and all.
        assertEquals(activity.getString(R.string.share_content), Uri.parse(url).getQueryParameter("t"));

        // The page is built from the intent captured above, and its WebView must load exactly the
        // url that intent carries.
        SocialShareContentActivity page = Robolectric.buildActivity(SocialShareContentActivity.class, share)
                .setup().get();
        assertEquals("Facebook", ((TextView) page.findViewById(R.id.share_title)).getText().toString());
        assertEquals(url, shadowOf((WebView) page.findViewById(R.id.share_web)).getLastLoadedUrl());

        popupItem(R.id.share_btn, R.id.item_email).performClick();
        assertMailChooser();
    }

    @Test
    public void aboutShowsTheVersionName() {
        popupItem(R.id.menu_btn, R.id.item_about).performClick();
        TextView version = ShadowDialog.getLatestDialog().findViewById(R.id.version_text);
        // The dialog shows the versionName with a leading V.
        assertEquals("V1.0", version.getText().toString());

        // After a second activity is built, the About dialog must be owned by that newest
        // activity, not the first.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        popupItem(R.id.menu_btn, R.id.item_about).performClick();
        assertSame(activity, ShadowDialog.getLatestDialog().getOwnerActivity());
    }

    @Test
    public void feedbackOpensTheMailChooser() {
        popupItem(R.id.menu_btn, R.id.item_feedback).performClick();
        assertMailChooser();
    }

    @Test
    public void quitStopsSharingReleasesThePlayerStopsTheServiceAndFinishes() throws Exception {
        popupItem(R.id.menu_btn, R.id.item_quit).performClick();
        assertTrue(activity.isFinishing());
        assertEquals(AudioPlayerService.class.getName(),
                shadowOf(activity).getNextStoppedService().getComponent().getClassName());
        // The service checks are polled with waitFor because they are not expected to hold right
        // after the click.
        waitFor(() -> !activity.mService.ssdpIsStart() && !activity.mService.serverIsRunning());
    }

    private void relaunchWithServerVersion(int versionCode) throws Exception {
        // The old app and server go first, and ShadowDialog.reset clears Robolectric's dialog
        // record so getLatestDialog sees only dialogs from the new launch.
        quitApp();
        mUpdateServer.stop(0);
        mUpdateServer = UpdateServer.start(0, versionCode);
        System.setProperty("listentogether.update_url", UpdateServer.url(mUpdateServer));
        ShadowDialog.reset();
        activity = AndroidHost.launch();
        // The sleep leaves time for the update check to reach the server before idle drains the
        // main looper.
        Thread.sleep(1500);
        idle();
    }

    @Test
    public void aNewerVersionOnTheUpdateServerShowsTheUpdateDialogAndAnEqualOneDoesNot() throws Exception {
        // A server versionCode equal to the app's 1 shows no dialog while 2 does, so only a
        // strictly greater code counts as newer.
        relaunchWithServerVersion(1);
        assertNull(ShadowDialog.getLatestDialog());

        relaunchWithServerVersion(2);
        waitFor(() -> ShadowDialog.getLatestDialog() != null);
        TextView title = ShadowDialog.getLatestDialog().findViewById(R.id.dialog_title);
        assertEquals("New version", title.getText().toString());
        ShadowDialog.getLatestDialog().findViewById(R.id.ok_btn).performClick();
        assertEquals(activity.getString(R.string.share_url), shadowOf(activity).getNextStartedActivity().getDataString());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        // Stops the server started by the last relaunch.
        mUpdateServer.stop(0);
    }
}

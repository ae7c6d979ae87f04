/*
 * Puts audio rows into the media provider before launch, then checks which rows reach the music
 * list and in what order, playing a tapped track, the play list controls and the playback
 * notification. Six rows are inserted pointing into a temporary directory: three point at WAV
 * files written by AndroidHost.writeWav, two at paths never created, and one is a video. Later
 * rescans are set off by inserting rows and sending ACTION_MEDIA_SCANNER_FINISHED. The helpers
 * read adapter items, the play list fragment's list, the notification under id 101010 and the
 * drawable resource behind an ImageView.
 */
package com.fentato.listentogether;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.widget.ImageView;
import android.widget.ListView;

import com.fentato.listentogether.customview.LocalPlayerPane;

import org.junit.After;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileWriter;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;
import java.util.TimeZone;

/**
 * The music list, playing a track, the play list and the notification.
 */
public class MusicTest extends AppTestBase {
    private File mDir;
    /**
     * Saved when the test object is built, before beforeLaunch changes it, so restoreZone can put
     * the JVM default back for later tests.
     */
    private TimeZone mZone = TimeZone.getDefault();

    /**
     * The phone is in a time zone with a half-hour offset, which the times shown must not take.
     */
    @Override
    protected void beforeLaunch() throws Exception {
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Kolkata"));
        mDir = Files.createTempDirectory("music").toFile();
        insert("Beta", "audio/mpeg", 60000, AndroidHost.writeWav(mDir, "b.wav", 45));
        insert("alpha", "audio/x-wav", 45000, AndroidHost.writeWav(mDir, "a.wav", 45));
        insert("Gamma", "audio/flac", 45000, AndroidHost.writeWav(mDir, "g.wav", 45));
        // short.mp3 and x.ape are never written, so these rows point at files that do not exist.
        insert("Short", "audio/mpeg", 40000, new File(mDir, "short.mp3"));
        insert("Ape", "audio/x-monkeys-audio", 10000, new File(mDir, "x.ape"));
        insert("Clip", "video/mp4", 90000, new File(mDir, "clip.mp4"));
    }

    @After
    public void restoreZone() {
        TimeZone.setDefault(mZone);
    }

    /**
     * Writes the row through the content resolver, so the stored columns are exactly these values;
     * duration is an Integer so null stores a row with no duration.
     */
    private static void insert(String title, String mime, Integer duration, File file) {
        ContentValues values = new ContentValues();
        values.put("title", title);
        values.put("artist", "Artist");
        values.put("_data", file.getAbsolutePath());
        values.put("duration", duration);
        values.put("mime_type", mime);
        RuntimeEnvironment.getApplication().getContentResolver()
                .insert(Uri.parse("content://media/external/audio/media"), values);
    }

    private ListView musicList() throws Exception {
        ListView list = list(R.id.music_list);
        // The adapter is polled until it has rows, then the list goes through laidOut before
        // callers reach rows by child index.
        waitFor(() -> list.getAdapter().getCount() > 0);
        return laidOut(list);
    }

    private String titleAt(ListView list, int position) {
        return ((AudioInfo) list.getAdapter().getItem(position)).musicName;
    }

    private void tapTrack(int position) throws Exception {
        ListView list = musicList();
        // The position is used as row id and as child index, which match only while the first row
        // sits at the top of the list.
        list.performItemClick(list.getChildAt(position), position, position);
        idle();
    }

    private List<AudioInfo> playList() {
        return ((PlayListFragment) activity.getSupportFragmentManager().findFragmentById(R.id.play_list_page)).getPlayList();
    }

    private Notification notification() {
        // 101010 is the notification id StartTest also finds on the foreground notification.
        return shadowOf((NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE))
                .getNotification(101010);
    }

    private int drawableOf(int id) {
        return shadowOf(((ImageView) view(id)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void musicListHoldsLongTracksOfTheAudioTypesByTitleAndRescansWhenAScanFinishes() throws Exception {
        ListView list = musicList();
        // Four of the six rows are expected, sorted without regard to case: alpha, Ape, Beta,
        // Gamma; Short and the video Clip stay out.
        assertEquals(4, list.getAdapter().getCount());
        String[] titles = { "alpha", "Ape", "Beta", "Gamma" };
        for (int i = 0; i < titles.length; i++) {
            assertEquals(titles[i], titleAt(list, i));
        }

        // The row with no duration is expected to stay out, while Delta sorts between Beta and
        // Gamma and lands at index 3, making five rows.
        insert("Unknown length", "audio/mpeg", null, new File(mDir, "u.mp3"));
        insert("Delta", "audio/aac-adts", 50000, new File(mDir, "d.aac"));
        AndroidHost.send(new Intent(Intent.ACTION_MEDIA_SCANNER_FINISHED, Uri.fromFile(mDir)));
        waitFor(() -> list.getAdapter().getCount() == 5);
        assertEquals("Delta", titleAt(list, 3));
    }

    @Test
    public void tappingATrackPlaysItOnTopOfThePlayListWithANotification() throws Exception {
        tapTrack(0);
        // The tapped track goes to the top of the play list, marked as playing.
        assertEquals("alpha", playList().get(0).musicName);
        assertTrue(playList().get(0).isPlay);
        assertEquals("alpha", notification().extras.getString(Notification.EXTRA_TITLE));
        // Tapping the notification must open MainActivity.
        assertEquals(MainActivity.class.getName(),
                shadowOf(notification().contentIntent).getSavedIntent().getComponent().getClassName());

        waitFor(() -> "alpha".equals(text(R.id.music_name2)));
        assertEquals(R.drawable.pause_no, drawableOf(R.id.play_btn));
        // The 45000 ms duration shows as 00:45; formatting it as local time in the +05:30 zone
        // would have shifted it by that offset.
        assertEquals("00:45", text(R.id.all_time));
        // The test sleeps in real time, then advances the main looper by one second, so one second
        // of playback has passed in both clocks.
        Thread.sleep(1100);
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals("00:01", text(R.id.now_time));

        // Row 2 is Beta; tapping it and then alpha again must bring alpha's title back into the
        // notification.
        tapTrack(2);
        tapTrack(0);
        assertEquals("alpha", notification().extras.getString(Notification.EXTRA_TITLE));
    }

    @Test
    public void aTapWhileARescanRunsPlaysTheRowOnScreen() throws Exception {
        ListView list = musicList();
        insert("Aaa", "audio/x-wav", 45000, AndroidHost.writeWav(mDir, "aaa.wav", 45));
        AndroidHost.send(new Intent(Intent.ACTION_MEDIA_SCANNER_FINISHED, Uri.fromFile(mDir)));
        // Waits in real time until the rescan has put work on the main looper, so the tap lands
        // while the list still shows the old rows.
        while (shadowOf(Looper.getMainLooper()).isIdle()) {
            Thread.sleep(10);
        }
        list.performItemClick(list.getChildAt(0), 0, 0);
        // The tap must play the row it was made on, alpha, not Aaa, which sorts first once the
        // rescan is applied.
        assertEquals("alpha", playList().get(0).musicName);
    }

    @Test
    public void aFileThatIsNotAudioGivesTheNotAudioToast() throws Exception {
        // Plain text under an .mp3 name, listed as audio/mpeg with 60000 ms, so only opening it
        // shows it is not audio.
        try (FileWriter out = new FileWriter(new File(mDir, "notes.mp3"))) {
            out.write("just some words, no sound at all");
        }
        insert("Notes", "audio/mpeg", 60000, new File(mDir, "notes.mp3"));
        AndroidHost.send(new Intent(Intent.ACTION_MEDIA_SCANNER_FINISHED, Uri.fromFile(mDir)));
        ListView list = musicList();
        waitFor(() -> list.getAdapter().getCount() == 5);
        // Notes sorts after Gamma, so it is row 4.
        tapTrack(4);
        waitFor(() -> "Not an audio file".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void playListAddsOncePlaysTapsSkipsPausesSeeksDeletesAndMovesOnAtTheEnd() throws Exception {
        ListView music = musicList();
        music.getChildAt(0).findViewById(R.id.add_list).performClick();
        // Adding the same row twice still leaves one entry.
        music.getChildAt(0).findViewById(R.id.add_list).performClick();
        assertEquals(1, playList().size());
        music.getChildAt(2).findViewById(R.id.add_list).performClick();
        // Rows 2 and 3 are Beta and Gamma, so the play list is alpha, Beta, Gamma and play row 1
        // is Beta.
        music.getChildAt(3).findViewById(R.id.add_list).performClick();
        ListView plays = laidOut((ListView) view(R.id.play_list));
        assertEquals(3, plays.getAdapter().getCount());

        plays.performItemClick(plays.getChildAt(1), 1, 1);
        waitFor(() -> "Beta".equals(text(R.id.music_name2)) && activity.mService.isPlaying());
        // next and prev follow the play list order: Beta to Gamma, then back to Beta.
        view(R.id.next_btn).performClick();
        waitFor(() -> "Gamma".equals(activity.mService.getCurrentPlayName()) && activity.mService.isPlaying());
        view(R.id.prev_btn).performClick();
        waitFor(() -> "Beta".equals(activity.mService.getCurrentPlayName()) && activity.mService.isPlaying());

        // The play button toggles pause and play, its image swapping between play_no and pause_no.
        view(R.id.play_btn).performClick();
        waitFor(() -> !activity.mService.isPlaying());
        assertEquals(R.drawable.play_no, drawableOf(R.id.play_btn));
        view(R.id.play_btn).performClick();
        waitFor(() -> activity.mService.isPlaying());
        assertEquals(R.drawable.pause_no, drawableOf(R.id.play_btn));

        android.widget.SeekBar seek = view(R.id.play_seek_bar);
        // setProgress alone does not call the listener, so the test calls onStopTrackingTouch as
        // releasing a drag would; the seek reaches the service only then.
        seek.setProgress(30000);
        ((LocalPlayerPane) view(R.id.local_player_pane)).onStopTrackingTouch(seek);
        waitFor(() -> activity.mService.getCurrentPosition() >= 30000);

        // Deleting the playing Beta at row 1 moves playback on to Gamma and leaves alpha and
        // Gamma.
        laidOut(plays).getChildAt(1).findViewById(R.id.play_list_delete).performClick();
        waitFor(() -> "Gamma".equals(activity.mService.getCurrentPlayName()) && activity.mService.isPlaying());
        assertEquals(2, playList().size());

        // From Gamma prev goes to alpha; seeking to 44900 of its 45000 ms leaves 100 ms, so the
        // track ends and playback moves on to Gamma, whose isPlay flag is set while alpha's is
        // cleared.
        view(R.id.prev_btn).performClick();
        waitFor(() -> "alpha".equals(activity.mService.getCurrentPlayName()) && activity.mService.isPlaying());
        seek.setProgress(44900);
        ((LocalPlayerPane) view(R.id.local_player_pane)).onStopTrackingTouch(seek);
        waitFor(() -> "Gamma".equals(activity.mService.getCurrentPlayName()) && activity.mService.isPlaying());
        assertTrue(playList().get(1).isPlay);
        assertFalse(playList().get(0).isPlay);

        // With Gamma deleted only alpha is left, and prev must still start it.
        laidOut(plays).getChildAt(1).findViewById(R.id.play_list_delete).performClick();
        view(R.id.prev_btn).performClick();
        waitFor(() -> "alpha".equals(activity.mService.getCurrentPlayName()) && activity.mService.isPlaying());
    }
}

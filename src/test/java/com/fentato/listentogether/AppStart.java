/*
 * Runs the whole app on the JVM under Robolectric so its pages can be inspected. The media
 * provider is registered and filled before launch, so the music list finds rows on its first
 * query. Each tab is then clicked in turn, and the texts and pixels of whatever is visible are
 * recorded.
 */
package com.fentato.listentogether;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;

import stubs.MediaProvider;

/**
 * The app's start, run only when asked for (see README): Robolectric stands for Android. It puts
 * the tracks of -Dmusic=DIR (or three WAV files it writes) in the media provider stand-in,
 * switches Wi-Fi on, launches MainActivity, then prints the texts of each page and writes its
 * screenshot under target/.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    @Test
    public void start() throws Exception {
        // Registered before any scan, so the scanned rows go into the provider the app will query.
        MediaProvider.register();
        File dir;
        if (System.getProperty("music") != null) {
            dir = new File(System.getProperty("music"));
        } else {
            dir = Files.createTempDirectory("music").toFile();
            AndroidHost.writeWav(dir, "Morning Song.wav", 45);
            AndroidHost.writeWav(dir, "Evening Song.wav", 50);
            AndroidHost.writeWav(dir, "Short Jingle.wav", 5);
        }
        // Every entry of the directory is scanned, each with the artist name "Unknown artist".
        for (File file : dir.listFiles()) {
            MediaProvider.scan(RuntimeEnvironment.getApplication(), file, "Unknown artist");
        }
        // Wi-Fi is set before launch, so the app finds a connected network named HomeWifi when it
        // starts.
        AndroidHost.wifiOn("HomeWifi");
        MainActivity activity = AndroidHost.launch();
        // The sleep lets background threads post their results, and the idle that follows runs
        // them, so the pages hold data before the first screenshot.
        Thread.sleep(1000);
        shadowOf(Looper.getMainLooper()).idle();
        // Parallel arrays: a tab id and the name used in the output header and the file name.
        int[] tabs = { R.id.hosts_tab, R.id.music_tab, R.id.play_list_tab };
        String[] pages = { "hosts", "music", "play-list" };
        for (int i = 0; i < tabs.length; i++) {
            // The click goes through MainActivity.onClick, which shows that tab's page and hides
            // the other two.
            activity.findViewById(tabs[i]).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            View root = activity.getWindow().getDecorView();
            System.out.println("=== " + pages[i] + " page ===");
            printTexts(root);
            // The bitmap matches the decor view's laid-out size. NATIVE graphics mode makes draw
            // render real pixels.
            Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            root.draw(new android.graphics.Canvas(bitmap));
            // The path is relative to the working directory, so the target directory must already
            // exist there.
            File png = new File("target/screen-" + pages[i] + ".png");
            try (FileOutputStream out = new FileOutputStream(png)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("screenshot: " + png.getAbsolutePath());
        }
    }

    /**
     * Walks the tree depth first. isShown is false when the view or any ancestor is not visible,
     * so the hidden pages and their children print nothing, and empty texts are skipped.
     */
    private static void printTexts(View view) {
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}

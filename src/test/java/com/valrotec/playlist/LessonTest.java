/*
 * Robolectric tests of one lesson's actions against ContentServer. They cover Download streaming,
 * saving, refusing and deleting, Player starting a saved copy, the DownloadTask that writes a URL
 * to a file, and the How help page. Download is driven by the flag extra passed to the download
 * helper. Results are read from toasts, from whether the screen is finishing, and from the saved
 * file under Documents.
 */
package com.valrotec.playlist;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.VideoView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVideoView;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;

import static com.valrotec.playlist.Screens.idle;
import static com.valrotec.playlist.Screens.next;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LessonTest {

    /**
     * ContentServer serves the SERVED file at LINK, so a saved copy is compared byte for byte with
     * that file.
     */
    private static final String LINK = "http://localhost:8765/playlist/Academy/Maths/Algebra.c12";
    private static final String SERVED = "stubs/www/playlist/Academy/Maths/Algebra.c12";
    private File saved;

    @Before
    public void server() throws Exception {
        ContentServer.start();
        // Courses.online and Main.count are static and outlive activities, so each test starts
        // offline with no downloads counted.
        Courses.online = false;
        Main.count = 0;
        // Where Download keeps a saved lesson: under Documents/Playlist, then the course folder
        // c12, then the file name.
        saved = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS), "Playlist/c12/Algebra.c12");
    }

    @After
    public void stop() {
        ContentServer.stop();
    }

    private Download download(String flag) {
        return download("Algebra.c12", flag);
    }

    private Download download(String lesson, String flag) {
        // Swaps the lesson name into LINK and sets one flag, such as down, play or del, to true.
        return Robolectric.buildActivity(Download.class, new Intent().putExtra("link", LINK.replace("Algebra.c12", lesson)).putExtra(flag, true)).setup().get();
    }

    @Test
    public void streamsOnline() {
        // Online, down does not save anything. It opens Player on the URL itself.
        Courses.online = true;
        download("down");
        Intent player = next();
        assertEquals(Player.class.getName(), player.getComponent().getClassName());
        assertEquals(LINK, player.getStringExtra("link"));
    }

    @Test
    public void savesLessonOnceAndWhileFewDownloadsAreQueued() throws Exception {
        DownloadManager manager = (DownloadManager) RuntimeEnvironment.getApplication().getSystemService(Context.DOWNLOAD_SERVICE);
        // One unrelated queued download shows that a short queue does not block a new save.
        manager.enqueue(new DownloadManager.Request(Uri.parse(LINK + "x")));
        Download download = download("down");
        // The save completes in the background, and the sleep and idle let its toast and finish
        // run.
        Thread.sleep(500);
        idle(1);
        assertEquals("Algebra Downloaded", ShadowToast.getTextOfLatestToast());
        assertTrue(download.isFinishing());
        assertArrayEquals(Files.readAllBytes(Paths.get(SERVED)), Files.readAllBytes(saved.toPath()));
        // A second save of the same lesson stops at the existing file.
        download("down");
        assertEquals("File Exists!", ShadowToast.getTextOfLatestToast());
        // a failed download ends its progress dialog and says so
        Download failed = download("Missing.c12", "down");
        Thread.sleep(500);
        // Runs only the one pending main-looper task, which ends the dialog and shows the failure.
        shadowOf(Looper.getMainLooper()).runOneTask();
        assertEquals("Missing Not Downloaded", ShadowToast.getTextOfLatestToast());
        assertTrue(failed.isFinishing());

        saved.delete();
        // With Main.count at 4 the save is refused, and nothing is written.
        Main.count = 4;
        assertTrue(download("down").isFinishing());
        assertEquals("Wait for downloads to complete!", ShadowToast.getTextOfLatestToast());
        assertFalse(saved.exists());
    }

    @Test
    public void deletesSavedLesson() throws Exception {
        download("del");
        // Deleting a lesson that was never saved reports that no file was found.
        assertEquals("No file Found", ShadowToast.getTextOfLatestToast());
        saved.getParentFile().mkdirs();
        saved.createNewFile();
        download("del");
        assertEquals("Deleted!", ShadowToast.getTextOfLatestToast());
        assertFalse(saved.exists());
    }

    @Test
    public void playsSavedLessonAndNeedsNetworkForOthers() throws Exception {
        ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network, play of an unsaved lesson is refused and the screen closes.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        assertTrue(download("play").isFinishing());
        assertEquals("No Internet Available", ShadowToast.getTextOfLatestToast());

        saved.getParentFile().mkdirs();
        saved.createNewFile();
        // A saved lesson plays from its local path without a network, and Player starts it in its
        // VideoView.
        download("play");
        Intent intent = next();
        assertEquals(saved.getAbsolutePath(), intent.getStringExtra("link"));
        Player player = Robolectric.buildActivity(Player.class, intent).setup().get();
        ShadowVideoView video = shadowOf((VideoView) player.findViewById(R.id.video));
        assertEquals(saved.getAbsolutePath(), video.getVideoPath());
        assertEquals(ShadowVideoView.START, video.getCurrentVideoState());
        // a saved PDF is not played, and its screen closes
        new File(saved.getParentFile(), "Notes.c12.pdf").createNewFile();
        assertTrue(download("Notes.c12.pdf", "play").isFinishing());
    }

    @Test
    public void downloadTaskWritesUrlToFileAndLeavesNothingOnFailure() throws Exception {
        // Runs AsyncTask work on the calling thread, so each execute finishes before idle(1).
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        for (String name : new String[]{"Algebra.c12", "Missing.c12"}) {
            DownloadTask task = new DownloadTask(activity);
            // The output lands at loca plus name, which is where the assertions below read it from
            // the cache folder.
            task.loca = activity.getCacheDir() + "/";
            task.name = name;
            task.execute(LINK.replace("Algebra.c12", name));
            idle(1);
        }
        assertArrayEquals(Files.readAllBytes(Paths.get(SERVED)), Files.readAllBytes(new File(activity.getCacheDir(), "Algebra.c12").toPath()));
        // A URL the server does not have leaves no partial file behind.
        assertFalse(new File(activity.getCacheDir(), "Missing.c12").exists());
    }

    @Test
    public void howShowsPageAndFullScreenVideo() {
        How how = Robolectric.buildActivity(How.class, new Intent().putExtra("url", "http://localhost:8765/how.html")).setup().get();
        WebView webView = (WebView) how.findViewById(R.id.webview);
        assertEquals("http://localhost:8765/how.html", shadowOf(webView).getLastLoadedUrl());
        assertTrue(webView.getSettings().getJavaScriptEnabled());
        ViewGroup decor = (ViewGroup) how.getWindow().getDecorView();
        View video = new View(how);
        boolean[] hidden = new boolean[1];
        // Showing a full-screen view adds it to the window's decor view. Hiding it removes the
        // view and calls the callback that was given.
        shadowOf(webView).getWebChromeClient().onShowCustomView(video, () -> hidden[0] = true);
        assertEquals(decor, video.getParent());
        shadowOf(webView).getWebChromeClient().onHideCustomView();
        assertEquals(null, video.getParent());
        assertTrue(hidden[0]);
    }
}

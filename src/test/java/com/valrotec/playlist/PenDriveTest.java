/*
 * Robolectric tests of pen-drive mode with a USB drive attached and ContentServer running. pd()
 * starts DownloadPD for a lesson and flag, and holds its AsyncTask work until the screen's state
 * is checked. It then runs that work and returns the next started intent. onDrive() looks a path
 * up on the drive itself. The tests cover starting in pen mode, saving lessons of two courses,
 * playing from a cache copy, failed downloads, deletion and a drive without permission.
 */
package com.valrotec.playlist;

import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbManager;

import com.github.mjdev.libaums.UsbMassStorageDevice;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;

import static com.valrotec.playlist.Screens.idle;
import static com.valrotec.playlist.Screens.next;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PenDriveTest {

    private static final String LESSON = "/playlist/Academy/Maths/Algebra.c12";
    private static final String OTHER = "/playlist/Academy/Physics/Motion.c34";

    @Before
    public void plug() throws Exception {
        // Each test starts with a USB drive attached and ContentServer running.
        UsbDrive.plug();
        ContentServer.start();
    }

    @After
    public void stop() {
        ContentServer.stop();
    }

    private Intent pd(String lesson, String flag) {
        ShadowToast.reset();
        ArrayList<Runnable> download = new ArrayList<>();
        // Holds DownloadPD's AsyncTask work in a list, so the screen's state can be checked before
        // any download runs.
        ShadowPausedAsyncTask.overrideExecutor(download::add);
        DownloadPD activity = Robolectric.buildActivity(DownloadPD.class, new Intent().putExtra("link", "http://localhost:8765" + lesson)
                .putExtra(flag, true)).setup().get();
        // the screen stays while its download's dialog shows
        assertEquals(download.isEmpty(), activity.isFinishing());
        // Runs the held tasks, idles, and returns the next started screen, or null if none was
        // started.
        download.forEach(Runnable::run);
        idle(1);
        return next();
    }

    /**
     * Opens the first partition of the first device, as Player does, and searches from the root.
     * Paths passed here have no leading slash.
     */
    private static boolean onDrive(String path) throws Exception {
        UsbMassStorageDevice device = UsbMassStorageDevice.getMassStorageDevices(RuntimeEnvironment.getApplication())[0];
        device.init();
        return device.getPartitions().get(0).getFileSystem().getRootDirectory().search(path) != null;
    }

    @Test
    public void startsInPenDriveMode() {
        Robolectric.buildActivity(Start.class).setup();
        Intent home = next();
        assertEquals(Home.class.getName(), home.getComponent().getClassName());
        assertTrue(home.getBooleanExtra("pen", false));
    }

    @Test
    public void downloadsLessonOntoDriveThenPlaysCopy() throws Exception {
        Intent player = pd(LESSON, "play");
        // A played lesson is first saved on the drive under /data, then its course ID, then its
        // file name. Player gets that path with pen set.
        assertEquals("/data/c12/Algebra.c12", player.getStringExtra("pdfile"));
        assertTrue(player.getBooleanExtra("pen", false));
        Robolectric.buildActivity(Player.class, player).setup();
        // Player copied the drive file into its cache folder unchanged.
        assertArrayEquals(Files.readAllBytes(Paths.get("stubs/www" + LESSON)),
                Files.readAllBytes(new File(RuntimeEnvironment.getApplication().getCacheDir(), "Algebra.c12").toPath()));
    }

    @Test
    public void savesLessonsOfTwoCoursesAndPlaysSavedOne() throws Exception {
        // a saved lesson is not reported as failed, and "down" opens no player
        assertNull(pd(LESSON, "down"));
        // A finished save toasts the course folder on the drive.
        assertEquals("/data/c12", ShadowToast.getTextOfLatestToast());
        assertNull(pd(OTHER, "down"));
        assertEquals("/data/c34", ShadowToast.getTextOfLatestToast());
        assertTrue(onDrive("data/c12/Algebra.c12") && onDrive("data/c34/Motion.c34"));
        // Lessons of two courses sit side by side on the drive, and playing a saved one returns
        // its drive path.
        assertEquals("/data/c34/Motion.c34", pd(OTHER, "play").getStringExtra("pdfile"));
    }

    @Test
    public void reportsFailedDownloadAndDeletesLesson() throws Exception {
        pd(LESSON, "down");
        // A lesson the server does not have opens no Player and warns about free space.
        assertNull(pd("/playlist/Academy/Maths/Missing.c12", "play"));
        assertEquals("File Not downloaded. Check Free Space!", ShadowToast.getTextOfLatestToast());
        // the failed download leaves the course's saved lessons
        assertTrue(onDrive("data/c12/Algebra.c12"));
        pd(LESSON, "del");
        assertFalse(onDrive("data/c12/Algebra.c12"));

        // a drive that can't be opened is reported
        UsbManager manager = (UsbManager) RuntimeEnvironment.getApplication().getSystemService(Context.USB_SERVICE);
        // Without USB permission the drive cannot be opened, and nothing plays.
        shadowOf(manager).revokePermission(manager.getDeviceList().values().iterator().next(), RuntimeEnvironment.getApplication().getPackageName());
        assertNull(pd(LESSON, "play"));
        assertEquals("Pen Drive not Found!", ShadowToast.getTextOfLatestToast());
    }
}

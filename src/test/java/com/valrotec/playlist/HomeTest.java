/*
 * Robolectric tests of the launch path from Start to Home to Courses. The home helper runs Home
 * and returns the Courses intent it starts. The tests then compare the saved playlist at Home.list
 * with its source and check the course folders Home builds under loc. Offline, the bundled
 * playlist seeds the list and later starts reuse the saved one. Online, ContentServer supplies
 * both the list and the device blacklist.
 */
package com.valrotec.playlist;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;

import static com.valrotec.playlist.Screens.idle;
import static com.valrotec.playlist.Screens.next;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class HomeTest {

    /**
     * Runs Home, lets queued work finish through idle(3) and returns the screen it started.
     */
    private Intent home(Intent intent) {
        Robolectric.buildActivity(Home.class, intent).setup();
        idle(3);
        return next();
    }

    @Test
    public void startsOfflineFromBundledPlaylistThenSavedOne() throws Exception {
        // With no USB storage device attached, Start opens Home in phone mode.
        Robolectric.buildActivity(Start.class).setup();
        Intent intent = next();
        assertEquals(Home.class.getName(), intent.getComponent().getClassName());
        assertFalse(intent.getBooleanExtra("pen", true));

        Intent courses = home(intent);
        assertEquals(Courses.class.getName(), courses.getComponent().getClassName());
        String loc = courses.getStringExtra("loc");
        assertTrue(loc.endsWith("/playlist/Academy"));
        // Offline, the saved list becomes a copy of the bundled assets playlist.txt, and its
        // lesson folders are created under loc.
        assertEquals(Files.readAllLines(Paths.get("src/main/assets/playlist.txt")), Files.readAllLines(Paths.get(Home.list)));
        assertTrue(new File(loc, "Maths").isDirectory() && new File(loc, "Intro").isDirectory());

        // On the next start Home uses the saved list rather than the bundled one: only Art exists,
        // and Maths is gone.
        Files.write(Paths.get(Home.list), "/playlist/Academy/Art/Colours.c78\n".getBytes());
        home(intent);
        assertTrue(new File(loc, "Art").isDirectory());
        assertFalse(new File(loc, "Maths").exists());
    }

    @Test
    public void refreshesPlaylistAndBlacklistOnline() throws Exception {
        ContentServer.start();
        try {
            Robolectric.buildActivity(Home.class, new Intent().putExtra("pen", false)).setup();
            // Gives the background fetch of the list and blacklist time to finish before the main
            // looper is idled.
            Thread.sleep(2500);
            idle(3);
            Intent courses = next();
            assertEquals(Courses.class.getName(), courses.getComponent().getClassName());
            assertEquals(Files.readAllLines(Paths.get("stubs/www/playlist/list.txt")), Files.readAllLines(Paths.get(Home.list)));
            assertTrue(new File(courses.getStringExtra("loc"), "Chemistry").isDirectory());
            File black = new File(RuntimeEnvironment.getApplication().getExternalFilesDir(null), "black.txt");
            // The server's blacklist is saved as black.txt, and its first line is checked.
            assertEquals("f00d00", Files.readAllLines(black.toPath()).get(0));
            // A successful refresh leaves no _backup copy of the list.
            assertFalse(new File(Home.list + "_backup").exists());
        } finally {
            ContentServer.stop();
        }
    }
}

/*
 * Robolectric tests of the Courses screen, each started through courses() in pen mode for one
 * Academy folder. They check that Online and Offline open Main only once the playlist file
 * Home.list exists, and otherwise send the user back to Home. They also check the menu entries,
 * that back must be pressed twice close together to exit, and that the Documents Playlist folder
 * is renamed on destroy and restored on start.
 */
package com.valrotec.playlist;

import android.content.Intent;
import android.os.Environment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;

import static com.valrotec.playlist.Screens.click;
import static com.valrotec.playlist.Screens.idle;
import static com.valrotec.playlist.Screens.next;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class CoursesTest {

    /**
     * Every test starts Courses through setup in pen mode for the same Academy folder, so each one
     * asserts that pen is carried on.
     */
    private ActivityController<Courses> courses() {
        return Robolectric.buildActivity(Courses.class, new Intent().putExtra("loc", "/x/playlist/Academy").putExtra("pen", true)).setup();
    }

    @Test
    public void offlineAndOnlineOpenMainOrGoBackHomeWithoutPlaylist() throws Exception {
        // Points Home.list at a file that does not exist yet, so the first click sees no saved
        // playlist.
        Home.list = new File(RuntimeEnvironment.getApplication().getFilesDir(), "list.txt").getPath();
        Courses courses = courses().get();
        click(courses, "Online");
        // Without the playlist, Online goes back to Home and closes this screen.
        Intent home = next();
        assertEquals(Home.class.getName(), home.getComponent().getClassName());
        assertTrue(home.getBooleanExtra("pen", false));
        assertTrue(courses.isFinishing());

        // An empty file is enough: both buttons now open Main for the same loc.
        new File(Home.list).createNewFile();
        for (String button : new String[]{"Online", "Offline"}) {
            courses = courses().get();
            click(courses, button);
            Intent main = next();
            assertEquals(Main.class.getName(), main.getComponent().getClassName());
            assertEquals("/x/playlist/Academy", main.getStringExtra("loc"));
            assertTrue(main.getBooleanExtra("pen", false));
            // Courses.online is static and records which button was used last.
            assertEquals(button.equals("Online"), Courses.online);
        }
    }

    @Test
    public void menuButtonsOpenTheirPages() {
        Courses courses = courses().get();
        click(courses, "Update");
        Intent home = next();
        assertEquals(Home.class.getName(), home.getComponent().getClassName());
        assertTrue(home.getBooleanExtra("pen", false));
        // Each menu entry opens its page on the ContentServer port as an ACTION_VIEW intent.
        String[][] pages = {{"Website", "http://localhost:8765/index.html"}, {"Contact", "http://localhost:8765/contact.html"}};
        for (String[] page : pages) {
            click(courses, page[0]);
            Intent intent = next();
            assertEquals(Intent.ACTION_VIEW, intent.getAction());
            assertEquals(page[1], intent.getDataString());
        }
        click(courses, "How to use");
        // How to use opens How with the page URL as an extra, rather than a VIEW intent.
        Intent how = next();
        assertEquals(How.class.getName(), how.getComponent().getClassName());
        assertEquals("http://localhost:8765/how.html", how.getStringExtra("url"));
    }

    @Test
    public void backTwiceExits() {
        Courses courses = courses().get();
        courses.onBackPressed();
        assertFalse(courses.isFinishing());
        // After idle(3) the first press no longer counts, so only two presses close together
        // finish the screen.
        idle(3);
        courses.onBackPressed();
        assertFalse(courses.isFinishing());
        courses.onBackPressed();
        assertTrue(courses.isFinishing());
    }

    @Test
    public void hidesDownloadFolderOnExitAndRestoresItOnStart() {
        File documents = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS);
        File folder = new File(documents, "Playlist");
        folder.mkdirs();
        // Destroying the screen renames Documents/Playlist to Playlist_backup, and creating it
        // again restores the name.
        courses().destroy();
        assertFalse(folder.exists());
        assertTrue(new File(documents, "Playlist_backup").isDirectory());
        courses();
        assertTrue(folder.isDirectory());
    }
}

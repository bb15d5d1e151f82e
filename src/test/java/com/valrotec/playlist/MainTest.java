/*
 * Robolectric tests of the folder screen Main. Before each test, a Maths folder with one
 * sub-folder is made under the app's external files folder. Home.list is written with one lesson
 * inside that folder and one elsewhere. The tests then check the list contents and what each
 * click, or each dialog choice through choose(), starts in phone and pen modes.
 */
package com.valrotec.playlist;

import android.content.Intent;
import android.widget.ListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;

import static com.valrotec.playlist.Screens.next;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainTest {

    private String loc;

    @Before
    public void playlist() throws Exception {
        File root = RuntimeEnvironment.getApplication().getExternalFilesDir(null);
        // Maths holds one sub-folder, Advanced. The list names one lesson in Maths and one in
        // Physics.
        loc = root + "/playlist/Academy/Maths";
        new File(loc, "Advanced").mkdirs();
        Home.list = root + "/list.txt";
        Files.write(Paths.get(Home.list), "/playlist/Academy/Maths/Algebra.c12\n/playlist/Academy/Physics/Motion.c34\n".getBytes());
    }

    private ListView main(boolean pen) {
        Main main = Robolectric.buildActivity(Main.class, new Intent().putExtra("loc", loc).putExtra("pen", pen)).setup().get();
        return (ListView) main.findViewById(R.id.list);
    }

    private Intent choose(ListView list, int item) {
        // Position 1 is Algebra.c12, because folders come first. clickOnItem picks 0 Play, 1
        // Download or 2 Delete.
        list.performItemClick(null, 1, 1);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
        return next();
    }

    @Test
    public void listsFoldersAndFilesAndOpensAFolder() {
        ListView list = main(false);
        // Motion.c34 is left out because its parent is Physics, not loc.
        assertEquals(2, list.getCount());
        assertEquals("Advanced", list.getItemAtPosition(0));
        assertEquals("Algebra.c12", list.getItemAtPosition(1));
        list.performItemClick(null, 0, 0);
        Intent intent = next();
        assertEquals(Main.class.getName(), intent.getComponent().getClassName());
        assertEquals(new File(loc, "Advanced"), new File(intent.getStringExtra("loc")));
    }

    @Test
    public void fileOffersPlayDownloadAndDelete() {
        String link = "http://localhost:8765/playlist/Academy/Maths/Algebra.c12";
        ListView list = main(false);
        Intent play = choose(list, 0);
        assertEquals(Login.class.getName(), play.getComponent().getClassName());
        assertEquals(link, play.getStringExtra("link"));
        // Play sends down as false, and Download below sends it as true.
        assertFalse(play.getBooleanExtra("down", true));
        Intent download = choose(list, 1);
        assertEquals(Login.class.getName(), download.getComponent().getClassName());
        assertTrue(download.getBooleanExtra("down", false));
        Intent delete = choose(list, 2);
        assertEquals(Download.class.getName(), delete.getComponent().getClassName());
        assertEquals(link, delete.getStringExtra("link"));
        assertTrue(delete.getBooleanExtra("del", false));

        // In pen mode the flag is passed on, and Delete opens DownloadPD instead of Download.
        list = main(true);
        assertTrue(choose(list, 0).getBooleanExtra("pen", false));
        assertEquals(DownloadPD.class.getName(), choose(list, 2).getComponent().getClassName());
    }
}

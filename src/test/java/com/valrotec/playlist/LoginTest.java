/*
 * Robolectric tests of the Login screen that guards a lesson. Each test fixes the device's
 * ANDROID_ID, makes AsyncTasks run synchronously and clears Login's network time. It then opens
 * Login through login() and reads the answers from toasts and started intents. The tests cover the
 * shown IDs, wrong and blacklisted passwords, a password saved per course, the request sent to a
 * messaging app, demo lessons that need no password, and taking the time from ContentServer.
 */
package com.valrotec.playlist;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.Settings;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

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

import static com.valrotec.playlist.Screens.click;
import static com.valrotec.playlist.Screens.idle;
import static com.valrotec.playlist.Screens.next;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LoginTest {

    private static final String LINK = "http://localhost:8765/playlist/Academy/Maths/Algebra.c12";

    @Before
    public void device() {
        // Login shows the first six characters of ANDROID_ID as the device ID, here f00d00.
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "f00d00ab12cd34ef");
        // Runs AsyncTask work synchronously, so Login's background steps end inside setup and
        // idle.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // Static network time, zeroed so takesNetworkTimeFromServer can tell whether a server
        // reply set it.
        Login.intTime = 0;
    }

    /**
     * Opens Login for a lesson to play, not save, in phone mode.
     */
    private Login login(String link) {
        Login login = Robolectric.buildActivity(Login.class, new Intent().putExtra("link", link).putExtra("down", false)
                .putExtra("pen", false)).setup().get();
        idle(1);
        return login;
    }

    private static String toast(Runnable action) {
        // Clears earlier toasts, so the result is only what the action showed, or null if it
        // showed nothing.
        ShadowToast.reset();
        action.run();
        return ShadowToast.getTextOfLatestToast();
    }

    @Test
    public void showsIdsAndRefusesWrongPasswords() {
        Login login = login(LINK);
        assertEquals("Device ID: f00d00", ((TextView) login.findViewById(R.id.machid)).getText().toString());
        // Course ID c12 matches the extension of Algebra.c12 in the link.
        assertEquals("Course ID: c12", ((TextView) login.findViewById(R.id.course)).getText().toString());
        EditText password = (EditText) login.findViewById(R.id.password);
        // Passwords of 10, 12 and 2 characters are all refused with the same message.
        for (String wrong : new String[]{"zzzzzzzzzz", "zzzzzzzzzzzz", "zz"}) {
            password.setText(wrong);
            assertEquals("Wrong Password", toast(() -> click(login, "Login")));
        }
        // The keyboard's Done action checks the password the same way the Login button does.
        assertEquals("Wrong Password", toast(() -> password.onEditorAction(EditorInfo.IME_ACTION_DONE)));
        assertNull(next());
    }

    @Test
    public void refusesBlacklistedDevice() throws Exception {
        // A blacklist line equal to the shown device ID gives its own message, in place of the
        // wrong-password message.
        Files.write(new File(RuntimeEnvironment.getApplication().getExternalFilesDir(""), "black.txt").toPath(), "f00d00\n".getBytes());
        Login login = login(LINK);
        ((EditText) login.findViewById(R.id.password)).setText("zzzzzzzzzz");
        assertEquals("Your Device ID is Blacklisted", toast(() -> click(login, "Login")));
        assertNull(next());
    }

    @Test
    public void readsSavedPasswordAndDeletesIt() throws Exception {
        // A password saved under the course ID in the app's files folder is filled in and tried as
        // soon as Login opens.
        File saved = new File(RuntimeEnvironment.getApplication().getFilesDir(), "c12");
        Files.write(saved.toPath(), "zzzzzzzzzz".getBytes());
        Login[] login = new Login[1];
        assertEquals("Wrong Password", toast(() -> login[0] = login(LINK)));
        EditText password = (EditText) login[0].findViewById(R.id.password);
        assertEquals("zzzzzzzzzz", password.getText().toString());
        // Delete removes the saved file and empties the field.
        click(login[0], "Delete");
        assertFalse(saved.exists());
        assertEquals("", password.getText().toString());
    }

    @Test
    public void asksForPasswordOnWhatsApp() {
        PackageManager packageManager = RuntimeEnvironment.getApplication().getPackageManager();
        ComponentName whatsapp = new ComponentName("com.whatsapp", "com.whatsapp.Send");
        // Registers a messaging activity that handles https VIEW intents, so the request has an
        // app to go to.
        shadowOf(packageManager).addActivityIfNotPresent(whatsapp);
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme("https");
        shadowOf(packageManager).addIntentFilterForActivity(whatsapp, filter);
        Login login = login(LINK);
        String ask = "Ask for a password on WhatsApp";
        // Name is checked before phone, and both are needed before any intent is sent.
        assertEquals("Name Required!!", toast(() -> click(login, ask)));
        ((EditText) login.findViewById(R.id.name)).setText("Ann");
        assertEquals("Phone Required!!", toast(() -> click(login, ask)));
        ((EditText) login.findViewById(R.id.phone)).setText("5550100");
        ((EditText) login.findViewById(R.id.opt)).setText("Maths, please");
        click(login, ask);
        Intent intent = next();
        assertEquals("com.whatsapp", intent.getPackage());
        // The message carries the file ID, device ID, name, phone and the optional note, in that
        // order.
        assertEquals("File ID: c12\nDevice ID: f00d00\nName: Ann\nPhone: 5550100\n\nMessage: Maths, please",
                Uri.parse(intent.getDataString()).getQueryParameter("text"));
    }

    @Test
    public void demoCourseNeedsNoPassword() {
        // A .demo lesson skips the password and goes straight to Download with the same link.
        String demo = "http://localhost:8765/playlist/Academy/Intro/Welcome.demo";
        login(demo);
        Intent intent = next();
        assertEquals(Download.class.getName(), intent.getComponent().getClassName());
        assertEquals(demo, intent.getStringExtra("link"));
    }

    @Test
    public void takesNetworkTimeFromServer() throws Exception {
        login(LINK);
        // With no server reply the time stays 0. Once ContentServer answers, intTime is set close
        // to the current clock in milliseconds.
        assertEquals(0, Login.intTime);
        ContentServer.start();
        try {
            login(LINK);
        } finally {
            ContentServer.stop();
        }
        assertTrue(Math.abs(System.currentTimeMillis() - Login.intTime) < 5000);
    }
}

package com.valrotec.playlist;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

import static org.robolectric.Shadows.shadowOf;

/**
 * Start harness: stands for the phone's launcher. It starts the stand-in content server (and, with
 * -Dpen=true, plugs in the stand-in pen drive), launches Start under Robolectric, lets the app's
 * own code run, follows each activity that one starts and prints each screen with its texts,
 * ending on Courses.
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {

    @Test
    public void start() throws Exception {
        ContentServer.start();
        if (Boolean.getBoolean("pen"))
            UsbDrive.plug();
        Intent next = new Intent(RuntimeEnvironment.getApplication(), Start.class);
        while (next != null) {
            Activity activity = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName())
                    .asSubclass(Activity.class), next).setup().get();
            // Home's speed test runs in real time for 2 seconds before its Handler fires
            Thread.sleep(2500);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
            System.out.println("== " + activity.getClass().getSimpleName() + " " + next.getExtras());
            print(activity.getWindow().getDecorView());
            next = activity instanceof Courses ? null : shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        }
        ContentServer.stop();
    }

    private static void print(View view) {
        if (view instanceof TextView)
            System.out.println("   [" + ((TextView) view).getText() + "]");
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                print(((ViewGroup) view).getChildAt(i));
    }
}

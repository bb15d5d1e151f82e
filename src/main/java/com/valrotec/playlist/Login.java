/*
 * Gates a course behind a device-bound password before opening the Download or DownloadPD screen,
 * chosen by the "pen" extra. The device id is cut to six characters, and the course id is the last
 * dot-separated part of the "link" extra. The expected code is the first ten hex characters of
 * SHA-256 over course id, device id and a resource key. A saved password is checked automatically
 * on open. A password typed in and accepted is saved for next time. auth accepts either the full
 * ten-character code or a twelve-character code with an embedded expiry date. The expiry date is
 * checked against network time. A blacklist file named by the black resource URL can block the
 * device outright.
 */
package com.valrotec.playlist;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.text.ParseException;
import java.text.SimpleDateFormat;

public class Login extends Activity {

    /**
     * enc is the expected ten-character code. path is the internal file that remembers the
     * accepted password for this course.
     */
    private String link, enc, password, machID, courseId, path;
    private boolean down, isblock, pd;
    /**
     * Static network time in milliseconds, filled by getTime. Zero means none has been fetched.
     */
    static long intTime;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        String android_id = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
        link = getIntent().getExtras().getString("link");
        down = getIntent().getExtras().getBoolean("down");
        pd = getIntent().getExtras().getBoolean("pen");
        // Splits on a literal dot, so a link ending in ".demo" gives courseId "demo".
        courseId = link.split("\\.")[link.split("\\.").length - 1];

        machID = android_id.substring(0, 6);
        TextView label = findViewById(R.id.machid);
        label.setText(label.getText() + " " + machID);
        label = findViewById(R.id.course);
        label.setText(label.getText() + courseId);
        // Demo courses skip the password and go straight to the player.
        if (courseId.equals("demo"))
            toPlayer();

        // Runs in the background. The automatic check below may run before it finishes, in which
        // case auth falls back to the device clock.
        new getTime().execute();

        try {
            // If the blacklist file is missing or unreadable, the IOException is caught and
            // isblock stays false.
            BufferedReader buf = new BufferedReader(new FileReader(getExternalFilesDir("").getAbsolutePath() + "/" + Home.getName(getResources().getString(R.string.black))));
            String line = buf.readLine();
            while (line != null) {
                if (machID.equals(line))
                    isblock = true;
                line = buf.readLine();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }


        String key = getResources().getString(R.string.key);
        // Only the first ten hex characters are kept. auth compares them ignoring case.
        enc = sha256(courseId + machID + key).substring(0, 10);
        final EditText sah1 = (EditText) findViewById(R.id.password);

        path = this.getApplicationContext().getFilesDir().getAbsolutePath() + File.separator + courseId;
        final File file = new File(path);
        if (file.exists()) {
            try {
                password = new BufferedReader(new FileReader(path)).readLine();
                sah1.setText(password);
                // The blacklist check comes before auth, so a blocked device never gets through,
                // even with a right password.
                if (isblock)
                    toast("Your Device ID is Blacklisted");
                else if (auth(password))
                    if (pd)
                        toPlayerPD();
                    else
                        toPlayer();
            } catch (IOException | ParseException e) {
                e.printStackTrace();
            }
        }
        final Button login = findViewById(R.id.login);
        login.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                password = sah1.getText().toString();
                try {
                    if (isblock)
                        toast("Your Device ID is Blacklisted");
                    else if (auth(password)) {
                        try {
                            // Overwrites any earlier password for this course, so only the last
                            // accepted one is replayed on the next open.
                            FileWriter fileWriter = new FileWriter(path, false);
                            fileWriter.write(password);
                            fileWriter.flush();
                            fileWriter.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                        if (pd)
                            toPlayerPD();
                        else
                            toPlayer();
                    }
                } catch (ParseException e) {
                    e.printStackTrace();
                }
            }
        });
        Button del = findViewById(R.id.del);

        del.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Removes the saved password so the next launch asks again.
                file.delete();
                sah1.setText("");
            }
        });

        sah1.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Any editor action, not only "done", submits the form.
                hideKeyboard(v);
                login.performClick();
                return true;
            }
        });
    }

    public void toPlayer() {
        Intent intent = new Intent(this, Download.class);
        intent.putExtra("link", link);
        intent.putExtra("down", down);
        startActivity(intent);
        // finish removes Login from the back stack.
        finish();
    }

    public void toPlayerPD() {
        Intent intent = new Intent(this, DownloadPD.class);
        intent.putExtra("link", link);
        intent.putExtra("down", down);
        startActivity(intent);
        finish();
    }

    public void hideKeyboard(View view) {
        InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
        inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    /**
     * Takes a View argument so it can be bound as a layout click handler.
     */
    public void sendwhatsapp(View view) {
        final PackageManager packageManager = getPackageManager();
        final Intent intent = new Intent(Intent.ACTION_VIEW);
        EditText editText = findViewById(R.id.name);
        String name = editText.getText().toString();
        editText = findViewById(R.id.phone);
        String phone = editText.getText().toString();
        editText = findViewById(R.id.opt);
        String opt = editText.getText().toString();

        String msg = "File ID: " + courseId + "\nDevice ID: " + machID;
        // Name is required, then phone. The optional message is only added when both are present.
        if (!name.equals("")) {
            msg += "\nName: " + name;
            if (!phone.equals("")) {
                msg += "\nPhone: " + phone;
                if (!opt.equals(""))
                    msg += "\n\nMessage: " + opt;
            } else {
                toast("Phone Required!!");
                return;
            }
        } else {
            toast("Name Required!!");
            return;
        }

        try {
            // The message is URL-encoded so line breaks and spaces survive in the query string.
            String url = "https://api.whatsapp.com/send?phone=" + getResources().getString(R.string.phone) + "&text=" + URLEncoder.encode(msg, "UTF-8");
            intent.setPackage("com.whatsapp");
            intent.setData(Uri.parse(url));
            // Without the WhatsApp app installed nothing resolves, and the tap does nothing.
            if (intent.resolveActivity(packageManager) != null) {
                startActivity(intent);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static String sha256(final String base) {
        try {
            final MessageDigest digest = MessageDigest.getInstance("SHA-256");
            final byte[] hash = digest.digest(base.getBytes(StandardCharsets.UTF_8));
            final StringBuilder hexString = new StringBuilder();
            for (byte aHash : hash) {
                // Masking with 0xff turns a negative byte into 0 to 255. For example, -1 becomes
                // "ff", and a single digit such as "a" is padded to "0a", giving 64 characters in
                // all.
                final String hex = Integer.toHexString(0xff & aHash);
                if (hex.length() == 1) hexString.append('0');
                hexString.append(hex);
            }
            return hexString.toString();
        } catch (Exception ex) {
            throw new RuntimeException(ex);
        }
    }

    public void toast(String txt) {
        Toast.makeText(this, txt, Toast.LENGTH_SHORT).show();
    }

    // Takes the network time from the Date header of the app's server; on failure intTime stays.
    class getTime extends AsyncTask<Void, Void, Void> {
        @Override
        protected Void doInBackground(Void... voids) {
            try {
                long date = new URL(getResources().getString(R.string.list)).openConnection().getDate();
                // getDate returns 0 when the response has no Date header, and then the old value
                // is kept.
                if (date != 0)
                    intTime = date;
            } catch (IOException e) {
                e.printStackTrace();
            }
            return null;
        }
    }

    /**
     * Twelve-character form: positions 0-1, 4-5 and 10-11 must match the first six characters of
     * enc. Positions 2-3, 6-7 and 8-9 spell the expiry date as letters.
     */
    public Boolean auth(String pass) throws ParseException {
        if (pass.length() == 12) {
            String sub1 = pass.substring(0, 2);
            String sub2 = pass.substring(2, 4);
            String sub3 = pass.substring(4, 6);
            String sub4 = pass.substring(6, 8);
            String sub5 = pass.substring(8, 10);
            String sub6 = pass.substring(10, 12);
            // letters in the date parts encode digits as offsets from 'a'
            char[] d = (sub2 + sub4 + sub5).toCharArray();
            StringBuilder s = new StringBuilder();
            for (char x : d) {
                // x - 97 is an int, so the letters a to j append the digits 0 to 9, and the six
                // digits are read as yyMMdd.
                s.append(x - 97);
            }

            if (enc.substring(0, 6).equalsIgnoreCase(sub1 + sub3 + sub6)) {
                // The parsed time is midnight at the start of that day, so the code expires as
                // that day begins.
                long date = new SimpleDateFormat("yyMMdd").parse(String.valueOf(s)).getTime();

                // Falls back to the device clock only when no network time has been fetched.
                if (intTime == 0)
                    intTime = System.currentTimeMillis();

                long timeA;
                File file = new File(this.getApplicationContext().getFilesDir().getAbsolutePath()
                        + File.separator + "info");
                try {
                    if (file.exists()) {
                        BufferedReader buf = new BufferedReader(new FileReader(file));
                        long timeB = Long.parseLong(buf.readLine());
                        buf.close();
                        // A stored time later than now means the clock went back, so the code is
                        // refused. Otherwise the current time becomes the new stored mark.
                        if (timeB > intTime) {
                            toast("Time Changed!");
                            return false;
                        } else {
                            timeA = intTime;
                            FileWriter fileWriter = new FileWriter(file, false);
                            fileWriter.write(String.valueOf(timeA));
                            fileWriter.flush();
                            fileWriter.close();
                        }
                    } else {
                        timeA = intTime;
                        FileWriter fileWriter = new FileWriter(file, false);
                        fileWriter.write(String.valueOf(timeA));
                        fileWriter.flush();
                        fileWriter.close();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
                Log.e("getCurrentNetworkTime", "Time from : " + date);
                Log.e("getCurrentNetworkTime", "Time from : " + intTime);

                // Valid while the current time is not after the expiry instant.
                if (intTime <= date)
                    return true;
                else
                    toast("Time Expired");
            } else
                toast("Wrong Password");

            return false;
        } else if (pass.length() == 10) {
            // The ten-character form is the whole expected code and carries no expiry.
            if (enc.equalsIgnoreCase(pass))
                return true;
            else {
                toast("Wrong Password");
                return false;
            }
        } else {
            toast("Wrong Password");
            return false;
        }
    }

}

/*
 * Serves as a menu screen whose buttons view the website and contact resources, open the help
 * screen, go back to Home, or open Main for a course. On creation it renames a folder in public
 * Documents from the down_fold resource name plus "_backup" back to the plain name. On destruction
 * it renames it the other way when DownloadManager has no rows or its first row is successful. The
 * static online flag is set by the two course buttons and read by Download to choose streaming
 * over local files. Leaving needs two back presses within two seconds.
 */
package com.valrotec.playlist;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.view.View;
import android.widget.Toast;

import com.github.mjdev.libaums.UsbMassStorageDevice;

import java.io.File;

public class Courses extends Activity {

    /**
     * Read by Download, which hands the remote link straight to Player when it is true; course1
     * sets it false and course2 sets it true.
     */
    static boolean online;
    private boolean pd;
    private String loca;
    private UsbMassStorageDevice massStorageDevice;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_courses);
        // The "loc" and "pen" values are only passed along to Main or Home; the activity must be
        // started with extras, since getExtras() is dereferenced directly.
        loca = getIntent().getStringExtra("loc");
        pd = getIntent().getExtras().getBoolean("pen");
        String d= getResources().getString(R.string.down_fold);
        // renameTo returns false instead of throwing when there is no backup folder, and the
        // result is not checked.
        new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS), d + "_backup")
                .renameTo(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS), d));
    }

    public void toast(String s) {
        Toast.makeText(Courses.this, s, Toast.LENGTH_SHORT).show();
    }

    public void website(View view){
        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.website))));
    }
    public void contact(View view){
        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.contact))));
    }
    public void how(View view){
        startActivity(new Intent(this, How.class).putExtra("url", getString(R.string.how)));
    }
    public void update(View view){
        startActivity(new Intent(this,Home.class).putExtra("pen",pd));
        finish();
    }
    public void course1(View view){
        online = false;
        // Main is opened only when the file at Home.list exists; otherwise Home is reopened with
        // the same "pen" value and this screen closes.
        if ((new File(Home.list).exists())) {
            Intent intent = new Intent(this, Main.class);
            intent.putExtra("loc", loca);
            intent.putExtra("pen", pd);
            startActivity(intent);
        }else {toast("Server could not Download Essential Files\nTrying Again!!");
            startActivity(new Intent(this,Home.class).putExtra("pen",pd));
            finish();}
    }
    public void course2(View view){
        online = true;
        if ((new File(Home.list).exists())) {
            Intent intent = new Intent(this, Main.class);
            intent.putExtra("loc", loca);
            intent.putExtra("pen", pd);
            startActivity(intent);
        }else {toast("Server could not Download Essential Files\nTrying Again!!");
            startActivity(new Intent(this,Home.class).putExtra("pen",pd));
            finish();}
    }

    /**
     * Set by the first back press and cleared by a delayed task 2000 ms later; a second press
     * while it is true runs the normal back handling.
     */
    boolean doubleBackToExitPressedOnce=false;
    @Override
    public void onBackPressed() {
        if (doubleBackToExitPressedOnce) {
            super.onBackPressed();
            return;
        }
        this.doubleBackToExitPressedOnce = true;
        Toast.makeText(this, "Please click BACK again to exit", Toast.LENGTH_SHORT).show();
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                doubleBackToExitPressedOnce=false;
            }
        }, 2000);
    }
    @Override
    protected void onDestroy() {
        DownloadManager downloadManager = (DownloadManager) getSystemService(DOWNLOAD_SERVICE);
        DownloadManager.Query query = new DownloadManager.Query();
        // The filter names all five statuses, so the query is not narrowed by status, and only the
        // first row returned is looked at.
        query.setFilterByStatus(DownloadManager.STATUS_FAILED|DownloadManager.STATUS_PAUSED|DownloadManager.STATUS_PENDING|DownloadManager.STATUS_RUNNING|DownloadManager.STATUS_SUCCESSFUL);
        Cursor cursor = downloadManager.query(query);
        // Renaming happens for an empty result or a successful first row; a failed, paused,
        // pending or running first row leaves the folder under its plain name.
        if (cursor.moveToFirst()) {
            switch (cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS))) {
                case DownloadManager.STATUS_SUCCESSFUL:
                    String d= getResources().getString(R.string.down_fold);
                    new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS),
                            d ).
                            renameTo(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS),
                                    d + "_backup"));
                    break;
                case DownloadManager.STATUS_FAILED:
                    break;
                case DownloadManager.STATUS_PAUSED:
                    break;
                case DownloadManager.STATUS_PENDING:
                    break;
                case DownloadManager.STATUS_RUNNING:
                    break;
            }
        }else{
            String d= getResources().getString(R.string.down_fold);
            new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS),
                    d ).
                    renameTo(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS),
                            d+ "_backup"));
        }
        cursor.close();
        Login.intTime =0;
        finishAndRemoveTask();
        super.onDestroy();
    }
}

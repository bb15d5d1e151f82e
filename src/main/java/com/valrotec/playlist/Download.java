/*
 * Decides what to do with one lesson link from the "link" extra, using the static Courses.online
 * flag and the "down" and "del" extras: stream it in Player, download it, delete the local copy,
 * or play the local copy. The local copy lives at Documents/<down_fold>/<courseID>/<name> in
 * public storage. Downloads go through DownloadManager, and showDownload runs a background thread
 * that polls that one download and drives a progress dialog until it ends. Main.count is the
 * shared counter of started downloads: file_download raises it, and getDownloads resets it and
 * refuses new downloads once it passes 3.
 */
package com.valrotec.playlist;

import android.app.Activity;
import android.app.DownloadManager;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.widget.Toast;

import java.io.File;

public class Download extends Activity {

/**
 * fname is the file name taken from the link, courseID its second dot-separated part, save the
 * folder path relative to Documents and f the full local file.
 */
private String fname,courseID,save;
private File f;
private String link;
private boolean del;

private boolean down;
/*
.********************************************************************************
Preparation For Dowloading Course.
..............................................................................*/

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home);
        link = getIntent().getExtras().getString("link");
        del = getIntent().getExtras().getBoolean("del");
        down = getIntent().getExtras().getBoolean("down");
        fname = Home.getName(link);
        // For a name such as "Intro.C101.mp4" the split gives {"Intro", "C101", "mp4"}, so
        // courseID is "C101" and save becomes "<down_fold>/C101"; a name with no dot makes index 1
        // throw.
        courseID = fname.split("\\.")[1];
        save = getResources().getString(R.string.down_fold)+ "/" + courseID;
        f = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS) + "/" + save+"/" + fname);
        // Online mode takes precedence over every extra: the remote link goes to Player and no
        // local file is checked.
        if (Courses.online){
                Intent player = new Intent(this, Player.class);
                player.putExtra("link", link);
                player.putExtra("pd", false);
                startActivity(player);
                finish();
        }else if (down){
            if (f.exists()) {
                toast("File Exists!");
                finish();
            }else if (getDownloads()){
                file_download(link);
            }else {
                toast("Wait for downloads to complete!");
                finish();
            }
        }else if (del){
            if (f.exists()){f.delete(); toast("Deleted!"); finish();}
            else {toast("No file Found"); finish();}
        }
        else {
            // Without "down" or "del", a local file is played and a missing one is downloaded only
            // when getDownloads allows it and a network is connected.
            if (f.exists()) {
                // A stored PDF is not played; the activity only says it is there and closes.
                if (!fname.contains(".pdf")) {
                    toPlayer();
                } else {
                    toast("File Exists!");
                    finish();
                }
            } else if (getDownloads()) {
                if (isNetworkAvailable()) {
                    file_download(link);
                } else {
                    toast("No Internet Available");
                    finish();
                }
            } else {
                toast("Wait for downloads to complete!");
                finish();
            }
        }
    }
    public void toPlayer(){
        Intent player = new Intent(this, Player.class);
        // The player receives the absolute local path in "link" instead of the remote URL.
        player.putExtra("link", f.getAbsolutePath());
        player.putExtra("pd", false);
        startActivity(player);
        finish();
    }
/*
********************************************************************************
Dowloading Course below
..............................................................................
*/
    public void toast(String s) {
        Toast.makeText(Download.this, s, Toast.LENGTH_SHORT).show();
    }
    public void file_download(String url){
        // Raised before enqueueing, so getDownloads counts this request on its next call.
        Main.count++;
        DownloadManager mgr= (DownloadManager)getSystemService(DOWNLOAD_SERVICE);
        String name = Home.getName(url);
        Uri downloadUri = Uri.parse(url.replaceAll(" ","%20"));
        DownloadManager.Request request = new DownloadManager.Request(downloadUri);
        // The title is the part of the name before the first dot, e.g. "Intro" for
        // "Intro.C101.mp4", and the destination is the same path as f, so a later exists() check
        // finds the finished file.
        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
                .setAllowedNetworkTypes(DownloadManager.Request.NETWORK_MOBILE|DownloadManager.Request.NETWORK_WIFI)
                .setTitle(name.split("\\.")[0])
                .setMimeType("media/video")
                .setDestinationInExternalPublicDir(Environment.DIRECTORY_DOCUMENTS,"/"+ save +"/" + name)
                .setVisibleInDownloadsUi(false);
        Long id = mgr.enqueue(request);
        showDownload(id, name.split("\\.")[0]);
    }

    public void showDownload(Long id, String fname) {

        final ProgressDialog progressBarDialog = new ProgressDialog(this);
        progressBarDialog.setTitle("Downloading, Please Wait...");
        progressBarDialog.setMessage(fname+"\n\nCheck notification bar for download status");
        progressBarDialog.setCancelable(false);
        progressBarDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        // "Download in Background" only closes the dialog and finishes the activity, leaving the
        // DownloadManager request running.
        progressBarDialog.setButton(ProgressDialog.BUTTON_POSITIVE, "Download in Background", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                progressBarDialog.dismiss();
                finish();
            }
        });
        final DownloadManager manager = (DownloadManager) getSystemService(DOWNLOAD_SERVICE);
        progressBarDialog.setButton(ProgressDialog.BUTTON_NEGATIVE, "Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                progressBarDialog.dismiss();
                // Removing the request also stops the polling thread, because the next query
                // returns no row and the exception path closes the dialog and calls finish().
                manager.remove(id);
            }
        });
        progressBarDialog.setProgress(0);

        // Progress and completion handling go through runOnUiThread because the dialog and
        // finish() belong to the UI thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                boolean downloading = true;

                while (downloading) {

                    DownloadManager.Query q = new DownloadManager.Query();
                    q.setFilterById(id);

                    Cursor cursor = manager.query(q);
                    try {
                        // The poll has no sleep, so it queries DownloadManager over and over until
                        // the status is successful or failed, or a query fails.
                        cursor.moveToFirst();
                    int bytes_downloaded = cursor.getInt(cursor
                            .getColumnIndex(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR));
                    int bytes_total = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_TOTAL_SIZE_BYTES));

                    if (cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS)) == DownloadManager.STATUS_SUCCESSFUL) {
                        downloading = false;
                    }
                    // a failed download ends the poll on the exception path too
                    if (cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS)) == DownloadManager.STATUS_FAILED) {
                        throw new IllegalStateException(fname);
                    }

                    // The 100l forces long arithmetic: 30,000,000 bytes times 100 would overflow
                    // an int, while as a long it gives, for a 60,000,000-byte total, 3,000,000,000
                    // / 60,000,000 = 50.
                    final int dl_progress = (int) ((bytes_downloaded * 100l) / bytes_total);

                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            progressBarDialog.setProgress(dl_progress);
                            // Reaching 100 on the UI side closes the dialog and finishes with a
                            // success toast, apart from when the loop itself sees the successful
                            // status.
                            if (progressBarDialog.getProgress()==100){
                                progressBarDialog.dismiss();
                                toast(fname+" Downloaded");
                                finish();
                            }
                        }
                    });
                }catch (Exception e){downloading = false;
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                progressBarDialog.dismiss();
                                toast(fname+" Not Downloaded");
                                finish();
                            }
                        });
                    }
                    finally {
                        cursor.close();
                    }
                }
            }
        }).start();
        // The dialog is shown after the thread starts; tasks posted by runOnUiThread from that
        // thread run only after this method returns to the UI loop, so they act on the shown
        // dialog.
        progressBarDialog.show();
    }
    private boolean isNetworkAvailable() {
        ConnectivityManager cm = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        // A null active network, as when nothing is connected, counts as unavailable.
        return activeNetwork != null && activeNetwork.isConnected();
    }
    /**
     * Only the first row of the query is inspected: a successful first row or an empty result
     * resets Main.count to 0, and any other status keeps it. The result allows a new download
     * while the count is at most 3; e.g. after four file_download calls with a running first row
     * the count is 4 and it returns false.
     */
    private boolean getDownloads(){
        DownloadManager downloadManager = (DownloadManager) getSystemService(DOWNLOAD_SERVICE);
        DownloadManager.Query query = new DownloadManager.Query();
        query.setFilterByStatus(DownloadManager.STATUS_FAILED|DownloadManager.STATUS_PAUSED|DownloadManager.STATUS_PENDING|DownloadManager.STATUS_RUNNING|DownloadManager.STATUS_SUCCESSFUL);
        Cursor cursor = downloadManager.query(query);
        if (cursor.moveToFirst()) {
            switch (cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS))) {
                case DownloadManager.STATUS_SUCCESSFUL:
                    Main.count = 0;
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
        }else {Main.count=0;}
        cursor.close();
        return Main.count <= 3;
    }

}

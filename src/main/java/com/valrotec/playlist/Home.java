/*
 * Builds this app's local folder tree from a downloaded or bundled playlist and then opens the
 * Courses screen. On create, a download speed probe runs on a worker thread for two seconds. After
 * that, a Handler on the main thread reads the `slow` flag the probe's listener may have cleared.
 * On a fast link, the blacklist and playlist are queued with DownloadManager as "_backup" files. A
 * broadcast receiver swaps them in when the playlist download finishes and then calls MakeFolders.
 * On a slow link, MakeFolders runs on the existing playlist, or on one copied from assets.
 * MakeFolders always ends in toNext.
 */
package com.valrotec.playlist;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.widget.Toast;

import fr.bmartel.speedtest.SpeedTestReport;
import fr.bmartel.speedtest.SpeedTestSocket;
import fr.bmartel.speedtest.inter.ISpeedTestListener;
import fr.bmartel.speedtest.model.SpeedTestError;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class Home extends Activity {

    /**
     * Absolute path of the app's external files directory. The playlist, the blacklist and their
     * "_backup" copies sit directly in it.
     */
    private String root;
    /**
     * loca is the folder tree that MakeFolders wipes and rebuilds. app_name ends up as the path
     * handed to Courses under "loc".
     */
    private String loca , app_name;
    private Thread speedTest;
    private int count = 0;
    /**
     * Starts true and is only cleared by the speed listener, so a test that reports no progress
     * counts as slow.
     */
    private boolean slow = true;
    /**
     * DownloadManager id of the playlist download. It is the only id the receiver acts on.
     */
    private long id;
    private String url;
    static String list;
    BroadcastReceiver  onComplete;
    private boolean pd;

    public void toast(String txt) {
        Toast.makeText(this, txt, Toast.LENGTH_SHORT).show();
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home);
        root = getExternalFilesDir(null).getAbsolutePath();
        loca = root + "/";
        // The launching Intent must carry extras. A missing "pen" key reads as false.
        pd = getIntent().getExtras().getBoolean("pen");
        url = getResources().getString(R.string.list);
        loca += url.split("/")[3];

        final String bl_url = getResources().getString(R.string.black);
        final String bl = root + "/" + getName(bl_url);
        list = root + "/" + getName(url);
        final File list_backup = new File(list + "_backup");
        final File bl_backup = new File(bl + "_backup");

        new File(loca).mkdirs();
        onComplete = new BroadcastReceiver() {
            public void onReceive(Context ctxt, Intent intent) {
                long dnId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);
                // Completions of any other download, the blacklist included, carry a different id
                // and are ignored. A finished blacklist backup is therefore only swapped in when
                // the playlist completes.
                if (dnId == id) {
                    // replace the current files with the freshly downloaded copies
                    if (list_backup.exists()) {
                        File file = new File(list);
                        // The old file is removed first so the rename target is free.
                        file.delete();
                        list_backup.renameTo(file);
                    }
                    if (bl_backup.exists()) {
                        File file = new File(bl);
                        file.delete();
                        bl_backup.renameTo(file);
                    }
                    MakeFolders();
                }
            }
        };
        // Paired with the unregisterReceiver call in onDestroy.
        registerReceiver(onComplete, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));

        new Download(this);
        new DownloadTask(this);

        final SpeedTestSocket speedTestSocket = new SpeedTestSocket();

        // add a listener to wait for speedtest completion and progress
        speedTestSocket.addSpeedTestListener(new ISpeedTestListener() {

            @Override
            public void onCompletion(SpeedTestReport report) {
                // called when download/upload is finished
            }

            @Override
            public void onError(SpeedTestError speedTestError, String errorMessage) {
                // called when a download/upload error occur
            }

            @Override
            public void onProgress(float percent, SpeedTestReport report) {
                // Any progress report above 100000 bits per second marks the link as fast. Nothing
                // sets the flag back to true.
                if (report.getTransferRateBit().intValue() > 100000) {
                   slow = false;
                }
            }

        });

        speedTest = new Thread(new Runnable() {
            @Override
            public void run() {
                // Downloads from the speed resource URL for a fixed 2000 ms, blocking only this
                // worker thread.
                speedTestSocket.startFixedDownload(getResources().getString(R.string.speed), 2000);
            }
        });

        speedTest.start();
        // Runs on the main thread after the same 2000 ms the probe uses, then stops the probe and
        // picks a path from `slow`.
        new Handler().postDelayed(new Runnable() {
            public void run() {

                speedTest.interrupt();
                if (!slow) {
                    // The blacklist download's id is not kept. On the fast path, MakeFolders waits
                    // for the receiver.
                    file_download(bl_url);
                    id = file_download(url);
                } else {
                    if (new File(list).exists())
                        MakeFolders();
                    else
                        try {
                            // With no local playlist and a slow link, the bundled asset seeds the
                            // file so MakeFolders has input.
                            InputStream is = getAssets().open("playlist.txt");
                            int size = is.available();
                            byte[] buffer = new byte[size];
                            is.read(buffer);
                            FileOutputStream fos = new FileOutputStream(new File(list));
                            fos.write(buffer);
                            fos.close();
                            is.close();
                            MakeFolders();
                        } catch (IOException e) {
                            // If the copy fails, Courses opens without any folders being built,
                            // and app_name is still null.
                            toNext();
                            e.printStackTrace();
                        }
                }
            }
        }, 2000);
    }

    public void MakeFolders() {
        // Wiping loca first makes folders for entries dropped from the playlist disappear. The
        // mkdirs below recreate loca itself.
        rmdir(new File(loca));
        try {
            BufferedReader buf = new BufferedReader(new FileReader(list));
            String line = buf.readLine();
            ArrayList<File> lessons = new ArrayList<>();
            while (line != null) {
                lessons.add(new File(root + line));
                List<String> data = Arrays.asList(line.split("/"));
                // Drops the first two pieces and the last one. For "/a/b/c/d.mp4" the pieces are
                // "", a, b, c, d.mp4, so the folder kept is "/b/c".
                List<String> path = data.subList(2, data.size() - 1);
                StringBuilder sb = new StringBuilder();
                for (String item : path) {
                    sb.append("/").append(item);
                }
                String folder = sb.toString();
                File f = new File(loca + "/" + folder);
                // A line needs at least four pieces so that folder is non-empty. Each line
                // overwrites the value, so the last line's first kept segment wins ("b" above).
                app_name = folder.split("/")[1];
                f.mkdirs();
                Log.e("DIR", f.getAbsolutePath());
                line = buf.readLine();
            }
            buf.close();
            app_name = loca + "/" + app_name;
        } catch (IOException e) {
            e.printStackTrace();
        }
        finally {
            // Runs even when the playlist cannot be read, so the user always moves on to Courses.
            toNext();
        }
    }

    public void toNext(){
        Intent intent = new Intent(this, Courses.class);
        intent.putExtra("loc", app_name);
        intent.putExtra("pen",pd);
        startActivity(intent);
    }

    /**
     * Returns the text after the last "/", for example "list.txt" for ".../dir/list.txt". A string
     * with no slash comes back whole.
     */
    public static String getName(String url) {
        String[] ext = url.split("/");
        return ext[ext.length - 1];
    }

    public long file_download(String url) {
        DownloadManager downloadManager = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);
        Uri uri = Uri.parse(url);
        DownloadManager.Request request = new DownloadManager.Request(uri);
        // The destination name matches list_backup and bl_backup in onCreate, which is how the
        // receiver finds the finished files.
        request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_WIFI | DownloadManager.Request.NETWORK_MOBILE)
                .setTitle("Important Files")
                .setVisibleInDownloadsUi(false)
                .setDestinationInExternalFilesDir(this, "",getName(url)+"_backup");

        return downloadManager.enqueue(request);
    }

    public class Filewalker {

        private List<String> folds = new ArrayList<>();
        private List<String> files = new ArrayList<>();

        Filewalker() {
        }

        /**
         * Depth-first: each directory's path is recorded before its own contents are walked.
         */
        public void walk(File root) {
            File[] list = root.listFiles();
            for (File f : list) {
                if (f.isDirectory()) {
                    folds.add(f.getAbsolutePath());
                    walk(f);
                } else {
                    files.add(f.getAbsolutePath());
                }
            }
        }

        public ArrayList<String> getDir(){
            // Hands out the same list the walker fills, not a copy.
            return ((ArrayList<String>)folds);
        }
        public ArrayList<String> getFile(){
            return ((ArrayList<String>)files);
        }
    }

    public void rmdir(File dir)
    {
        if (dir.isDirectory())
        {
            File[] children = dir.listFiles();
            // listFiles returns null when the directory cannot be read.
            if (children != null) {
                for(int i = 0; i < children.length; i++)
                {
                    File child = children[i];
                    if(child.isDirectory())
                    {
                        rmdir(child);
                    }
                    if(!child.isFile())
                        child.delete();
                }
            }
            // delete reports failure by returning false rather than throwing, so failure is only
            // printed.
            boolean r = dir.delete();
            if (!r) {
                System.out.println("can't delete folder : " + dir);
            }
        }
    }

    private boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager
                = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        // True only when there is an active network that is connected.
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }

    class  Download extends DownloadTask {

        public Download(Context context) {
            super(context);
        }

        @Override
        protected void onPostExecute(String output) {
            super.onPostExecute(output);
            // Once the parent's post-execute step has finished, the folder tree is rebuilt and
            // Courses is opened.
            MakeFolders();
        }
    }

    @Override
    protected void onDestroy() {
        unregisterReceiver(onComplete);
        super.onDestroy();
    }

}

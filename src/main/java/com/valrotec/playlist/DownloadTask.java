/*
 * Downloads one URL to a local file on a background thread while a non-cancelable spinner dialog
 * covers the screen. The caller sets loca and name before execute; the target is loca + name with
 * no separator added, so loca must end with one. onProgressUpdate turns the dialog into a 0 to 100
 * bar once a percent is published, and onPostExecute toasts any non-null result as an error. The
 * "Close APP" button cancels the task and finishes and removes the activity's task, so context
 * must be an Activity.
 */
package com.valrotec.playlist;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.PowerManager;
import android.util.Log;
import android.widget.Toast;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

public class DownloadTask extends AsyncTask<String, Integer, String> {
    String loca,name;
    private Context context;
    private PowerManager.WakeLock mWakeLock;
    private DownloadTask downloadTask;
    private static final int  MEGABYTE = 1_048_576;

    public DownloadTask(Context context) {
        this.context = context;
    }

    ProgressDialog mProgressDialog;

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        mProgressDialog = new ProgressDialog(context);
        mProgressDialog.setMessage("Initialising App...\nmay take 60 seconds\n\nNote: if it is taking more than 60 secs, it may be due\n1) Slow Internet (eg. 2G)\n2) Downloading is going on...\nEither cancel downloads\n or\nWait for downloads to complete.\nThank you for your patience.");
        mProgressDialog.setIndeterminate(true);
        mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        mProgressDialog.setCancelable(false);
        mProgressDialog.setButton(ProgressDialog.BUTTON_NEGATIVE, "Close APP", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // cancel(true) also interrupts the worker thread; the read loop checks isCancelled
                // and deletes the partial file.
                cancel(true);
                mProgressDialog.dismiss();
                ((Activity)context).finishAndRemoveTask();
            }
        });
        mProgressDialog.show();
    }


    @Override
    protected String doInBackground(String... sUrl) {
        try {
            URL url = new URL(sUrl[0]);
            URLConnection connection = url.openConnection();
            connection.connect();
            long size = connection.getContentLengthLong();
            // The reported length is compared with the space usable at loca; an unknown length,
            // reported as -1, never fails this check.
            if (size>new File(loca).getUsableSpace()){
                return "Not enough free space";
            }
            // download the file
            BufferedInputStream input = new BufferedInputStream(url.openStream(), 16*1024);
            new File(loca).mkdirs();
            OutputStream output = new FileOutputStream(loca+name);

            byte data[] = new byte[16*1024];
            long total = 0;
            int count;
            while((count =input.read(data)) != -1){
                // stop and remove the partial file when the task is cancelled
                if (isCancelled()) {
                    new File(loca + name).delete();
                    input.close();
                    output.close();
                    return null;
                }

                // Progress is published only when the length is known; e.g. 4,194,304 of
                // 16,777,216 bytes gives 25.
                if(size > 0){
                    total += count;
                    // publishing the progress....
                    publishProgress((int) ((total * 100) / size));
                }
                long percent = (total*100)/size;
                output.write(data, 0, count);
            }

            output.flush();
            output.close();
            input.close();

        } catch (Exception e) {
            File file = new File(loca + name);
            Log.e("Error: ", e.getLocalizedMessage());
            // On failure the partial file is removed unless its path ends in "txt", and the
            // exception message becomes the result shown in the toast.
            if (!file.getAbsolutePath().endsWith("txt")) {
                file.delete();
            }
            return e.getLocalizedMessage();
        }
        // A null result means success; onPostExecute then shows no toast.
        return null;
    }

    @Override
    protected void onProgressUpdate(Integer... progress) {
        super.onProgressUpdate(progress);
        mProgressDialog.setIndeterminate(false);
        mProgressDialog.setMax(100);
        mProgressDialog.setProgress(progress[0]);

    }

    @Override
    protected void onPostExecute(String result) {
        mProgressDialog.dismiss();
        if (result != null)
            toast("Download error: " + result);
    }
    public void toast(String s) {
        Toast.makeText(context, s, Toast.LENGTH_SHORT).show();
    }

}

/*
 * Downloads one URL into a new file on a USB drive's file system through libaums, showing a
 * non-cancelable progress dialog. The caller must set fs and usb, the folder to write into, before
 * execute. doInBackground replaces usb with the created file, so the field names that file
 * afterwards. The file is presized to the reported length and written through a buffered stream
 * from UsbFileStreamFactory.
 */
package com.valrotec.playlist;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.PowerManager;
import android.util.Log;
import android.widget.Toast;

import com.github.mjdev.libaums.fs.FileSystem;
import com.github.mjdev.libaums.fs.UsbFile;
import com.github.mjdev.libaums.fs.UsbFileStreamFactory;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

public class DownloadTaskPD extends AsyncTask<String, Integer, String> {
    private Context context;
    private PowerManager.WakeLock mWakeLock;
    private DownloadTaskPD downloadTask;
    private static final int  MEGABYTE = 1_048_576;
    FileSystem fs;
    UsbFile usb;

    public DownloadTaskPD(Context context) {
        this.context = context;
    }

    ProgressDialog mProgressDialog;

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        mProgressDialog = new ProgressDialog(context);
        mProgressDialog.setMessage("Downloading....");
        mProgressDialog.setIndeterminate(true);
        mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        mProgressDialog.setCancelable(false);
        mProgressDialog.show();
    }


    @Override
    protected String doInBackground(String... sUrl) {
        try {
            URL url = new URL(sUrl[0]);
            URLConnection connection = url.openConnection();
            connection.connect();
            long size = connection.getContentLengthLong();
            // Too little space on the drive ends the task before any file is created, with the
            // same null result as success.
            if (size>fs.getFreeSpace()){
                return null;
            }
            // download the file
            BufferedInputStream input = new BufferedInputStream(url.openStream(),8192);
            usb=usb.createFile(Home.getName(sUrl[0]));
            // setLength reserves the full reported size before any byte is written.
            usb.setLength(size);
            OutputStream output = UsbFileStreamFactory.createBufferedOutputStream(usb,fs);
            // Each read takes at most one file system chunk, so the buffer size follows the
            // drive's format.
            byte data[] = new byte[fs.getChunkSize()];
            long total = 0;
            int count;
            while((count =input.read(data)) != -1){
                // stop and remove the partial file when the task is cancelled
                if (isCancelled()) {
                    usb.delete();
                    input.close();
                    output.close();
                    return null;
                }

                // Percent example: 16,384 of 65,536 bytes gives 25; total is a long, so total *
                // 100 does not overflow an int for large files.
                if(size > 0){
                    total += count;
                    // publishing the progress....
                    publishProgress((int) ((total * 100) / size));
                }
                long percent = (total*100)/size;
                Log.d("Progress = ",""+(int) ((total * 100) / size));
                output.write(data, 0, count);
            }

            output.flush();
            output.close();
            input.close();

        } catch (Exception e) {
            Log.e("Error: ", e.getLocalizedMessage());
            try {
                // only the partial file is deleted: before createFile, usb is the course directory
                if (usb!=null && !usb.isDirectory())
                usb.delete();
            } catch (IOException ioe) {
                ioe.printStackTrace();
            }
        }
        // Every path returns null, so the result never carries an error and onPostExecute shows no
        // toast; DownloadPD's subclass checks the drive for the file instead.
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

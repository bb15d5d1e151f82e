/*
 * Handles one lesson on a USB mass storage drive through libaums rather than device storage.
 * onCreate opens attached drives with reset and keeps the root of the last one that initialises,
 * then looks for data/<courseId>/<name>. It deletes that file, sends it to Player, or creates the
 * folders and starts the inner Download task to fetch it. The drive stays open while that task
 * runs; its onPostExecute checks the drive for the file, opens the player unless "down" is set,
 * closes the drive and finishes. In every other case the finally block closes the drive and
 * finishes.
 */
package com.valrotec.playlist;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.widget.Toast;

import com.github.mjdev.libaums.UsbMassStorageDevice;
import com.github.mjdev.libaums.fs.FileSystem;
import com.github.mjdev.libaums.fs.UsbFile;
import com.github.mjdev.libaums.partition.Partition;

import java.io.IOException;

public class DownloadPD extends Activity {

    String link;
    UsbFile usb,root;
    String courseId;
    FileSystem fs;
    UsbMassStorageDevice massStorageDevice;
    boolean down;



    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        link = getIntent().getExtras().getString("link");
        down = getIntent().getExtras().getBoolean("down");
        boolean del = getIntent().getExtras().getBoolean("del");
        // courseId is the last dot-separated part of the whole link, e.g. "C101" for a link ending
        // in "Intro.C101".
        String[] courseA = link.split("\\.");
        courseId = courseA[courseA.length-1];
        // root stays null when no device is attached or none can be opened
        reset();
        if (root == null) {
            toast("Pen Drive not Found!");
            finish();
            return;
        }
        usb = null;
        Download download = null;
        try {
            usb = root.search("data" +"/"+courseId+ "/" + Home.getName(link));
            // Deleting does nothing when the file is absent, and shows no toast either way.
            if (del){
                if (usb!=null){
                    usb.delete();
                }
            }
            else
                if (!down&&usb != null) {

                    // Only a present file with "down" unset is played; every other case, including
                    // "down" with a present file, goes on to a download.
                    toPlayer();
            }else {
                usb = root.search("data" + "/" + courseId);
                if (usb==null){
                    // The parent "data" folder is created only when the drive lacks it.
                    usb = root.search("data");
                    if (usb==null)
                        usb = root.createDirectory("data");
                    usb = usb.createDirectory(courseId);
                }
                toast(usb.getAbsolutePath());
                    // The task gets the course folder as usb and the file system, which it needs
                    // for free space, chunk size and the output stream.
                    download = new Download(this);
                    download.usb=usb;
                    download.fs=fs;
                    download.execute(link);

            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        finally {
            // a started download closes the drive and finishes the activity in onPostExecute
            if (download == null) {
                massStorageDevice.close();
                finish();
            }
        }
    }
    private void reset(){
        // An empty device list leaves root null, which onCreate reports as no drive found.
        UsbMassStorageDevice[] devices = UsbMassStorageDevice.getMassStorageDevices(this);
        for (UsbMassStorageDevice device: devices) {
            // Each attached device overwrites the one before, so the last device listed wins. A
            // device that fails to open is skipped.
            massStorageDevice=device;

            try {
                massStorageDevice.init();
            } catch (IOException | IllegalStateException e) {
                e.printStackTrace();
                continue;
            }
            // Only uses the first partition on the device
            Partition partition = massStorageDevice.getPartitions().get(0);
            fs = partition.getFileSystem();
            root = fs.getRootDirectory();
        }
    }

    /**
     * Unlike Download.toPlayer this does not finish the activity; the caller's finally block or
     * onPostExecute does.
     */
    public void toPlayer(){
        Intent player = new Intent(this, Player.class);
        player.putExtra("link", "");
        player.putExtra("pen", true);
        player.putExtra("pdfile", usb.getAbsolutePath());
        startActivity(player);
    }

/*
********************************************************************************
Downloading Course Below
********************************************************************************
*/
    public void toast(String s) {
        Toast.makeText(this, s, Toast.LENGTH_SHORT).show();
    }
class Download extends DownloadTaskPD {
    public Download(Context context) {
        super(context);
    }
    @Override
    protected void onPostExecute(String s) {
        super.onPostExecute(s);
        try {
            // the task's own usb field hides the activity's, which toPlayer reads
            usb = DownloadPD.this.usb = root.search("data" +"/"+courseId+ "/" + Home.getName(link));
        } catch (IOException e) {
            e.printStackTrace();
        }
        // With "down" set, a saved lesson does not open the player.
        if (usb == null){
            if (isNetworkAvailable()){
                toast("File Not downloaded. Check Free Space!");
            }else {
                toast("File Not downloaded. Check Internet!");
            }
        }else if (!down){
            toPlayer();
        }
        massStorageDevice.close();
        finish();
    }

}

    private boolean isNetworkAvailable() {
        ConnectivityManager cm = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        return activeNetwork != null && activeNetwork.isConnected();
    }
}

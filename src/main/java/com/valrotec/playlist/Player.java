/*
 * Shows one lesson in a VideoView with a MediaController and starts it at once. In pen-drive mode,
 * onCreate first runs copy on the main thread, so the whole file is off the drive before playback,
 * and the cache path replaces link.
 */
package com.valrotec.playlist;

import android.app.Activity;
import android.os.Bundle;
import android.widget.MediaController;
import android.widget.VideoView;

import com.github.mjdev.libaums.UsbMassStorageDevice;
import com.github.mjdev.libaums.fs.FileSystem;
import com.github.mjdev.libaums.fs.UsbFile;
import com.github.mjdev.libaums.fs.UsbFileStreamFactory;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Plays "link", a path or a URL. For the pen drive ("pen"), it copies the file at "pdfile" off the
 * drive into the cache and plays that copy.
 */
public class Player extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_player);
        String link = getIntent().getStringExtra("link");
        // Without pen, link is used as given, either a local path or a URL.
        if (getIntent().getBooleanExtra("pen", false))
            link = copy(getIntent().getStringExtra("pdfile"));
        VideoView videoView = findViewById(R.id.video);
        videoView.setMediaController(new MediaController(this));
        videoView.setVideoPath(link);
        videoView.start();
    }

    /**
     * Returns the cache path even when the copy throws, leaving whatever was written. The copy is
     * named by Home.getName(pdfile), so /data/c12/Algebra.c12 becomes Algebra.c12 in the cache
     * folder.
     */
    private String copy(String pdfile) {
        File copy = new File(getCacheDir(), Home.getName(pdfile));
        try {
            // Only uses the first partition of the first device
            UsbMassStorageDevice device = UsbMassStorageDevice.getMassStorageDevices(this)[0];
            device.init();
            FileSystem fs = device.getPartitions().get(0).getFileSystem();
            // Looks the lesson up from the drive's root by its full path.
            UsbFile usb = fs.getRootDirectory().search(pdfile);
            InputStream input = UsbFileStreamFactory.createBufferedInputStream(usb, fs);
            OutputStream output = new FileOutputStream(copy);
            // Reads in blocks the size of the file system's chunk. count holds the bytes of each
            // read, which are written until read returns -1.
            byte data[] = new byte[fs.getChunkSize()];
            int count;
            while ((count = input.read(data)) != -1)
                output.write(data, 0, count);
            output.close();
            input.close();
            device.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return copy.getAbsolutePath();
    }
}
